/*
 * Shows a bottom popup of phone actions for one customer, anchored on the activity's customer_info
 * view: dial, text, open an SMS template screen, save to the device contacts, or cancel. Each
 * button starts its action and then dismisses the popup. Saving runs SaveCustomerTask, which reads
 * the existing contact numbers on the UI thread, adds the contact in the background only if the
 * number is new, and reports the outcome as a toast through progress updates.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.customview.DismissablePopup;
import com.renlalio.cloudlibrary.entity.Customer;

import java.util.ArrayList;

public class CustomerPhoneDialog {

    /**
     * The activity must contain a view with id customer_info, because the popup is anchored there.
     * The customer's fields are read when a button is tapped, not when the popup opens.
     */
    public static void showCustomerPopup(final BaseActivity activity, Customer customer) {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_telephone, null);
        TextView dial = (TextView) contentView.findViewById(R.id.btn_dial);
        TextView sendMassage = (TextView) contentView.findViewById(R.id.btn_send_message);
        TextView sendMsgTemplate = (TextView) contentView.findViewById(R.id.btn_send_message_template);
        TextView saveTelephone = (TextView) contentView.findViewById(R.id.btn_save_telephone);
        TextView cancel = (TextView) contentView.findViewById(R.id.btn_cancel);

        final DismissablePopup popWindow = new DismissablePopup(contentView);
        dial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + customer.getCtel())));
                popWindow.dismiss();
            }
        });
        sendMassage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(
                        "smsto:" + customer.getCtel())));
                popWindow.dismiss();
            }
        });
        sendMsgTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("customer", customer);
                // The template screen is started by its class name as a string and gets the
                // customer under the extra key "customer". The string has to match that activity's
                // real class name.
                activity.startActivityByClassName("com.renlalio.cloudlibrary.activity.SMStemplateActivity", intent);
                popWindow.dismiss();
            }
        });
        saveTelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaveCustomerTask(activity, customer).execute();
                popWindow.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dismiss();
            }
        });
        popWindow.showAt(activity.findViewById(R.id.customer_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }


    public static class SaveCustomerTask extends AsyncTask<Void, String, Void> {
        /**
         * Replaced in onPreExecute before doInBackground reads it, so the initial empty list is
         * never used for the duplicate check.
         */
        private ArrayList<String> existingPhones = new ArrayList<String>();
        private Customer customer = null;
        private Context context;

        public SaveCustomerTask(Context context, Customer customer) {
            super();
            this.context = context;
            this.customer = customer;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, which guarantees the list is
            // loaded before saveCustomer checks it.
            existingPhones = ContactsHelper.getInstance(context).getAllPhoneNumbers();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            showToast(values);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // params is passed through unused, and the result is always null.
            return saveCustomer(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onSaveResult(result);
        }

        /**
         * Reached through onProgressUpdate, so it runs on the UI thread where a toast may be
         * shown. Only the first message of each update is displayed.
         */
        protected void showToast(String... values) {
            super.onProgressUpdate(values);
            Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();
        }

        protected Void saveCustomer(Void... params) {

            String name = this.customer.getCname();
            String phone = this.customer.getCtel();
            String address = this.customer.getLoupan();
            String csex = this.customer.getCsex();

            // The duplicate check is an exact string match against the numbers loaded earlier. A
            // number stored in a different format than getCtel() returns therefore counts as new.
            if (!existingPhones.contains(phone)) {
                // publishProgress hands each outcome message to the UI thread, where showToast
                // displays it.
                if (ContactsHelper.getInstance(context).addContact(name, phone, address, csex, null, null))
                    this.publishProgress(context.getString(R.string.common_add_success));
                else
                    this.publishProgress(context.getString(R.string.common_add_fail));
            } else
                this.publishProgress(context.getString(R.string.common_currrent_customer_exist));

            return null;
        }

        protected void onSaveResult(Void result) {
            super.onPostExecute(result);
        }

    }

}
