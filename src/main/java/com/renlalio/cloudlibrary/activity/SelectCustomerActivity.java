/*
 * Collects the customers picked in SelectCustomerFragment and opens the messaging app with all
 * their phone numbers in one smsto address. The fragment reports every change through
 * onSelectionChanged, which keeps its set and updates the send button.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.fragment.SelectCustomerFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Hosts SelectCustomerFragment (MULTISMS): the picked customers get one text message.
 */
public class SelectCustomerActivity extends BaseActivity implements SelectCustomerFragment.SelectionListener {

    private Button sendButton;
    /**
     * Stays null until the fragment's first callback; the button is enabled only from that
     * callback on, once the set is non-empty.
     */
    private Set<Customer> selectedCustomers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_customer);
        sendButton = findViewById(R.id.btn_send_sms);
        sendButton.setOnClickListener(v -> {
            List<String> phones = new ArrayList<>();
            for (Customer customer : selectedCustomers) {
                phones.add(customer.getCtel());
            }
            // Two customers give smsto: followed by both numbers separated by a semicolon.
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", phones))));
        });
        // After a recreation the FragmentManager restores the fragment itself, so adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.select_customer_content, new SelectCustomerFragment()).commit();
        }
    }

    @Override
    public void onSelectionChanged(Set<Customer> selectedCustomers) {
        this.selectedCustomers = selectedCustomers;
        sendButton.setEnabled(!selectedCustomers.isEmpty());
        // The button label gets the count appended, for example "(3)" for three customers.
        sendButton.setText(getString(R.string.customer_info_group_sms) + " (" + selectedCustomers.size() + ")");
    }
}
