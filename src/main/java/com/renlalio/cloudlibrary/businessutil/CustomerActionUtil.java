/*
 * Handles customer actions on the customer screens: reporting a lost sale, confirming a deletion,
 * checking whether a customer still has rooms, and uploading a temporary customer. For a lost
 * sale, showNotDealDialog collects the checked reasons (joined with commas) and a remark. A second
 * confirm and a network check follow, and then deleteCustomerRemote posts them and finishes the
 * activity on success. For an upload, uploadCustomer starts CustomerUploadTask. The task shows a
 * waiting dialog, posts the customer as XML and reports each outcome as a toast. When it ends, it
 * closes the dialog and sends message 0 to the caller's handler. Both requests read the user name
 * and token from PreferenceStore, and both send the user to login when the server answers
 * Unauthorized.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.activity.RoomListActivity;
import com.renlalio.cloudlibrary.customview.WatingDialog;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.CustomerSync;
import com.renlalio.cloudlibrary.dao.CustomerXmlWriter;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.AsyncHttpHelper;
import com.renlalio.common.async.JsonResponseHandler;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.CommonUtils;
import com.renlalio.common.utils.XmlUtils;
import com.renlalio.cloudlibrary.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CustomerActionUtil {

    /**
     * Results of checkCustomerState: 3 when all rooms are deleted but no temp customer was
     * removed, 4 when allRoomsDeleted is false, 5 when a temp customer was removed locally.
     */
    public static final int STATUS_NO_CUSTOMER = 3;
    public static final int STATUS_FORMAL_CUSTOMER = 4;
    public static final int STATUS_LOCAL_DELETED = 5;

    /**
     * 显示未成交对话框
     */
    public static void showNotDealDialog(final Activity activity, final Customer customer) {
        // Order matters: the label at index i belongs to checkbox ck_(i+1), and the confirm
        // handler reads the labels by these fixed indexes.
        final List<String> reasonList = new ArrayList<String>();
        reasonList.add(activity.getString(R.string.common_bad_plan));
        reasonList.add(activity.getString(R.string.common_height_price));
        reasonList.add(activity.getString(R.string.common_bad_quality));
        reasonList.add(activity.getString(R.string.common_bad_design));
        reasonList.add(activity.getString(R.string.common_other));
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_unsold, null);
        final CheckBox reasonBox1 = (CheckBox) dialogView.findViewById(R.id.ck_1);
        final CheckBox reasonBox2 = (CheckBox) dialogView.findViewById(R.id.ck_2);
        final CheckBox reasonBox3 = (CheckBox) dialogView.findViewById(R.id.ck_3);
        final CheckBox reasonBox4 = (CheckBox) dialogView.findViewById(R.id.ck_4);
        final CheckBox reasonBox5 = (CheckBox) dialogView.findViewById(R.id.ck_5);
        final EditText remarkEdit = (EditText) dialogView.findViewById(R.id.dialog_et_remark);
        // Created once per dialog and filled only in the confirm handler; the inner confirm reads
        // them later, after the outer dialog has closed.
        final StringBuilder reasonBuilder = new StringBuilder();
        final StringBuilder remarkBuilder = new StringBuilder();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.common_not_deal));
        builder.setCancelable(false);
        builder.setView(dialogView);
        builder.setNegativeButton(activity.getString(R.string.common_cancel), null);
        builder.setPositiveButton(activity.getString(R.string.common_comfirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no box checked, only a toast is shown and no request is made.
                if (!reasonBox1.isChecked() && !reasonBox2.isChecked() && !reasonBox3.isChecked() && !reasonBox4.isChecked()
                        && !reasonBox5.isChecked()) {
                    Toast.makeText(activity, activity.getString(R.string.common_select_one_reason), Toast.LENGTH_SHORT).show();
                } else {
                    if (reasonBox1.isChecked()) {
                        reasonBuilder.append(reasonList.get(0)).append(",");
                    }
                    if (reasonBox2.isChecked()) {
                        reasonBuilder.append(reasonList.get(1)).append(",");
                    }
                    if (reasonBox3.isChecked()) {
                        reasonBuilder.append(reasonList.get(2)).append(",");
                    }
                    if (reasonBox4.isChecked()) {
                        reasonBuilder.append(reasonList.get(3)).append(",");
                    }
                    if (reasonBox5.isChecked()) {
                        reasonBuilder.append(reasonList.get(4)).append(",");
                    }
                    // At least one reason was appended in this branch, so there is always a
                    // trailing comma to drop; with boxes 1 and 3 checked, "A,C," becomes "A,C".
                    reasonBuilder.deleteCharAt(reasonBuilder.length() - 1);
                    remarkBuilder.append(remarkEdit.getText().toString());
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.common_tip_message));
                    builder.setMessage(activity.getString(R.string.common_not_deal_tip));
                    builder.setCancelable(true);
                    builder.setPositiveButton(activity.getString(R.string.common_comfirm), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The network check happens only at this final confirm; without a
                            // network nothing is sent and the customer is left unchanged.
                            if (CommonUtils.isNetworkAvailable(activity)) {
                                deleteCustomerRemote(activity, remarkBuilder.toString(), reasonBuilder.toString(), customer);
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.common_no_network), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.common_cancel), null);
                    builder.show();
                }
            }
        });
        builder.show();
    }

    /**
     * Asks the user to confirm deleting the customer, with wording for a temp or a formal customer
     * that includes the customer's name; back and outside touches don't close it.
     */
    public static void showDeleteConfirmDialog(Context context, Customer customer, DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.common_tip_message));
        if (customer.isTemp()) {
            builder.setMessage(context.getString(R.string.common_if_delete_temp_customer, customer.getCname()));
        } else {
            builder.setMessage(context.getString(R.string.common_if_delete_formal_customer, customer.getCname()));
        }
        builder.setCancelable(false);
        // The positive slot carries the Cancel label and only closes the dialog; the caller's
        // listener sits on the negative slot under the OK label, so its onClick receives
        // DialogInterface.BUTTON_NEGATIVE.
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.setNegativeButton(android.R.string.ok, onClick);
        builder.show();
    }

    /**
     * 检查客户状态，必要时删除本地临时客户
     * 
     * @return STATUS_LOCAL_DELETED、STATUS_NO_CUSTOMER 或 STATUS_FORMAL_CUSTOMER
     */
    public static int checkCustomerState(Context context, Customer customer) {
        // The room list is keyed by customer id and temp flag; the temp store is touched only when
        // allRoomsDeleted holds.
        RoomListStore roomListStore = new RoomListStore(customer.getCid(), customer.isTemp());
        if (roomListStore.allRoomsDeleted()) {
            Customer tempCustomer = CustomerDao.removeTempCustomer(customer.getCid());
            // A non-null result counts as a removed temp customer, whose phone contact is then
            // deleted; null yields STATUS_NO_CUSTOMER.
            if (tempCustomer != null) {
                // A failure while deleting the contact is only printed and does not change the
                // returned status.
                try {
                    ContactsHelper.getInstance(context).deleteContactByPhone(tempCustomer.getCtel());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return STATUS_LOCAL_DELETED;
            } else {
                return STATUS_NO_CUSTOMER;
            }
        } else {
            return STATUS_FORMAL_CUSTOMER;
        }

    }

    /**
     * 远程操作,删除客户
     */
    public static void deleteCustomerRemote(final Activity activity, String remark, String reason, final Customer customer) {

        // Records a statistics event for the lost-sale action before anything is sent.
        StatService.onEvent(activity, "invalid", "pass", 1);

        AsyncHttpHelper httpHelper = new AsyncHttpHelper();
        RequestParams params = new RequestParams();
        // Reason and remark text go out in GBK encoding.
        params.setCharset("GBK");

        PreferenceStore ps = PreferenceStore.getInstance();
        // Missing login data is sent as empty strings; the request is made regardless.
        String account = ps.getStringOrDefault("userName", "");
        String token = ps.getStringOrDefault("userToken", "");
        params.put("n", account);
        // The token travels under a different parameter name depending on the brand: auth_token
        // when AppConfig.isBrandYf is true, p otherwise.
        if (AppConfig.isBrandYf(activity)) {
            params.put("auth_token", token);
        } else {
            params.put("p", token);
        }

        params.put("fn", "cuslost");
        params.put("cid", customer.getCid());
        params.put("cmt", remark);
        params.put("reason", reason);
        params.put("from", "yd");

        // The endpoint is read from preferences, so it has to be stored there before this runs.
        String deleteUrl = ps.getStringOrDefault("key_url_delete_customer", "");
        httpHelper.post(deleteUrl, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);

                try {
                    // The reply is XML; it is converted to JSON and read as root/retcode, and
                    // root/retmsg carries the server's message when retcode isn't 0.
                    JSONObject json = XmlUtils.xmlToJson(response);
                    if (json != null) {
                        JSONObject jsonObject = json.getJSONObject("root");
                        int retCode = jsonObject.getInt("retcode");
                        if (retCode == 0) {
                            Toast.makeText(activity, activity.getString(R.string.common_operate_success), Toast.LENGTH_SHORT).show();
                            // Broadcasts a forced refresh with code 6, then closes this activity.
                            CustomerSync.sendForceRefreshBroadcast(activity, 6);
                            activity.finish();
                        } else {
                            Toast.makeText(activity, jsonObject.getString("retmsg"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.common_server_data_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, activity.getString(R.string.common_server_data_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // An error whose message is exactly "Unauthorized" sends the user to login instead
                // of showing a toast. With no error object the response body is shown, and if both
                // are null nothing is shown.
                if (error != null) {
                    if ("Unauthorized".equals(error.getLocalizedMessage())) {
                        LoginSessionUtil.handleTokenInvalid(activity);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.common_request_exception) + error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (content != null) {
                    Toast.makeText(activity, activity.getString(R.string.common_request_exception) + content, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns at once; the caller learns that the task has ended only through message 0 on its
     * handler.
     */
    public static void uploadCustomer(Context context, Customer customer, final Handler handler) {
        (new CustomerUploadTask(context, customer, handler)).execute();
    }

    /**
     * Uploads a customer still held in the temp store. Each outcome is reported through
     * publishProgress; when the upload ends (the server's reply, or doInBackground when nothing
     * was sent) the waiting dialog closes and the handler receives message 0.
     */
    private static class CustomerUploadTask extends AsyncTask<Void, String, Void> {

        /**
         * Shown in onPreExecute and not cancelable; the first progress message dismisses it, and
         * onUploadFinished dismisses it again.
         */
        private WatingDialog progressDialog;
        /** true once the request is sent: its reply, not onPostExecute, then ends the upload. */
        private boolean posted;
        private Customer customer;
        private Context context;
        private Handler handler;

        public CustomerUploadTask(Context context, Customer customer, Handler handler) {
            this.context = context;
            this.handler = handler;
            this.customer = customer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new WatingDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Each publishProgress call passes one message: the dialog closes and the message is
            // shown as a toast.
            super.onProgressUpdate(values);
            progressDialog.dismiss();
            Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This lookup only checks that the customer is still in the temp store; the XML below
            // is built from the customer passed in, not from the stored copy.
            Customer tempCustomer = CustomerDao.findCustomerInTemp(customer.getCid());
            if (tempCustomer != null) {
                String customerXml = CustomerXmlWriter.toXml(customer);
                // An empty XML result sends nothing and publishes nothing; posted stays false, so
                // onPostExecute ends the task without a toast.
                if (!TextUtils.isEmpty(customerXml)) {
                    String token = PreferenceStore.getInstance().getStringOrDefault("userToken", "");
                    // The stored URL is a format template, and the token fills its placeholder.
                    String url = String.format(PreferenceStore.getInstance().getStringOrDefault(PreferenceKeys.urlAddtempYf, ""), token);
                    AsyncHttpHelper httpHelper = new AsyncHttpHelper();
                    StringEntity stringEntity = null;
                    try {
                        // UTF-8 is a charset every Java platform must support, so the catch below
                        // is not reached in practice.
                        stringEntity = new StringEntity(customerXml, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    // Set before sending, so onPostExecute, which runs once doInBackground returns
                    // while the request may still be open, leaves the ending to onFinish.
                    posted = true;
                    httpHelper.postEntity("RoomListActivity", url, stringEntity, "text/xml;charset=utf-8", new JsonResponseHandler() {

                        @Override
                        public void onSuccess(String response) {
                            super.onSuccess(response);

                            try {
                                JSONObject json = XmlUtils.xmlToJson(response);
                                if (json != null) {
                                    if (json.has("mobileapi")) {
                                        JSONObject jsonObject = json.getJSONObject("mobileapi");
                                        if (jsonObject.has("retcode")) {
                                            // retcode is compared with the string SUCCESS;
                                            // interface then holds the server's customer XML, and
                                            // otherwise it holds a failure text.
                                            if ("SUCCESS".equals(jsonObject.get("retcode"))) {
                                                String customerXml = jsonObject.get("interface").toString();
                                                Customer serverCustomer = Customer.fromXml(customerXml);
                                                // A null result is treated as success, and the room
                                                // list then opens for the customer re-read under the
                                                // server's id; any other value is shown as the
                                                // failure reason.
                                                String errorMessage = DataCenterBusiness.saveUploadedCustomer(context, customer, serverCustomer, true);
                                                if (errorMessage == null) {
                                                    publishProgress(context.getString(R.string.common_upload_customer_successfully));
                                                    Intent intent = new Intent(CustomerUploadTask.this.context, RoomListActivity.class);
                                                    intent.putExtra("customer", CustomerDao.findCustomerInAll(serverCustomer.getCid()));
                                                    CustomerUploadTask.this.context.startActivity(intent);
                                                } else {
                                                    publishProgress(context.getString(R.string.common_upload_customer_fail, errorMessage));
                                                }
                                            } else {
                                                String failureText = jsonObject.get("interface").toString();
                                                publishProgress(context.getString(R.string.common_upload_customer_fail, failureText));
                                            }
                                        } else {
                                            // A reply without retcode, or without mobileapi below,
                                            // is dumped into the message so the raw JSON shows in
                                            // the toast.
                                            publishProgress(context.getString(R.string.common_no_json_data, json.toString()));
                                        }
                                    } else {
                                        publishProgress(context.getString(R.string.common_xml_format_error, json.toString()));
                                    }
                                }
                            } catch (Exception e) {
                                publishProgress(context.getString(R.string.common_server_data_error));
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);

                            // An Unauthorized failure goes to login, which shows its own toast, so
                            // nothing is published and the dialog stays open until onFinish.
                            String reason = error.getLocalizedMessage();
                            if ("Unauthorized".equals(reason)) {
                                LoginSessionUtil.handleTokenInvalid(context);
                            } else {
                                publishProgress(context.getString(R.string.common_upload_customer_fail, reason));
                            }
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // The request path ends the upload here, because posted keeps
                            // onPostExecute from doing it.
                            onUploadFinished(null);
                        }
                    });
                }
            } else {
                publishProgress(context.getString(R.string.common_no_customer));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only the paths that sent nothing end here: the customer missing from the temp store,
            // or empty XML.
            if (!posted) {
                onUploadFinished(result);
            }
        }

        protected void onUploadFinished(Void result) {
            // The dialog may already be closed by a progress message; the caller's handler gets
            // message 0 whichever path ended the task.
            progressDialog.dismiss();
            handler.sendEmptyMessage(0);
        }
    }

}
