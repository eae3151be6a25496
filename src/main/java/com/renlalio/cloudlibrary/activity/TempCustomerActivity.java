/*
 * Creates a temporary customer from the form, stores and caches it, and then either uploads it or
 * closes the screen with result OK. Both buttons run saveCustomer, which keeps the built customer
 * and the upload choice in fields because the rest of the flow is asynchronous: with the contacts
 * preference on, it goes through TempCustomerContactsPermissions, whose callbacks return here.
 * Every permission outcome except the rationale calls onCustomerSaved, so the screen always ends,
 * and only a grant also copies the customer to the contacts. onCustomerSaved waits for a cache
 * reload before it uploads or finishes.
 */
package com.renlalio.cloudlibrary.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.CustomerActionUtil;
import com.renlalio.cloudlibrary.businessutil.CustomerPhoneDialog;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.DateUtils;

import permissions.dispatcher.PermissionRequest;

/**
 * Makes a temporary customer (its cid the time it was made), saves it to the phone's contacts
 * when AUTOCONTACTS is set (contacts permission) and, on "save and upload", uploads it to the
 * server, which opens its rooms. Ends with result OK.
 */
public class TempCustomerActivity extends BaseActivity {

    private EditText nameEdit;
    private EditText telEdit;
    private EditText loupanEdit;
    private RadioButton womanButton;
    /**
     * Built by saveCustomer and read later by the permission callbacks and the upload, which run
     * after saveCustomer has returned.
     */
    private Customer customer;
    /**
     * Which button was pressed; read in onCustomerSaved once the cache reload calls back.
     */
    private boolean upload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_customer);
        nameEdit = findViewById(R.id.et_name);
        telEdit = findViewById(R.id.et_tel);
        loupanEdit = findViewById(R.id.et_loupan);
        womanButton = findViewById(R.id.rb_woman);
        findViewById(R.id.btn_save).setOnClickListener(v -> saveCustomer(false));
        findViewById(R.id.btn_upload).setOnClickListener(v -> saveCustomer(true));
    }

    private void saveCustomer(boolean upload) {
        this.upload = upload;
        boolean autoContacts = PreferenceStore.getInstance().getBoolean(PreferenceKeys.autoContacts, false);
        customer = new Customer(DateUtils.currentCompactDateTime());
        customer.setCname(nameEdit.getText().toString());
        // The sex is stored as the localized label text, not as a code.
        customer.setCsex(getString(womanButton.isChecked() ? R.string.common_woman : R.string.common_man));
        customer.setCtel(telEdit.getText().toString());
        customer.setLoupan(loupanEdit.getText().toString());
        customer.setLctime0(DateUtils.currentDateTime());
        // Records on the customer whether it is meant to be copied to the contacts.
        customer.setSaveCon(autoContacts);
        customer.setTemp(true);
        customer.setCstatus(getString(R.string.common_temp));
        CustomerDao.getCustomerXml(customer, true);
        CustomerCache.addCustomerAsync(customer);
        // The customer is already stored and queued for the cache at this point; the permission
        // path only decides whether a contacts copy is also made.
        if (autoContacts) {
            TempCustomerContactsPermissions.requestContacts(this);
        } else {
            onCustomerSaved();
        }
    }

    void onPermissionGranted() {
        // The contacts save is started and not awaited, so onCustomerSaved runs at once.
        new CustomerPhoneDialog.SaveCustomerTask(this, customer).execute();
        onCustomerSaved();
    }

    void showRationale(PermissionRequest request) {
        // Does not continue the flow itself; it goes on through the request handed to
        // showPermissionRationale.
        showPermissionRationale(R.string.permission_contacts_rationale, request);
    }

    void onPermissionDenied() {
        // A denial only skips the contacts copy: the customer stays saved and the flow goes on.
        showToast(R.string.permission_contacts_denied);
        onCustomerSaved();
    }

    void onNeverAskAgain() {
        // Handled like a denial, with its own message.
        showToast(R.string.permission_contacts_neveraskagain);
        onCustomerSaved();
    }

    /** Once the customer is stored (the cache reloaded after it), uploads it or just ends. */
    private void onCustomerSaved() {
        // Any message to this handler sets result OK and closes the screen on the main thread. It
        // is handed to uploadCustomer on the upload path, so the upload decides when the screen
        // ends.
        final Handler finishHandler = new Handler(Looper.getMainLooper(), message -> {
            setResult(RESULT_OK);
            finish();
            return true;
        });
        // The reload starts after addCustomerAsync was queued in saveCustomer, and the upload or
        // finish runs only in its callback on the main thread.
        CustomerCache.reloadAllAsync(new Handler(Looper.getMainLooper(), message -> {
            if (upload) {
                CustomerActionUtil.uploadCustomer(this, customer, finishHandler);
            } else {
                finishHandler.sendEmptyMessage(0);
            }
            return true;
        }));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the outcome so TempCustomerContactsPermissions can call the matching callback
        // above.
        TempCustomerContactsPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
