/*
 * Keeps one customer's room list as an XML file named customer id plus ".roomlist.xml" in that
 * customer's directory, parses it into a HouseBean of rooms and their resource files, and writes
 * it back under a file lock. Instance methods get the house through getHouse, which rereads the
 * file whenever NetWorkListenerService.isConnected is true and otherwise reuses the cached house
 * field. They then change the shared RoomBean and RoomResourceBean objects in place and persist
 * them with saveHouse. Static helpers work from a customer id alone: they scan room folders on
 * disk into the list, move rooms between customer directories, zip a customer's files, build
 * unique room and image names, and map room type codes to drawables and furniture codes. Resource
 * status strings move between values only through the mark and update methods, and every write
 * goes through the synchronized writeHouse.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.BusinessHelper;
import com.renlalio.cloudlibrary.drawing.StorageBridge;
import com.renlalio.cloudlibrary.drawing.DrawingUtil;
import com.renlalio.cloudlibrary.drawing.GlobalConfig;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.HouseBean;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomResourceBean;
import com.renlalio.cloudlibrary.service.NetWorkListenerService;
import com.renlalio.common.utils.FileIoUtils;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.LogUtils;
import com.renlalio.common.utils.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each instance is bound at construction to one customer id and to either the local or the other
 * storage directory. The cached house belongs to that instance only.
 */
public class RoomListStore {

    /**
     * Comes from StoragePaths.getCustomerDirectory(customer_id, local). Every read and saveHouse
     * uses it together with fileName.
     */
    private String directory;
    private String fileName;
    private String customerId;
    private boolean local;
    /**
     * Cache filled by loadHouse and written by saveHouse. It stays null until the first load, so
     * callers get a house through getHouse before anything saves it.
     */
    private HouseBean house;

    /**
     * Only derives names: customer "c1" gets file "c1.roomlist.xml". No disk access happens until
     * the first getHouse or loadHouse.
     */
    public RoomListStore(String customer_id, boolean local) {
        this.customerId = customer_id;
        this.local = local;
        this.fileName = customer_id + ".roomlist.xml";
        this.directory = StoragePaths.getCustomerDirectory(customer_id, local);
    }

    public HouseBean getHouse() {
        // While connected, every call reparses the file and replaces the cache. RoomBean objects
        // taken from an earlier call are then no longer the ones saveHouse writes, so a change
        // made to them must be saved before the next getHouse.
        return loadHouse(NetWorkListenerService.isConnected);
    }

    public HouseBean loadHouse(boolean forceReload) {
        // A forced reload drops any unsaved change held in the cache. The parse never returns
        // null, and a missing or empty file gives an empty house with version "0".
        if (house == null || forceReload) {
            String xmlString = BusinessHelper.readTextWithLockInDir(directory, fileName);
            house = parseHouse(customerId, xmlString);
        }
        return house;
    }

    public static HouseBean readHouse(String customerId, boolean local) {
        // Bypasses any instance cache and builds the same path as the constructor, so static
        // callers see the current file contents.
        String xmlString = BusinessHelper.readTextWithLockInDir(StoragePaths.getCustomerDirectory(customerId, local), customerId + ".roomlist.xml");
        return parseHouse(customerId, xmlString);
    }

    public String getCustomerId() {
        return customerId;
    }

    public boolean isLocal() {
        return local;
    }

