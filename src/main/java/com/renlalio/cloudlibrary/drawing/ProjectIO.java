/*
 * Saves the editor's project to an XML file built on a template from the app's assets, and loads
 * such files back into the same editor. saveXml writes a GeneralSet element with the work mode,
 * room settings and user details. It adds info and match sections when they are non-empty, zoom
 * data, a compass when one exists, furniture when present, and one child element per wall, pillar,
 * corner window and girder. load parses plain XML or, for the older format, a decoded copy of the
 * file. It rejects any root other than MData version 2, resets the editor and dispatches each
 * child by element name. After reading it converts girder heights, ties pillars, girders and wall
 * handles to nearby walls, openings or pillars, and rebuilds the room and wall sides, so save and
 * load must keep the same element names and height convention.
 */
package com.renlalio.cloudlibrary.drawing;

import com.renlalio.cloudlibrary.businessutil.BusinessHelper;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.XmlDocuments;
import com.renlalio.common.XmlNode;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

// 工程 XML 数据的读写.
public class ProjectIO {
    /**
     * Editor whose fields saveXml reads and load overwrites; set once by the constructor.
     */
    Editor project = null;

    ProjectIO(Editor drawing) {
        project = drawing;
    }

    /**
     * Every exception, from opening the template to writing the output, is only printed, and the
     * method returns normally either way.
     */
    void saveXml(String outputFile, String customerId, String customerName) {
        try {
            // 解析模板数据模型, 并用工程数据创建 XML 树状结构.
            InputStream stream = project.context.getResources().getAssets().open("xtdtempl.xml");
            // The template's parsed root is used as the output root, so the template's own content
            // is written out together with everything appended below it.
            XmlNode root = XmlDocuments.parse(stream);

            // 保存工作模式和数据.
            XmlNode node = root.createChild("GeneralSet", false);
            node.setAttribute("workmode", String.format("%d", project.workMode));
            node.setAttribute("roomtype", String.format("%d", project.roomType));
            node.setAttribute("IsSure", String.format("%d", project.context.isSure));
            node.setAttribute("roomheight", String.format("%f", project.roomHeight));
            // load reads this flag back and calls buildRoom only when it is 1.
            node.setAttribute("hasroom", String.format("%d", project.room != null ? 1 : 0));
            node.setAttribute("customid", customerId);
            node.setAttribute("roomno", customerName);
            node.setAttribute("username", PreferenceStore.getInstance().getStringOrDefault("userName", "someuser"));
            node.setAttribute("brand", PreferenceStore.getInstance().getStringOrDefault("userBrand", "somebrand"));

            // Info and match sections are skipped when their lists are empty; load then simply
            // meets no Infos or MatchData element.
            if (project.infos.size() != 0)
                DrawingUtil.writeInfos(root, project.infos);

            // 保存匹配数据.
            if (project.matchList.size() != 0)
                DrawingUtil.writeMatchData(root, project.matchSource, project.matchList, project.matchState);

            // 缩放比例信息.
            DrawingUtil.writeZoom(root, project.zoomData);

            // 保存墙段.
            for (int i = 0; i < project.walls.size(); i++) {
                Wall wall = project.walls.get(i);
                // The element names written here (EWall, EPillar, ECornerWin, EGirder, ECompass)
                // are the names load dispatches on.
                DrawingUtil.writeWall(root.createChild("EWall", true), wall);
            }

            // 保存墙垛.
            for (int i = 0; i < project.pillars.size(); i++) {
                DockZone pillar = project.pillars.get(i);
                // Pillars are written with writePillar and read back with readPillar. The same pairing
                // holds for corner windows and girders, so each write and read pair must stay
                // matched.
                DrawingUtil.writePillar(root.createChild("EPillar", true), pillar);
            }

            // 保存转角窗.
            for (int i = 0; i < project.cornerWindows.size(); i++) {
                Route cornerWindow = project.cornerWindows.get(i);
                DrawingUtil.writeBayWindow(root.createChild("ECornerWin", true), cornerWindow);
            }

            // 保存梁, 高度临时换算后写入.
            for (int i = 0; i < project.girders.size(); i++) {
                Girder girder = project.girders.get(i);
                // The file holds roomHeight minus the girder height, and the old value is restored
                // so the editor is unchanged; with roomHeight 2800 and height 400 the file holds
                // 2400, and load's subtraction gives 400 again.
                double oldh = girder.height;
                girder.height = project.roomHeight - girder.height;
                DrawingUtil.writeGirder(root.createChild("EGirder", true), girder);
                girder.height = oldh;
            }

            // 罗盘.
            if (project.compass != null)
                root.createChild("ECompass", false).setAttribute(
                        "angle", String.format("%.1f", project.compass.getValue()));

            // 保存家具.
            if (project.furns.size() != 0)
                DrawingUtil.writeFurns(root, project.furns);

            FileOutputStream os = new FileOutputStream(outputFile);
            XmlDocuments.write(root, os);
            os.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 加载 XML 格式的工程文件, 返回值为工作模式.
    public int load(String projFile, boolean isOld) {
        // Stays 0 when the file has no GeneralSet element.
        int workmode = 0;

        try {
            InputStream stream;

            if (isOld) {
                // 旧格式的工程文件需要先解码.
                String theText = BusinessHelper.xorCharsToString(BusinessHelper.readFileChars(projFile));

                stream = new ByteArrayInputStream(theText.getBytes());
            } else
                stream = new FileInputStream(projFile);

            // 解析工程数据.
            XmlNode dataRoot = XmlDocuments.parse(stream);

            // 检查数据是否有效以及版本是否对应.
            if (!dataRoot.getName().equals("MData"))
                return 0;
            if (!dataRoot.getAttribute("version").equals("2"))
                return 0;

            // Read from GeneralSet but used only after every child is read, so where GeneralSet
            // sits among the children does not matter.
            int hasRoom = 0;

            // 删除之前的数据.
            project.reset();

            // 读取工程对应的 XML.
            for (int i = 0, count = dataRoot.getChildCount(); i < count; i++) {
                XmlNode node = dataRoot.getChildAt(i);

                String moduleName = node.getName();

                if (moduleName.equals("EWall")) {
                    Wall wall = DrawingUtil.readWall(node);
                    // Walls that readWall returns as null are skipped; for the rest, the wall's
                    // openings are also added to the editor's wire list.
                    if (wall != null) {
                        project.walls.add(wall);
                        project.wires.addAll(wall.openings);
                    }
                } else if (moduleName.equals("EPillar")) {
                    DockZone pillar = DrawingUtil.readPillar(node);
                    project.pillars.add(pillar);
                } else if (moduleName.equals("ECompass")) {
                    Adjustment compass = new Adjustment();
                    compass.setValue((float) DrawingUtil.parseDouble(node.getAttribute("angle")));
                    project.compass = compass;
                } else if (moduleName.equals("EGirder")) {
                    Girder girder = DrawingUtil.readGirder(node);
                    project.girders.add(girder);
                } else if ("GeneralSet".equals(moduleName)) {
                    // The work mode is stored in the editor and also kept as this method's return
                    // value.
                    workmode = project.workMode = DrawingUtil.parseInt(node.getAttribute("workmode"));
                    project.roomType = DrawingUtil.parseInt(node.getAttribute("roomtype"));
                    project.context.isSure = DrawingUtil.parseInt(node.getAttribute("IsSure"));
                    project.roomHeight = DrawingUtil.parseDouble(node.getAttribute("roomheight"));
                    hasRoom = DrawingUtil.parseInt(node.getAttribute("hasroom"));
                } else if ("Infos".equals(moduleName))
                    DrawingUtil.readInfos(node, project.infos);
                else if ("MatchData".equals(moduleName))
                    project.matchState = DrawingUtil.readMatchData(node, project.matchList);
                else if ("ZoomData".equals(moduleName))
                    DrawingUtil.readZoom(node, project.zoomData);
                else if ("ECornerWin".equals(moduleName)) {
                    Route cornerWindow = DrawingUtil.readBayWindow(node);

                    if (cornerWindow != null) {
                        project.cornerWindows.add(cornerWindow);

                        // createWires builds the window's wires into a fresh list, which is then
                        // appended to the editor's wires.
                        ArrayList<Wire> wires = new ArrayList<>();
                        cornerWindow.createWires(wires);
                        project.wires.addAll(wires);
                    }
                } else if (moduleName.equals("EFurns"))
                    DrawingUtil.readModels(node, project.furns);
            }

            // rebuild and cleanUp run once, after every element is in the editor's lists and
            // before the links below are computed.
            project.rebuild(false);

            project.cleanUp();

            // 梁的高度换算.
            for (int i = 0; i < project.girders.size(); i++)
                project.girders.get(i).height = project.roomHeight - project.girders.get(i).height;

            // 设置墙垛信息.
            for (int i = 0; i < project.pillars.size(); i++) {
                DockZone pillar = project.pillars.get(i);

                // 墙垛所属的墙.
                pillar.startWall = DrawingUtil.findSegmentNearPillar(project.walls, pillar);
                pillar.buildOutline();
            }

            // 梁需要捕捉墙.
            for (int i = 0; i < project.girders.size(); i++) {
                Girder girder = project.girders.get(i);
                // foot only receives the foot points from findNearestSegment and is not used
                // afterwards.
                Vector3 foot = new Vector3();

                girder.startEdge = DrawingUtil.findNearestSegment(project.walls, girder.start, foot);
                girder.endEdge = DrawingUtil.findNearestSegment(project.walls, girder.end, foot);
            }

            // 角点需要指定哪个墙, 以及墙垛关联信息.
            Vector3 foot = new Vector3();
            for (int i = 0; i < project.walls.size(); i++) {
                Wall wall = project.walls.get(i);

                for (int k = 0; k < wall.parts.size(); k++) {
                    Handle handle = wall.parts.get(k);

                    // Every handle of every wall gets its owning wall, whatever its kind.
                    handle.owner = wall;

                    // Kind 1 handles link to the first opening of the same wall whose anchor,
                    // flattened to z = 0, projects within the wall thickness; break keeps that
                    // first match.
                    if (handle.kind == 1) {
                        for (int m = 0; m < wall.openings.size(); m++) {
                            Wire wire = wall.openings.get(m);

                            Vector3 pt = new Vector3(wire.anchor);
                            pt.z = 0;

                            if (handle.projectPoint(pt, foot, wall.thickness)) {
                                // 找到了角点对应的洞口物体, 使用指针关联.
                                handle.opening = wire;
                                break;
                            }
                        }
                    } else if (handle.kind == 2) {
                        for (int m = 0; m < project.pillars.size(); m++) {
                            DockZone pillar = project.pillars.get(m);

                            // The tolerance is half of wall thickness plus pillar height, plus 5;
                            // with thickness 240 and height 100 it is 175.
                            if (handle.projectPoint(pillar.center, foot,
                                    (wall.thickness + pillar.height) / 2.0 + 5.0)) {
                                // 找到了角点对应的墙垛物体, 使用指针关联.
                                handle.pillar = pillar;
                                break;
                            }
                        }
                    }
                }
            }

            // 保存过房间时重建房间.
            if (hasRoom == 1)
                project.buildRoom();

            // 构造墙的两侧.
            for (int i = 0; i < project.walls.size(); i++)
                project.walls.get(i).rebuildSides(project);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }

        // A negative work mode from the file is returned as 0, while the editor's workMode keeps
        // the negative value.
        return workmode >= 0 ? workmode : 0;
    }
}
