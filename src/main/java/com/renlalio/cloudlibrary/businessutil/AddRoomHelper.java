/*
 * Lets the user pick a room type from a dialog and turns that choice into a new RoomBean for the
 * given customer, posted to the caller's Handler as MSG_ROOM_ADDED with the bean in msg.obj.
 * Nothing is saved here; the Handler's owner decides what to do with the room.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.baidu.mobstat.StatService;
import com.renlalio.common.PreferenceStore;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;

public class AddRoomHelper {

    public static final int MSG_ROOM_ADDED = 2;

    public static void showRoomTypeDialog(final Context context, final Handler handler, final Customer customer){
        final String[] roomTypes = AppConfig.getRoomTypes(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(roomTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The which index points into the same roomTypes array passed to setItems, so it
                // maps straight to the chosen type name.
                addRoom(context, handler, customer, roomTypes[which]);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void addRoom(final Context context, final Handler handler, final Customer customer, final String roomTypeName){
        PreferenceStore pf = PreferenceStore.getInstance();
        String userName = pf.getStringOrDefault("userName", "");
        StatService.onEvent(context, "addRoom", userName, 1);

        final String level2Code = AppConfig.findRoomIdByName(context, roomTypeName);
        // The room id is a timestamp string taken when the room is created.
        String rid = RoomListStore.currentTimestamp();
        RoomListStore store = new RoomListStore(customer.getCid(), customer.isTemp());
        // The display name starts from the type name and is made unique among the rooms already in
        // this customer's store.
        String rname = store.getUniqueRoomName(roomTypeName);
        RoomBean room = new RoomBean(rid, rname, roomTypeName, level2Code);
        // arg1 and arg2 carry no data; the receiver reads the room from obj.
        handler.obtainMessage(MSG_ROOM_ADDED, 0, 0, room).sendToTarget();
    }

}
