/*
 * Lets the user pick several customers from four tabbed groups read through CustomerDao: temp
 * customers, then pending, processed and other filtered from one list of all customers. Row taps
 * flip a row's check box and add or remove that customer in selectedCustomers, which the adapter
 * also reads when drawing rows, so checks survive scrolling and tab switches. Each change hands
 * the set to the host, which must implement SelectionListener because onAttach casts the context
 * to it.
 */
package com.renlalio.cloudlibrary.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.BaseListAdapter;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 选择客户界面
 */
public class SelectCustomerFragment extends CustomerListFragment {
    /**
     * 已选择的客户
     */
    private Set<Customer> selectedCustomers;
    /**
     * 选择点击监听
     */
    private SelectionListener selectionListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement SelectionListener.
        selectionListener = (SelectionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // selectionListener is null after detach, so selection callbacks work only while the fragment is
        // attached.
        selectionListener = null;
    }

    @Override
    protected void initData() {
        displayedCustomers = new ArrayList<Customer>();
        firstGroup = CustomerDao.getTempCustomers();
        // One load of all customers is shared by the three filters below.
        List<Customer> customers = CustomerDao.getAllCustomers();
        secondGroup = CustomerDao.filterPending(customers);
        thirdGroup = CustomerDao.filterProcessed(customers);
        fourthGroup = CustomerDao.filterOther(customers);
        customerGroups = new List[]{firstGroup, secondGroup, thirdGroup, fourthGroup};
        // A HashSet, so whether a customer counts as selected uses Customer's equals and hashCode.
        selectedCustomers = new HashSet<Customer>();
        adapter = new SelectCustomerAdapter(getActivity(), displayedCustomers);
        listView.setAdapter(adapter);
        segmentedControl.setSelectedIndex(selectedIndex);
        onTabSelected(selectedIndex);
    }

    /**
     * Empties the selection, reports the empty set and redraws so every check box is cleared;
     * needs initData to have run and the fragment to be attached.
     */
    public void clearCustomers() {
        selectedCustomers.clear();
        // The listener receives this same set object, not a snapshot, so later taps change what it
        // holds.
        selectionListener.onSelectionChanged(selectedCustomers);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onTabSelected(int index) {
        // Same index mapping as the contacts list, with out-of-range indexes showing the temp
        // group; the selection is kept across tab switches.
        selectedIndex = index;
        displayedCustomers.clear();
        switch (selectedIndex) {
            case 0:
                displayedCustomers.addAll(firstGroup);
                break;
            case 1:
                displayedCustomers.addAll(secondGroup);
                break;
            case 2:
                displayedCustomers.addAll(thirdGroup);
                break;
            case 3:
                displayedCustomers.addAll(fourthGroup);
                break;
            default:
                displayedCustomers.addAll(firstGroup);
                break;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        super.initViews();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Customer customer = (Customer) listView.getItemAtPosition(position);
                // The holder comes from the tag set in getView, and the new state is the opposite
                // of what the box shows now.
                ItemViewHolder holder = (ItemViewHolder) view.getTag();
                boolean selected = !holder.selectCheckBox.isChecked();
                holder.selectCheckBox.setChecked(selected);
                if (selected) {
                    selectedCustomers.add(customer);
                } else {
                    selectedCustomers.remove(customer);
                }
                selectionListener.onSelectionChanged(selectedCustomers);
            }
        });
    }

    // ViewHolder内部类
    private class ItemViewHolder {
        ImageView avatarImage;
        TextView statusText;
        TextView titleText;
        TextView subtitleText;
        CheckBox selectCheckBox;
    }

    protected class SelectCustomerAdapter extends BaseListAdapter<Customer> {

        public SelectCustomerAdapter(Context context, List<Customer> customerList) {
            super(context, customerList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            Customer customer = getItem(position);
            if (convertView == null) {
                // Inflated only when no row can be reused; reused rows take their holder from the
                // tag.
                convertView = inflater.inflate(R.layout.common_select_item, parent, false);
                holder = new ItemViewHolder();
                holder.avatarImage = convertView.findViewById(R.id.imgv_leftphoto);
                holder.statusText = convertView.findViewById(R.id.tv_status);
                holder.titleText = convertView.findViewById(R.id.tv_text_top);
                holder.subtitleText = convertView.findViewById(R.id.tv_text_bottom);
                holder.selectCheckBox = convertView.findViewById(R.id.cb_status);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            if (customer.isWomen()) {
                holder.avatarImage.setImageResource(R.drawable.woman_78);
            } else {
                holder.avatarImage.setImageResource(R.drawable.man_78);
            }
            // An empty status is shown as the temp label; any other value, including null, is
            // passed through.
            String status = "".equals(customer.getCstatus()) ? context.getString(R.string.common_temp) : customer.getCstatus();
            holder.statusText.setText(status);
            holder.titleText.setText(customer.getCname());
            holder.subtitleText.setText(customer.getLoupan());
            // Set on every bind because a reused row may still show the previous customer's check.
            if (selectedCustomers.contains(customer)) {
                holder.selectCheckBox.setChecked(true);
            } else {
                holder.selectCheckBox.setChecked(false);
            }
            return convertView;
        }
    }

    /**
     * Implemented by the host activity; called after each tap and on clearCustomers with the
     * current selection.
     */
    public interface SelectionListener {
        public void onSelectionChanged(Set<Customer> selectedCustomers);
    }
}