    //解析ＸＭＬ
    public static HouseBean parseHouse(String customer_id, String xmlString) {
        // These defaults remain when the text is empty or the parse fails early. A room_list tag
        // overwrites customer_id and create_time with its attributes, which makes them null when
        // those attributes are absent, while version falls back to "0".
        HouseBean house = new HouseBean();
        house.customer_id = customer_id;
        house.version = "0";
        house.create_time = "";
        if (!TextUtils.isEmpty(xmlString)) {
            XmlPullParserFactory factory;
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(xmlString));
                List<RoomBean> roomList = null;
                RoomBean room = null;
                List<RoomResourceBean> resourceList = null;
                RoomResourceBean resource = null;
                // Single pass over pull events. Child tags of a room are stored only while a room
                // element is open (room non-null), and those appearing elsewhere are ignored.
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if ("room_list".equals(parser.getName())) {
                            // The rooms collected here reach house.roomList only at the matching
                            // end tag. If the parse throws before that, the rooms read so far are
                            // not attached to the returned house.
                            roomList = new ArrayList<RoomBean>();
                            house.customer_id = parser.getAttributeValue(null, "customer_id");
                            house.version = parser.getAttributeValue(null, "version") == null ? "0" : parser.getAttributeValue(null, "version");
                            house.create_time = parser.getAttributeValue(null, "create_time");

                        } else if ("report".equals(parser.getName())) {
                            // nextText reads the text and leaves the parser on the end tag, and
                            // the following next() moves past it.
                            house.measureReport = parser.nextText();
                        } else if ("room".equals(parser.getName())) {
                            room = new RoomBean();
                        } else if ("room_id".equals(parser.getName())) {
                            if (room != null)
                                room.room_id = parser.nextText();
                        } else if ("room_name".equals(parser.getName())) {
                            if (room != null)
                                room.room_name = parser.nextText();
                        } else if ("room_type".equals(parser.getName())) {
                            if (room != null)
                                room.room_type = parser.nextText();
                        } else if ("room_style".equals(parser.getName())) {
                            if (room != null)
                                room.room_style = parser.nextText();
                        } else if ("created_by".equals(parser.getName())) {
                            if (room != null)
                                room.created_by = parser.nextText();
                        } else if ("update_time".equals(parser.getName())) {
                            if (room != null)
                                room.update_time = parser.nextText();
                        } else if ("room_status".equals(parser.getName())) {
                            if (room != null)
                                room.setRoom_status(parser.nextText());
                        } else if ("resource".equals(parser.getName())) {
                            // Each resource element starts a fresh list. It is attached to the
                            // currently open room when the element ends.
                            resourceList = new ArrayList<RoomResourceBean>();
                        } else if ("file".equals(parser.getName())) {
                            // A file tag outside any resource element finds resourceList null
                            // here. The resulting exception ends the parse, and the house is
                            // returned with whatever was set before it.
                            resource = new RoomResourceBean();
                            resource.setType(parser.getAttributeValue(null, "type"));
                            resource.setMd5(parser.getAttributeValue(null, "md5"));
                            resource.setUpdate_time(parser.getAttributeValue(null, "update_time"));
                            resource.setStatus(parser.getAttributeValue(null, "status"));
                            resource.setPath(parser.nextText());
                            resourceList.add(resource);
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if ("room_list".equals(parser.getName())) {
                            if (roomList != null) {
                                house.roomList = roomList;
                            }
                        } else if ("room".equals(parser.getName())) {
                            if (room != null) {
                                // Adds the finished room to the list created by room_list and
                                // clears room, so later child tags are ignored until the next room
                                // starts.
                                roomList.add(room);
                                room = null;
                            }
                        } else if ("file".equals(parser.getName())) {
                            if (resource != null) {
                                if (resourceList != null) {
                                    resource = null;
                                }
                            }

                        } else if ("resource".equals(parser.getName())) {
                            if (resourceList != null) {
                                // Hands the collected list to the open room. An empty resource
                                // element therefore gives the room an empty list rather than null.
                                room.resource = resourceList;
                                resourceList = null;
                            }
                        }
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
                // Every parse error ends up here and is only logged. Callers cannot tell a broken
                // file from an empty house.
                LogUtils.logDebug("roomlist", e.getMessage());
            }
        }
        return house;

    }

    public boolean saveHouse() {
        // Writes the cached house to the instance's own file, using the same absolute path that
        // loadHouse reads.
        File tempFile = new File(directory, fileName);
        return writeHouse(tempFile.getAbsolutePath(), house);
    }

    /**
     * 组装并且写入一个完成的XML
     */
    public synchronized static boolean writeHouse(String path, HouseBean house) {

        // Becomes true when no lock is obtained or anything throws. The method returns its
        // negation, so true means the lock was held and the whole document was written.
        boolean errorHappened = false;
        FileLock lock = null;
        FileChannel channel = null;
        FileOutputStream targetStream = null;
        BufferedWriter bw = null;
        try {
            File file = new File(path);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // Opened for appending, so the old list stays whole until the lock is held and the
            // file is emptied below.
            targetStream = new FileOutputStream(file, true);
            // The lock is taken on this channel, so the lock covers the same stream that later
            // receives the XML.
            channel = targetStream.getChannel();
            // 最多尝试20次获取文件锁，每次失败后等待500毫秒
            for (int ct = 20; ct > 0; ct--) {
                // Reset on each attempt so a failed tryLock never leaves a stale lock behind. An
                // exception from tryLock counts as one of the 20 attempts.
                lock = null;
                try {
                    lock = channel.tryLock();
                } catch (Exception e) {
                    lock = null;
                    Thread.sleep(500);
                    continue;
                }
                if (lock != null) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (Exception e2) {
                    Thread.sleep(500);
                }
            }
            if (lock == null) {
                // After 20 waits of 500 ms, about 10 seconds, the method gives up without
                // truncating, so the previous file contents stay as they were.
                errorHappened = true;
            } else {
                // Emptying happens only while the lock is held. Because the stream was opened in
                // append mode, the writes that follow start at the new end, offset zero.
                channel.truncate(0);
                // UTF-8 matches the encoding declared by startDocument in writeXml, and parseHouse
                // reads the text back as a plain string.
                OutputStreamWriter out = new OutputStreamWriter(targetStream, "UTF-8");
                bw = new BufferedWriter(out);
                writeXml(house, bw);
                bw.flush();
                // Flushing before close pushes the buffered XML into the file while the lock is
                // still valid.
                bw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one thrown by writeXml, turns the result into false. The
            // stack trace is printed and nothing is rethrown.
            errorHappened = true;
        } finally {
            // Closing bw above closed the channel, which released the lock already.
            if (lock != null && lock.isValid()) {
                try {
                    lock.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closing a channel that is already closed has no effect, so this covers the path
            // where no writer was created without disturbing the normal path.
            try {
                if (channel != null)
                    channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return !errorHappened;
    }

    private static void writeXml(HouseBean house, BufferedWriter bw) throws Exception {
        // Elements are written in the order and with the names parseHouse reads, so a saved house
        // parses back to the same rooms and resources.
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(bw);
        serializer.startDocument("utf-8", true);
        serializer.startTag(null, "room_list");
        serializer.attribute(null, "customer_id", house.customer_id);
        // Uses the same "0" fallback as parseHouse, so a reloaded house always has a version
        // string.
        serializer.attribute(null, "version", house.version == null ? "0" : house.version);
        serializer.attribute(null, "create_time", house.create_time);

        serializer.startTag(null, "report");
        // The report element is always written, empty when there is no measure report, and
        // parseHouse then reads it back as an empty string.
        serializer.text(house.measureReport == null ? "" : house.measureReport);
        serializer.endTag(null, "report");

        if (house != null && house.roomList != null && house.roomList.size() > 0) {
            for (RoomBean roombean : house.roomList) {
                serializer.startTag(null, "room");
                serializer.startTag(null, "room_id");
                serializer.text(roombean.room_id == null ? "" : roombean.room_id);
                serializer.endTag(null, "room_id");
                serializer.startTag(null, "room_name");
                serializer.text(roombean.room_name == null ? "" : roombean.room_name);
                serializer.endTag(null, "room_name");
                serializer.startTag(null, "room_type");
                serializer.text(roombean.room_type == null ? "" : roombean.room_type);
                serializer.endTag(null, "room_type");
                serializer.startTag(null, "room_style");
                serializer.text(roombean.room_style == null ? "" : roombean.room_style);
                serializer.endTag(null, "room_style");
                serializer.startTag(null, "created_by");
                // created_by and room_status default to "0" when null, while the other text fields
                // default to an empty string.
                serializer.text(roombean.created_by == null ? "0" : roombean.created_by);
                serializer.endTag(null, "created_by");
                serializer.startTag(null, "update_time");
                serializer.text(roombean.update_time == null ? "" : roombean.update_time);
                serializer.endTag(null, "update_time");
                serializer.startTag(null, "room_status");
                serializer.text(roombean.getRoom_status() == null ? "0" : roombean.getRoom_status());
                serializer.endTag(null, "room_status");

                // The resource element is written even for a room without files. After a reload
                // such a room has an empty list rather than null.
                serializer.startTag(null, "resource");
                if (roombean.resource != null && roombean.resource.size() > 0) {
                    for (RoomResourceBean resourcebean : roombean.resource) {
                        serializer.startTag(null, "file");
                        serializer.attribute(null, "type", resourcebean.getType() == null ? "" : resourcebean.getType());
                        serializer.attribute(null, "md5", resourcebean.getMd5() == null ? "" : resourcebean.getMd5());
                        serializer.attribute(null, "update_time", resourcebean.getUpdate_time() == null ? "" : resourcebean.getUpdate_time());
                        serializer.attribute(null, "status", resourcebean.getStatus() == null ? "" : resourcebean.getStatus());
                        // The path is written as element text with no fallback, unlike the
                        // attributes above it, which get empty strings when null.
                        serializer.text(resourcebean.getPath());
                        serializer.endTag(null, "file");
                    }
                }
                serializer.endTag(null, "resource");
                serializer.endTag(null, "room");
            }
        }
        serializer.endTag(null, "room_list");
        serializer.endDocument();
    }

    //列出未被删除的房间
    public List<RoomBean> listRooms() {
        // Leaves out deleted rooms and rooms of type "80". The new list holds the same RoomBean
        // objects as the cache, so editing them edits the house.
        HouseBean house = getHouse();
        List<RoomBean> returnList = new ArrayList<RoomBean>();
        if (house.roomList != null) {
            for (RoomBean roomBean : house.roomList) {
                if (!roomBean.isDelete() && !"80".equals(roomBean.room_type))
                    returnList.add(roomBean);
            }
        }
        return returnList;
    }

    //保存上传完成的房间  （房间状态改为１，已上传资源的状态改为５）
    public boolean markRoomSynced(RoomBean roombean) {
        // Matches by room_id and sets the room's status to "1". Resources that report isUploaded
        // become "5", resources with status "3" become "4", and any others keep their status.
        HouseBean house = getHouse();
        if (house.roomList != null && house.roomList.size() > 0) {
            for (RoomBean room : house.roomList) {
                if (room.room_id.equals(roombean.room_id)) {
                    room.setRoom_status("1");
                    List<RoomResourceBean> resourcelist = room.resource;
                    if (resourcelist != null && resourcelist.size() > 0) {
                        for (RoomResourceBean roomresourcebean : resourcelist) {
                            if (roomresourcebean.isUploaded()) {
                                roomresourcebean.setStatus("5");
                            } else if ("3".equals(roomresourcebean.getStatus())) {
                                roomresourcebean.setStatus("4");
                            }
                        }
                    }
                    break;
                }
            }
            // The house is saved whether or not a room matched, and even when the list is empty.
            return saveHouse();
        }

        return saveHouse();

    }

    //判断房间没有有上传过图片
    public static boolean hasNoUploads(RoomBean room) {
        // Returns true for a room whose resource list is null or empty, and false as soon as one
        // resource reports isUploaded.
        List<RoomResourceBean> resources = room.resource;
        if (resources != null && resources.size() > 0) {
            for (RoomResourceBean resource : resources) {
                if (resource.isUploaded()) {
                    return false;
                }
            }
        }
        return true;
    }

    //增加房间
    public boolean addRoom(RoomBean room) {
        // Appends without checking for an existing room_id, so adding the same room twice stores
        // two entries. Returns the result of the save.
        HouseBean house = getHouse();
        if (house.roomList == null) {
            house.roomList = new ArrayList<RoomBean>();
        }
        house.roomList.add(room);
        return saveHouse();
    }

    public void addRoomForCustomer(RoomBean room, Customer customer) {
        // The result of addRoom is dropped. The customer's access mark is updated even when saving
        // failed.
        addRoom(room);
        CustomerDao.markCustomerAccessed(customer);
    }

    //上传成功后更新资源状态
    public void markResourceUploaded(String path) {
        // For the first resource in each room that matches path, status "3" becomes "4" and any
        // other status becomes "5". The break ends only that room's loop, so the same path in
        // several rooms is updated once per room.
        HouseBean house = getHouse();
        if (house.roomList != null && house.roomList.size() > 0) {
            for (RoomBean roombean : house.roomList) {
                List<RoomResourceBean> resourcelist = roombean.resource;
                if (resourcelist != null && resourcelist.size() > 0) {
                    for (RoomResourceBean roomresourcebean : resourcelist) {
                        if (roomresourcebean.isEquals(path)) {
                            if ("3".equals(roomresourcebean.getStatus())) {
                                roomresourcebean.setStatus("4");
                            } else {
                                roomresourcebean.setStatus("5");
                            }
                            break;
                        }
                    }
                }
            }
            // The save happens only when the house has rooms, even if no resource matched.
            saveHouse();
        }
    }

    public boolean hasPendingFiles() {
        // True as soon as any resource in any room, deleted rooms included, has status "3".
        HouseBean house = getHouse();
        if (house.roomList != null && house.roomList.size() > 0) {
            for (RoomBean roombean : house.roomList) {
                List<RoomResourceBean> resourcelist = roombean.resource;
                if (resourcelist != null && resourcelist.size() > 0) {
                    for (RoomResourceBean roomresourcebean : resourcelist) {
                        if ("3".equals(roomresourcebean.getStatus())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean allRoomsDeleted() {
        // Also true for a house with no rooms at all, because nothing is found that is not
        // deleted.
        HouseBean house = getHouse();
        if (house.roomList != null && house.roomList.size() > 0) {
            for (RoomBean roombean : house.roomList) {
                if (!roombean.isDelete()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void updateResourceStatus(String path, String status) {
        // Sets the given status on the first match in each room. The file is saved once for every
        // room that holds the path.
        HouseBean house = getHouse();
        if (house.roomList != null && house.roomList.size() > 0) {
            for (RoomBean roombean : house.roomList) {
                List<RoomResourceBean> resourcelist = roombean.resource;
                if (resourcelist != null && resourcelist.size() > 0) {
                    for (RoomResourceBean roomresourcebean : resourcelist) {
                        if (roomresourcebean.isEquals(path)) {
                            roomresourcebean.setStatus(status);
                            saveHouse();
                            break;
                        }
                    }
                }
            }
        }

    }

    public void setVersion(String version) {
        // Saves immediately. A later parse turns a null version back into "0" because writeXml
        // writes "0" for null.
        HouseBean house = getHouse();
        house.version = version;
        saveHouse();
    }

    public String getVersion() {
        HouseBean house = getHouse();
        // Newlines are stripped, so a version string that was written with trailing line breaks
        // still compares cleanly.
        return house.version.replace("\n", "");
    }

    public boolean isResourceUploaded(String path) {
        // Searches every room, deleted ones included, and is true only when an entry for path
        // reports isUploaded.
        HouseBean house = getHouse();
        if (house.roomList != null && house.roomList.size() > 0) {
            for (RoomBean roombean : house.roomList) {
                List<RoomResourceBean> resourcelist = roombean.resource;
                if (resourcelist != null && resourcelist.size() > 0) {
                    for (RoomResourceBean roomresourcebean : resourcelist) {
                        if (roomresourcebean.isEquals(path) && roomresourcebean.isUploaded()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean isRoomResourceUploaded(String room_id, String path) {
        boolean ret = false;
        // Unlike isResourceUploaded, only the room with this id is searched. Duplicate entries for
        // the path are checked until one of them reports uploaded.
        RoomBean room = findRoomById(room_id);
        if (room != null) {
            List<RoomResourceBean> resourcelist = room.resource;
            if (resourcelist != null && resourcelist.size() > 0) {
                for (RoomResourceBean resource : resourcelist) {
                    if (resource.isEquals(path)) {
                        ret = resource.isUploaded();
                        if (ret) {
                            break;
                        }
                    }
                }
            }
        }
        return ret;

    }

    public RoomBean resolveRoom(RoomBean room) {
        // While connected this returns the instance held in the freshly loaded house, or null when
        // the id is no longer in the file. Offline it returns the caller's object unchanged.
        if (NetWorkListenerService.isConnected && room != null)
            return findRoomById(room.getRoom_id());
        return room;
    }

    //房间收入文件
    public boolean addResource(RoomBean room, String path, boolean hastop) {
        // Works on the stored room when one is available, so the change below lands in the same
        // object that updateRoom copies from.
        RoomBean storedRoom = resolveRoom(room);
        if (storedRoom == null) {
            LogUtils.logError("addFile2Room", "room == null");
            return false;
        }
        if (storedRoom.resource == null) {
            storedRoom.resource = new ArrayList<RoomResourceBean>();
        }
        // removeResource returns true when an entry for path already exists and is kept, and then
        // nothing is added and the result is false. Otherwise any removable match is gone, and a
        // fresh entry replaces it.
        if (!removeResource(storedRoom, path, hastop)) {
            RoomResourceBean rsBean = new RoomResourceBean();
            // Type "1" marks files that DrawingUtil.isXtdFile accepts, and every other path gets
            // "4".
            if (DrawingUtil.isXtdFile(path, false)) {
                rsBean.setType("1");
            } else {
                rsBean.setType("4");
            }
            rsBean.setPath(path);
            // hastop puts the entry first with status "0", and otherwise it is appended with
            // status "3". For example, with hastop set and the same path at index 2, the old entry
            // is removed and the new one goes to index 0. If the path is already at index 0, it is
            // kept and false is returned.
            if (hastop) {
                storedRoom.resource.add(0, rsBean);
                rsBean.setStatus("0");
            } else {
                storedRoom.resource.add(rsBean);
                rsBean.setStatus("3");
            }
            // Copies the room's fields into the house entry with the same id, resets its status
            // and saves.
            updateRoom(storedRoom);
            return true;
        }
        return false;
    }

    //更新一个房间
    public void updateRoom(final RoomBean newRoom) {
        // The first room with a matching id takes every field of newRoom, including the resource
        // list object itself, so the two rooms share that list afterwards.
        HouseBean house = getHouse();
        if (house.roomList != null && house.roomList.size() > 0) {
            for (RoomBean room : house.roomList) {
                if (room.room_id.equals(newRoom.room_id)) {
                    room.room_name = newRoom.room_name;
                    room.room_type = newRoom.room_type;
                    room.room_style = newRoom.room_style;
                    room.created_by = newRoom.created_by;
                    room.update_time = newRoom.update_time;
                    room.resource = newRoom.resource;
                    // Any edit resets the room's status to "0", which undoes the "1" that
                    // markRoomSynced sets.
                    room.setRoom_status("0");

                    // Records access for this instance's customer, looked up again by id and
                    // storage flag.
                    CustomerDao.markCustomerAccessed(
                            CustomerDao.findCustomer(customerId, local));
                    break;
                }
            }
            // Saved whenever the house has rooms, even if no id matched.
            saveHouse();
        }
    }

    //删除一个资源
    public boolean removeResource(RoomBean room, String path, boolean fromcad) {
        // A null room is treated as having no kept entry, so addResource would go on to add one.
        if (room == null) {
            return false;
        }
        boolean ret = false;
        if (room.resource != null && room.resource.size() > 0) {
            // Matches are collected and removed after the loop, because removing from a list while
            // iterating it would throw ConcurrentModificationException.
            List<RoomResourceBean> toRemove = new ArrayList<>();
            for (RoomResourceBean roomresourcebean : room.resource) {
                if (roomresourcebean.isEquals(path)) {
                    // Only the first entry matching path is examined. It is removed when the call
                    // comes with fromcad set and the entry is not first in the list, or when the
                    // entry is marked deleted. Otherwise it stays and the method returns true.
                    if ((fromcad && room.resource.indexOf(roomresourcebean) > 0)
                            || roomresourcebean.isDelete()) {
                        toRemove.add(roomresourcebean);
                        break;
                    } else {
                        ret = true;
                    }
                    break;
                }
            }
            if (toRemove.size() > 0) {
                room.resource.removeAll(toRemove);
            }
        }
        return ret;
    }

    //获取所有房间资源总数以及其中已上传资源个数
    public int[] getResourceCounts() {
        // Returns {total, uploaded}. Deleted rooms and deleted resources are skipped, and an empty
        // house gives {0, 0}.
        HouseBean house = getHouse();
        if (house.roomList == null || house.roomList.size() == 0) {
            return new int[]{0, 0};
        }
        int filecount = 0;
        int uploadcount = 0;
        for (RoomBean roomBean : house.roomList) {
            if (!roomBean.isDelete() && roomBean.resource != null
                    && roomBean.resource.size() > 0) {
                for (RoomResourceBean roomResourceBean : roomBean.resource) {
                    if (!roomResourceBean.isDelete()) {
                        filecount++;
                        if (roomResourceBean.isUploaded()) {
                            uploadcount++;
                        }
                    }
                }
            }
        }
        return new int[]{filecount, uploadcount};
    }

    //获取房间资源总数以及其中已上传资源个数
    public int[] getResourceCounts(RoomBean room) {
        // Same counting for a single room. A null or deleted room, or one without resources, gives
        // {0, 0}.
        int filecount = 0;
        int uploadcount = 0;
        if (room != null && !room.isDelete() && room.resource != null
                && room.resource.size() > 0) {
            for (RoomResourceBean roomResourceBean : room.resource) {
                if (!roomResourceBean.isDelete()) {
                    filecount++;
                    if (roomResourceBean.isUploaded()) {
                        uploadcount++;
                    }
                }
            }
        }
        return new int[]{filecount, uploadcount};
    }

    //获取房间资源总数以及其中已上传资源个数
    public int[] getResourceCounts(String roomId) {
        // Uses the first room whose id matches. A missing id, or a matching room that is deleted,
        // also gives {0, 0}.
        HouseBean house = getHouse();
        if (house.roomList == null || house.roomList.size() == 0) {
            return new int[]{0, 0};
        }
        for (RoomBean room : house.roomList) {
            if (roomId.equals(room.room_id)) {
                return getResourceCounts(room);
            }
        }
        return new int[]{0, 0};
    }

    //获取最近更新的图片
    public static String getLatestPath(RoomBean room) {
        // Walks backwards so the most recently appended non-deleted resource wins. The room must
        // have a resource list, and an empty string is returned when every entry is deleted.
        String path = "";
        for (int i = room.resource.size() - 1; i >= 0; i--) {
            RoomResourceBean rawRoomResource = room.resource.get(i);
            if (rawRoomResource.isDelete()) {
                continue;
            }
            path = rawRoomResource.getPath();
            // For a path such as "/r1/a.xtd" that isXtdFile accepts, the result becomes
            // "/r1/a.xtd.jpg", the image kept next to that file.
            if (DrawingUtil.isXtdFile(path, false)) {
                path = path + ".jpg";
            }
            break;
        }
        return path;
    }

    public static int getRoomIcon(String room_type) {
        // Known type codes 65 to 71 get their own icon. An empty or any other code falls back to
        // the same icon as 65.
        if (!TextUtils.isEmpty(room_type)) {
            if (room_type.equals("65")) {// 主卧
                return R.drawable.zhurenfang;
            } else if (room_type.equals("66")) {// 客卧
                return R.drawable.kewofang;
            } else if (room_type.equals("67")) {// 儿童房
                return R.drawable.ertongfang;
            } else if (room_type.equals("68")) {// 书房
                return R.drawable.shufang;
            } else if (room_type.equals("69")) {// 客餐厅
                return R.drawable.kecanting;
            } else if (room_type.equals("70")) {// 衣帽间
                return R.drawable.yimaojian;
            } else if (room_type.equals("71")) {// 厨房
                return R.drawable.chufang;
            } else {
                return R.drawable.zhurenfang;
            }

        } else {
            return R.drawable.zhurenfang;
        }
    }

    public static int getRoomDetailIcon(String room_type) {
        // Codes 65 to 73 each get a detail icon, and other codes share the icon of 73. An empty
        // code uses the icon of 65 instead.
        if (!TextUtils.isEmpty(room_type)) {
            if (room_type.equals("65")) {// 主卧
                return R.drawable.room_deital_zhu;
            } else if (room_type.equals("66")) {// 客卧
                return R.drawable.room_deital_ke;
            } else if (room_type.equals("67")) {// 儿童房
                return R.drawable.room_deital_tong;
            } else if (room_type.equals("68")) {// 书房
                return R.drawable.room_deital_shu;
            } else if (room_type.equals("69")) {// 客餐厅
                return R.drawable.room_deital_ting;
            } else if (room_type.equals("70")) {// 衣帽间
                return R.drawable.room_deital_mao;
            } else if (room_type.equals("71")) {// 厨房
                return R.drawable.room_deital_chu;
            } else if (room_type.equals("72")) {// 卫生间
                return R.drawable.room_deital_wei;
            } else if (room_type.equals("73")) {// 其他
                return R.drawable.room_deital_qi;
            } else {
                return R.drawable.room_deital_qi;

            }

        } else {
            return R.drawable.room_deital_zhu;
        }
    }

    public String readVersionProperty() {
        // Reads the ver.property file in the customer directory, and a missing or empty file gives
        // "0".
        String version = FileIoUtils.readTextFile(directory, "ver.property", null);
        return TextUtils.isEmpty(version) ? "0" : version;
    }

    //把 .list.xml 中的房间和资源合并到本地房间列表
    public void mergeRoomList() {
        // The ".list.xml" copy in the same directory is parsed the same way as the room list
        // itself.
        String xmlString = FileIoUtils.readTextFile(directory + File.separator + customerId + ".list.xml");
        HouseBean serverHouse = parseHouse(customerId, xmlString);
        if (serverHouse != null) {
            if (serverHouse.roomList != null && serverHouse.roomList.size() > 0) {
                for (Iterator<RoomBean> iterator = serverHouse.roomList.iterator(); iterator.hasNext(); ) {
                    RoomBean room = iterator.next();
                    if (room.resource != null && room.resource.size() > 0) {
                        List<RoomResourceBean> deleteList = new ArrayList<RoomResourceBean>();
                        for (RoomResourceBean resource : room.resource) {
                            // Resources with status "2" are dropped from the incoming copy before
                            // merging. The remaining bare file names get the room folder prefixed:
                            // "a.jpg" in room "r1" becomes "/r1/a.jpg", in the form
                            // scanResourceFiles stores.
                            if ("2".equals(resource.getStatus())) {
                                deleteList.add(resource);
                            } else {
                                if (!resource.getPath().contains("/")) {
                                    resource.setPath(File.separator + room.room_id + File.separator + resource.getPath());
                                }
                            }
                        }
                        if (deleteList.size() > 0) {
                            room.resource.removeAll(deleteList);
                        }
                    }
                }
            }
            // The local house comes from getHouse, so a connected device merges into a fresh parse
            // of the local file.
            HouseBean localHouse = getHouse();
            if (localHouse.roomList == null || !(localHouse.roomList.size() > 0)) {
                localHouse.roomList = new ArrayList<RoomBean>();
            }
            if (serverHouse.roomList != null && serverHouse.roomList.size() > 0) {
                for (RoomBean room : serverHouse.roomList) {
                    // Rooms unknown locally are appended whole. Known rooms receive only the
                    // resources whose path hasResource does not already find there.
                    RoomBean localRoom = findRoom(localHouse.roomList, room);
                    if (localRoom != null) {
                        if (room.resource != null && room.resource.size() > 0) {
                            for (RoomResourceBean resource : room.resource) {
                                if (!hasResource(localRoom, new File(resource.getPath()))) {
                                    localRoom.resource.add(resource);
                                }
                            }
                        }
                    } else {
                        localHouse.roomList.add(room);
                    }
                }
            }
            // The version is taken from the incoming copy even when it brought no rooms. The
            // merged result is saved to the local room list file.
            localHouse.version = serverHouse.version;
            saveHouse();
        }
    }

    //扫描房间目录中的资源文件，返回累计的新增文件数
    private static int scanResourceFiles(RoomBean room, File roomDir, int filecount) {
        // Adds the number of newly listed files to the running count passed in, so the caller
        // threads one total through every room folder.
        int count = filecount;
        if (roomDir.exists()) {
            File[] files = listImageFiles(roomDir);
            if (files != null && files.length > 0) {
                if (room.resource == null) {
                    room.resource = new ArrayList<RoomResourceBean>();
                }
                if (files != null) {
                    // Stored paths are made relative to the customer directory by cutting off the
                    // room folder's parent. For example, "/x/c1/r1/a.jpg" with parent "/x/c1"
                    // becomes "/r1/a.jpg".
                    String replacePath = roomDir.getParentFile().getAbsolutePath();
                    for (File file : files) {
                        String filePath = file.getAbsolutePath();

                        // Files already listed for the room are skipped. New ones get type "1" or
                        // "4" like addResource, and status "3".
                        if (!hasResource(room, file)) {
                            count++;
                            RoomResourceBean res = new RoomResourceBean();
                            if (DrawingUtil.isXtdFile(filePath, false)) {
                                res.setType("1");
                            } else {
                                res.setType("4");
                            }
                            res.setPath(filePath.replace(replacePath, ""));
                            res.setStatus("3");
                            if (room.resource == null) {
                                room.resource = new ArrayList<RoomResourceBean>();
                            }
                            room.resource.add(res);
                        }
                    }
                }
            }
        }
        return count;
    }

    //把房间及其资源从一个客户目录转移到另一个客户目录
    public boolean transferRooms(String fromCustomerId, String toCustomerId) {
        boolean success = true;
        // The source house is read from local storage and the target from the other storage. Both
        // are read straight from disk, bypassing this instance's cache.
        HouseBean fromHouse = readHouse(fromCustomerId, true);
        HouseBean toHouse = readHouse(toCustomerId, false);
        // The target's measure report is replaced by the source's, even when no room moves.
        toHouse.setMeasureReport(fromHouse.getMeasureReport());
        if (toHouse.roomList == null || toHouse.roomList.size() == 0) {
            toHouse.roomList = new ArrayList<RoomBean>();
        }
        String fromDir = StoragePaths.getCustomerDirectory(fromCustomerId, true);
        String toDir = StoragePaths.getCustomerDirectory(toCustomerId, false);
        // The folders are moved into toDir, so it must exist (a customer without rooms has none).
        new File(toDir).mkdirs();
        List<RoomBean> movedRooms = new ArrayList<RoomBean>();
        if (fromHouse.roomList != null && fromHouse.roomList.size() > 0) {
            for (RoomBean room : fromHouse.roomList) {
                // Only rooms that are not deleted and not of type "80" move. Each one's folder,
                // named by room id, is moved into the target directory.
                if (!room.isDelete() && !"80".equals(room.room_type)) {
                    boolean moveSuccess = FileUtils.moveIntoDir(fromDir + File.separator + room.getRoom_id(), toDir);
                    if (moveSuccess) {
                        if (room.resource != null && room.resource.size() > 0) {
                            for (RoomResourceBean res : room.resource) {
                                if (!res.isDelete()) {
                                    // Moved resources that are not deleted get status "3".
                                    // Absolute paths under the base directory have the source
                                    // directory cut off, so they become relative to the new
                                    // customer.
                                    res.setStatus("3");
                                }
                                if (res.getPath().startsWith(StoragePaths.getBaseDirectory())) {
                                    res.setPath(res.getPath().replace(fromDir, ""));
                                }
                            }
                        }
                        movedRooms.add(room);
                    } else {
                        success = false;
                    }
                }
            }
        }
        // The target gets every room that moved. The source file is rewritten without those rooms
        // only when some move failed. If every move succeeded, the source file is left as it was.
        if (movedRooms.size() > 0) {
            toHouse.roomList.addAll(movedRooms);
            if (!success) {
                fromHouse.roomList.removeAll(movedRooms);
                writeHouse(fromDir + File.separator + fromCustomerId + ".roomlist.xml", fromHouse);
            }
        }
        // The target list is always written, and the result of that write does not affect the
        // return value, which reports only whether every folder move succeeded.
        writeHouse(toDir + File.separator + toCustomerId + ".roomlist.xml", toHouse);
        return success;
    }

    public static RoomBean findRoom(List<RoomBean> roomlist, RoomBean room) {
        // Returns the first entry whose room_id equals the given room's id, or null when the list
        // is empty or has no match.
        if (roomlist.size() > 0) {
            for (int j = 0; j < roomlist.size(); j++) {
                if (roomlist.get(j).room_id.equals(room.room_id)) {
                    return roomlist.get(j);
                }
            }
        }
        return null;
    }

    public static boolean hasResource(RoomBean room, File file) {
        // Compares the file's absolute path against each entry through isEquals.
        if (room.resource != null && room.resource.size() > 0) {
            for (RoomResourceBean res : room.resource) {
                if (res.isEquals(file.getAbsolutePath())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getUniqueRoomName(String room_style) {
        // Names are checked against the current house, reloaded first when connected.
        HouseBean house = getHouse();
        return uniqueRoomName(house.roomList, room_style);
    }

    public static String uniqueRoomName(List<RoomBean> rooms, String room_style) {
        // A style with no rooms, or not used by any room that is not deleted, is returned as is.
        if (rooms == null || rooms.size() == 0) {
            return room_style;
        }
        int count = countRoomsWithStyle(rooms, room_style);
        if (count == 0) {
            return room_style;
        }
        // The count of existing rooms of that style is the first suffix tried. For example, style
        // "Bed" with two such rooms gives "Bed.2". If a room is already named "Bed.2", the next
        // try is "Bed.3", and so on until the name is free.
        StringBuffer s = new StringBuffer(room_style).append(".").append(count);
        String special = s.toString();
        while (hasRoomNamed(rooms, special)) {
            count++;
            s = new StringBuffer(room_style).append(".").append(count);
            special = s.toString();
        }
        return special;
    }

    public static int countRoomsWithStyle(List<RoomBean> rooms, String room_style) {
        if (rooms == null || rooms.size() == 0) {
            return 0;
        }
        int count = 0;
        for (RoomBean room : rooms) {
            // Only rooms that are not deleted count, so deleted rooms free their style number for
            // reuse.
            if (room_style.equals(room.room_style) && !room.isDelete()) {
                count++;
            }
        }
        return count;
    }

    public static boolean hasRoomNamed(List<RoomBean> rooms, String room_name) {
        // Deleted rooms are ignored, so a deleted room's name can be handed out again.
        for (RoomBean room : rooms) {
            if (room_name.equals(room.room_name) && !room.isDelete()) {
                return true;
            }
        }
        return false;
    }

    //压缩房间资源（不包括 zip、thumb 和 roomlist.xml 文件）
    //cancel 以"cancel"开头时停止压缩
    public static boolean zipRoomFiles(String customerId, boolean local,
                                       final StringBuilder cancel) throws IOException {
        // Output goes to the customer id plus ".zip" inside the same directory that is being
        // zipped.
        String dir = StoragePaths.getCustomerDirectory(customerId, local);
        File filedir = new File(dir);
        Collection<File> roomlist = new HashSet<File>();
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The check is case-insensitive on the name's ending. This leaves out earlier
                // archives, thumb files and the room list file from the top level.
                return !file.getName().toLowerCase().endsWith("zip")
                        && !file.getName().toLowerCase().endsWith("thumb")
                        && !file.getName().toLowerCase().endsWith("roomlist.xml");
            }
        };
        roomlist.addAll(Arrays.asList(filedir.listFiles(filter)));
        String zipRoomFile = dir + File.separator + customerId + ".zip";
        File zipfile = new File(zipRoomFile);
        if (roomlist.size() > 0) {
            if (zipfile.getParentFile() != null
                    && !zipfile.getParentFile().exists()) {
                zipfile.getParentFile().mkdirs();
            }
            // A 1 MB buffer sits in front of the file stream for the archive entries.
            ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipfile), 1024 * 1024));
            for (File file : roomlist) {
                // Cancellation is checked only between top-level entries. A cancelled run still
                // closes the partial archive and returns true.
                if (cancel.indexOf("cancel") == 0) {
                    break;
                }
                // The same names are left out inside the room folders (accept true = leave out).
                ZipUtils.addToZipWithFilter(file, zipout, "", path -> !filter.accept(new File(path)));
            }
            zipout.close();
            return true;
        }
        // False means the directory had no entries passing the filter, and then no archive is
        // created.
        return false;
    }

    //扫描房间目录补全房间列表；资源文件不存在或大小为0时删除资源
    public static int[] scanRoomFolders(String customerId, boolean local) {
        // Repairs the list from the disk: each subfolder of the customer directory is treated as a
        // room id.
        HouseBean house = readHouse(customerId, local);
        String dir = StoragePaths.getCustomerDirectory(customerId, local);
        int roomCount = 0;
        int fileCount = 0;
        File rootDir = new File(dir);
        boolean result = false;
        if (rootDir.exists()) {
            File[] dirs = rootDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File d) {
                    return d.isDirectory();
                }
            });
            if (dirs != null && dirs.length > 0) {
                if (house.roomList == null) {
                    house.roomList = new ArrayList<RoomBean>();
                }
                // Duplicate resource paths are collapsed before scanning, so hasResource in
                // scanResourceFiles checks against a list with one entry per path.
                dedupeResources(house);
                for (File roomDir : dirs) {
                    RoomBean roomBean = new RoomBean();
                    roomBean.room_id = roomDir.getName();
                    // Folders with no room in the list become rooms of type "73" and style "0",
                    // named with the app's no-name string, and each one adds to the room count.
                    roomBean.room_type = "73";
                    roomBean.room_style = "0";
                    roomBean.room_name = YfApplication.getResString(R.string.CloudLibUtil_no_name);

                    RoomBean existing = findRoom(house.roomList, roomBean);
                    if (existing != null) {
                        fileCount = scanResourceFiles(existing, roomDir, fileCount);
                    } else {
                        house.roomList.add(roomBean);
                        roomCount++;
                        fileCount = scanResourceFiles(roomBean, roomDir, fileCount);
                    }
                }
            }
        }
        if (house.roomList != null && house.roomList.size() > 0) {
            for (RoomBean room : house.roomList) {
                if (room.isDelete()) {
                    // Deleted rooms are restored to status "0" and also added to the room count.
                    room.setRoom_status("0");
                    roomCount++;
                }
                if (room.resource != null && room.resource.size() > 0) {
                    List<RoomResourceBean> toRemove = new ArrayList<RoomResourceBean>();
                    for (RoomResourceBean res : room.resource) {
                        File file = new File(StoragePaths.toAbsolutePath(res.getPath(), customerId,
                                local));
                        // Entries whose file is missing or zero length are dropped, and an empty
                        // file on disk is deleted too. Remaining entries that are deleted or
                        // uploaded go back to "3" and add to the file count.
                        if (!file.exists() || file.length() == 0) {
                            toRemove.add(res);
                            if (file.length() == 0) {
                                // it is the empty file
                                file.delete();
                            }
                        }else if(res.isDelete() || res.isUploaded()){
                            res.setStatus("3");
                            fileCount++;
                        }
                    }
                    if (toRemove.size() > 0) {
                        room.resource.removeAll(toRemove);
                    }
                }
            }
            // The file is written only when the house has rooms. When the write fails or nothing
            // is written, {0, 0} is returned instead of the counts.
            result = writeHouse(dir + File.separator + customerId + ".roomlist.xml", house);
        }
        return result ? new int[]{roomCount, fileCount} : new int[]{0, 0};
    }

    private static void dedupeResources(HouseBean house) {
        if (house.roomList == null || house.roomList.size() <= 0) {
            return;
        }
        for (RoomBean room : house.roomList) {
            if (room.resource == null || room.resource.size() <= 0) {
                continue;
            }
            // Keeps the first entry for each path in original order and drops later ones.
            // Comparing every entry against those kept takes time growing with the square of the
            // list length.
            List<RoomResourceBean> unique = new ArrayList<RoomResourceBean>();
            for (RoomResourceBean res : room.resource) {
                boolean duplicate = false;
                for (RoomResourceBean existing : unique) {
                    if (existing.isEquals(res.getPath())) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    unique.add(res);
                }
            }
            room.resource = unique;
        }
    }

    public List<File> getResourceFiles(RoomBean room) {
        List<File> filelist = new ArrayList<File>();
        if (room.resource != null
                && room.resource.size() > 0) {
            for (RoomResourceBean res : room.resource) {
                // Deleted entries and files that isXtdFile accepts with either flag value are
                // skipped. The remaining stored paths are turned into absolute files for this
                // customer and storage.
                if (res.isDelete()
                        || DrawingUtil.isXtdFile(res.getPath(), false)
                        || DrawingUtil.isXtdFile(res.getPath(), true)) {
                    continue;
                }
                filelist.add(new File(StoragePaths.toAbsolutePath(res.getPath(), customerId, local)));
            }
        }

        return filelist;
    }

    public List<String> getResourcePaths(String room_id) {
        // Applies the same filter as getResourceFiles but returns the stored, unconverted paths of
        // the first room with the given id.
        List<String> pathlist = new ArrayList<String>();
        HouseBean house = getHouse();
        if (house.roomList != null && house.roomList.size() > 0) {
            for (RoomBean room : house.roomList) {
                if (room.room_id.equals(room_id)) {
                    if (room.resource != null && room.resource.size() > 0) {
                        for (RoomResourceBean res : room.resource) {
                            if (!DrawingUtil.isXtdFile(res.getPath(), true) && !DrawingUtil.isXtdFile(res.getPath(), false) && !res.isDelete()) {
                                pathlist.add(res.getPath());
                            }
                        }
                    }
                    break;
                }
            }
        }
        return pathlist;
    }

    public RoomBean findRoomById(String room_id) {
        // Returns the object held in the house itself, so changes to it are persisted by the next
        // saveHouse.
        HouseBean house = getHouse();
        if (house.roomList != null && house.roomList.size() > 0) {
            for (RoomBean room : house.roomList) {
                if (room.room_id.equals(room_id)) {
                    return room;
                }
            }
        }
        return null;
    }

    public RoomBean getSpecialRoom() {
        // Returns the first room of type "80", the type that listRooms and transferRooms leave
        // out.
        HouseBean house = getHouse();
        if (house.roomList != null && house.roomList.size() > 0) {
            for (RoomBean roombean : house.roomList) {
                if (roombean.room_type.equals("80")) {
                    return roombean;
                }
            }
        }
        return null;
    }

    public static String currentTimestamp() {
        // Produces 14 digits from year to second. A new formatter is made per call because
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        return formatter.format(new Date());
    }

    public static String nextImageName(String customerId, boolean local, String prefix) {
        // Reads through a throwaway store, so when connected the special room comes from a fresh
        // parse. Without such a room the bare prefix plus ".jpg" is returned.
        RoomListStore store = new RoomListStore(customerId, local);
        RoomBean roombean = store.getSpecialRoom();
        if (roombean != null) {
            return uniqueResourceName(roombean.getResource(), prefix) + ".jpg";
        }
        return uniqueResourceName(null, prefix) + ".jpg";
    }

    private static String uniqueResourceName(List<RoomResourceBean> resources, String name) {
        // Tries name, then name.1, name.2 and so on. For prefix "img" with a path "/s/img.jpg"
        // present, "img" is taken, so the result is "img.1".
        int i = 0;
        String key = name;
        while (containsPath(resources, key)) {
            i++;
            StringBuffer s = new StringBuffer(name).append(".").append(i);
            key = s.toString();
        }
        return key;
    }

    private static boolean containsPath(List<RoomResourceBean> resources, String name) {
        if (resources != null) {
            for (RoomResourceBean resource : resources) {
                // This is a substring match, so "img.1" also counts as taken when a path contains
                // "img.12".
                if (resource.getPath().contains(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static File[] listImageFiles(File roomDir) {
        // The suffix check is case-sensitive on the full path. listFiles returns null when roomDir
        // is not a readable directory, and scanResourceFiles checks for that.
        return roomDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                String path = pathname.getAbsolutePath();
                return path.endsWith(".png") || path.endsWith(".jpg")
                        || path.endsWith(".xtd");
            }
        });
    }

    public static int[] getDrawableIds(Context context, StorageBridge.Catalog data) {
        try {
            // Each name from the catalog's "key" list is looked up as a drawable. getIdentifier
            // returns 0 for a name with no drawable, and any exception makes the method return
            // null.
            String[] usableKeys = data.listNames("key");
            int[] drawableIds = new int[usableKeys.length];
            for (int i = 0; i < usableKeys.length; i++) {
                String key = usableKeys[i];
                drawableIds[i] = context.getResources().getIdentifier(key,
                        "drawable", context.getPackageName());
            }
            return drawableIds;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String[] getLocales(StorageBridge.Catalog data) {
        // Returns null when no catalog is given, and otherwise the catalog's "locale" names.
        String[] locales = null;
        if (data != null) {
            locales = data.listNames("locale");

        }
        return locales;
    }

    public static String[] getKeys(StorageBridge.Catalog data) {
        // Returns null when no catalog is given, and otherwise the same "key" names that
        // getDrawableIds resolves.
        String[] keys = null;
        if (data != null) {
            keys = data.listNames("key");

        }
        return keys;
    }

    public static StorageBridge.Catalog loadFursData(Context c, String catalog) {
        // Any exception while reading the settings or the sub-catalog is printed, and null is
        // returned.
        StorageBridge.Catalog catalogData = null;
        try {
            catalogData = GlobalConfig.getInstance(c).getSettings().parseCatalog("data_furs").subCatalog(catalog, "1");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return catalogData;

    }

    public static String getFurnitureCode(int roomType) {
        String code = "";
        // The case values 0x41 to 0x49 are 65 to 73 in decimal, the same numbers that getRoomIcon
        // and getRoomDetailIcon compare as strings. 0x46, 0x49 and every other value all give
        // "a8".
        switch (roomType) {
            case 0x41:
                code = "a0";
                break;
            case 0x42:
                code = "a3";
                break;
            case 0x43:
                code = "a2";
                break;
            case 0x44:
                code = "a1";
                break;
            case 0x45:
                code = "a4";
                break;
            case 0x46:// yimaojian
                code = "a8";
                break;
            case 0x47:// chufang
                code = "a6";
                break;
            case 0x48:// weishengjian
                code = "a9";
                break;
            case 0x49:// qita
                code = "a8";
                break;
            default:
                code = "a8";
                break;
        }
        return code;

    }

}
