/*
 * Moves a temporary customer's rooms to another customer through RoomListStore, then updates the
 * customer records. Both public methods move the rooms before removing the temporary customer, so
 * a failed move never removes the source.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;

/**
 * Moves a temporary customer's rooms to a customer of the server: one the user picks (merge) or
 * the one the server made from the uploaded temporary customer.
 */
public class DataCenterBusiness {

    /**
     * Moves the temporary customer's rooms to the picked customer and removes the temporary one,
     * then closes the screen (result OK); a failed move keeps both and says so.
     */
    public static void mergeCustomers(Activity activity, Customer operatedCustomer, Customer mergedCustomer) {
        // The removal and the accessed mark happen only after the rooms have moved.
        if (transferRooms(operatedCustomer, mergedCustomer)) {
            CustomerDao.removeTempCustomer(operatedCustomer.getCid());
            CustomerDao.markCustomerAccessed(mergedCustomer);
            Toast.makeText(activity, R.string.common_operate_success, Toast.LENGTH_SHORT).show();
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            // Both customers stay as they were, and the screen stays open.
            Toast.makeText(activity, R.string.common_merge_customer_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the server's customer, moves the local one's rooms to it and, with removeLocal,
     * removes the local temporary customer. Null on success, else the reason.
     */
    public static String saveUploadedCustomer(Context context, Customer localCustomer, Customer serverCustomer,
                                              boolean removeLocal) {
        // The server's customer is stored first, so the rooms have a destination.
        if (!CustomerDao.addCustomer(serverCustomer)) {
            return context.getString(R.string.common_save_customer_fail);
        }
        if (!transferRooms(localCustomer, serverCustomer)) {
            // At this point the server customer has already been added and stays; the local one is
            // kept.
            return context.getString(R.string.common_transfer_rooms_fail);
        }
        // With removeLocal false, both customers are kept after the move.
        if (removeLocal) {
            CustomerDao.removeTempCustomer(localCustomer.getCid());
        }
        return null;
    }

    private static boolean transferRooms(Customer from, Customer to) {
        // Opens the destination's room list and moves the source's rooms into it; true when the
        // move succeeded.
        return new RoomListStore(to.getCid(), false).transferRooms(from.getCid(), to.getCid());
    }
}
