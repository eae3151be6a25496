/*
 * Loads one customer from the customerId extra, looking first among all customers and then among
 * temporary ones, and closes with a toast if neither has it. It fills the detail rows and wires
 * the actions: phone popup, map, rooms, group SMS, merge fragment, not-dealt dialog and delete.
 * The map needs location permission, requested through CustomerInfoLocationPermissions, which
 * calls the permission methods here. Which buttons show depends on the customer's kind and the
 * settings, and exactly one of delete and not-dealt is shown.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.renlalio.cloudlibrary.ActivityRoutes;
import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.cloudlibrary.businessutil.CustomerActionUtil;
import com.renlalio.cloudlibrary.businessutil.CustomerPhoneDialog;
import com.renlalio.cloudlibrary.customview.CusRow;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.fragment.MergeCustomerFragment;
import com.renlalio.common.PreferenceStore;

import java.util.Arrays;

import permissions.dispatcher.PermissionRequest;

/**
 * One customer (extra customerId: a server customer's or a temporary one's cid): its details, the
 * phone popup, its address on a map (location permission), its rooms, and by kind: a temporary
 * customer is merged into a server one or deleted, a server customer is marked not dealt.
 */
public class CustomerInfoActivity extends BaseActivity {

    /**
     * Non-null for the rest of the screen's life once onCreate has passed the lookup; every click
     * handler reads it.
     */
    private Customer customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_info);
        String cid = getIntent().getStringExtra("customerId");
        // The full list is searched first, so an ID present in both lists resolves to the
        // non-temporary customer.
        customer = CustomerDao.findCustomerInAll(cid);
        if (customer == null) {
            customer = CustomerDao.findCustomerInTemp(cid);
        }
        // With no match the screen finishes before any view is filled, so no listener ever sees a
        // null customer.
        if (customer == null) {
            showToast(R.string.common_no_customer);
            finish();
            return;
        }
        ((CusRow) findViewById(R.id.row_name)).setValue(customer.getCname());
        ((CusRow) findViewById(R.id.row_sex)).setValue(customer.getCsex());
        ((CusRow) findViewById(R.id.row_tel)).setValue(customer.getCtel());
        ((CusRow) findViewById(R.id.row_loupan)).setValue(customer.getLoupan());
        ((CusRow) findViewById(R.id.row_address)).setValue(customer.getCaddr());
        ((CusRow) findViewById(R.id.row_status)).setValue(customer.getCstatus());
        ((CusRow) findViewById(R.id.row_time)).setValue(customer.getCtime() + " " + customer.getLctime0());

        findViewById(R.id.row_tel).setOnClickListener(v -> CustomerPhoneDialog.showCustomerPopup(this, customer));
        findViewById(R.id.row_address).setOnClickListener(v -> CustomerInfoLocationPermissions.requestLocation(this));
        // Rooms are opened by route name, so a route with no matching class starts nothing, as
        // BaseActivity handles it.
        findViewById(R.id.btn_rooms).setOnClickListener(v -> startActivityByClassName(
                ActivityRoutes.roomListActivity, new Intent().putExtra("customer", customer)));
        findViewById(R.id.btn_group_sms).setOnClickListener(v -> startActivity(new Intent(this, SelectCustomerActivity.class)));
        // The merge fragment gets status tab titles 1 to 3, because copyOfRange's end is
        // exclusive; with titles [all, A, B, C, D] it gets [A, B, C]. It is added to the back
        // stack, so back closes the fragment and keeps this screen.
        findViewById(R.id.btn_merge).setOnClickListener(v -> getSupportFragmentManager().beginTransaction()
                .add(R.id.customer_merge_content, MergeCustomerFragment.newInstance(Arrays.copyOfRange(
                        getResources().getTextArray(R.array.customer_status_tabs), 1, 4), customer))
                .addToBackStack(null).commit());
        findViewById(R.id.btn_not_deal).setOnClickListener(v -> CustomerActionUtil.showNotDealDialog(this, customer));
        // Delete removes only the temporary record, returns RESULT_OK so the caller can reload,
        // and closes the screen.
        findViewById(R.id.btn_delete).setOnClickListener(v -> CustomerActionUtil.showDeleteConfirmDialog(this, customer,
                (dialog, which) -> {
                    CustomerDao.removeTempCustomer(customer.getCid());
                    setResult(RESULT_OK);
                    finish();
                }));
        // Group SMS shows only when the multiSms setting is on; it counts as off when unset.
        findViewById(R.id.btn_group_sms).setVisibility(
                PreferenceStore.getInstance().getBoolean(PreferenceKeys.multiSms, false) ? View.VISIBLE : View.GONE);
        // Merge needs both a temporary customer and merging enabled in the app config.
        findViewById(R.id.btn_merge).setVisibility(
                customer.isTemp() && AppConfig.isMergeCustomerEnabled(this) ? View.VISIBLE : View.GONE);
        // Delete and not-dealt exclude each other: temporary customers can be deleted, server
        // customers marked not dealt.
        findViewById(R.id.btn_delete).setVisibility(customer.isTemp() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_not_deal).setVisibility(customer.isTemp() ? View.GONE : View.VISIBLE);
    }

    /** With location, the customer's address (else its estate) opens in a map. */
    void onPermissionGranted() {
        // Example: an empty address with estate "X" searches for "X". The text is URL-encoded into
        // a geo query with 0,0 coordinates, so the map app searches by text. If both address and
        // estate are empty, the query is empty.
        String address = TextUtils.isEmpty(customer.getCaddr()) ? customer.getLoupan() : customer.getCaddr();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
    }

    void showRationale(PermissionRequest request) {
        showPermissionRationale(R.string.permission_location_rationale, request);
    }

    void onPermissionDenied() {
        showToast(R.string.permission_gps_denied);
    }

    void onNeverAskAgain() {
        showToast(R.string.permission_gps_neveraskagain);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets CustomerInfoLocationPermissions decide which of the permission methods above to
        // call.
        CustomerInfoLocationPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
