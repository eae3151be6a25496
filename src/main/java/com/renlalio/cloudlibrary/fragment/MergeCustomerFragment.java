/*
 * Shows a tabbed customer list for picking a customer to merge with the one passed in at creation.
 * All customers are loaded once and split into three groups. Each tab selection refills the
 * adapter's single list from one group, and a tapped row is merged only after a confirmation
 * dialog.
 */
package com.renlalio.cloudlibrary.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.DataCenterBusiness;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;

import java.util.ArrayList;
import java.util.List;

public class MergeCustomerFragment extends CustomerListFragment {

	private Customer operatedCustomer;

	/**
	 * Both values go into the arguments bundle under the keys that onCreate reads back. The
	 * Customer must therefore be serializable.
	 */
	public static CallbackFragment newInstance(CharSequence[] tabNames, Customer operatedCustomer) {
		CallbackFragment fragment = new MergeCustomerFragment();
		Bundle args = new Bundle();
		args.putSerializable("segmentStrings", tabNames);
		args.putSerializable("operatedCustomer", operatedCustomer);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			tabTitles = (CharSequence[]) args.getSerializable("segmentStrings");
			operatedCustomer = (Customer) args.getSerializable("operatedCustomer");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewContainer = super.onCreateView(inflater, container, savedInstanceState);
		if (tabTitles != null) {
			segmentedControl.setSegmentStrings(tabTitles);
		}
		return viewContainer;
	}

	@Override
	protected void initData() {
		// This list backs the adapter, and onTabSelected clears and refills this same instance.
		// Replacing it later would leave the adapter drawing the old list.
		displayedCustomers = new ArrayList<Customer>();
		
		// The customers are read once here. The three filtered lists are snapshots that later tab
		// switches reuse without reloading.
		List<Customer> list = CustomerDao.getAllCustomers();
		secondGroup = CustomerDao.filterPending(list);
		thirdGroup = CustomerDao.filterProcessed(list);
		fourthGroup = CustomerDao.filterOther(list);
		customerGroups = new List[4];
		customerGroups[0] = firstGroup;
		customerGroups[1] = secondGroup;
		customerGroups[2] = thirdGroup;
		customerGroups[3] = fourthGroup;
		
		adapter = new CustomerAdapter(getActivity(), displayedCustomers);
		listView.setAdapter(adapter);
		segmentedControl.setSelectedIndex(selectedIndex);
		onTabSelected(selectedIndex);
	}

	@Override
	protected void initViews() {
		super.initViews();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Customer mergedCustomer = (Customer) listView.getItemAtPosition(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.common_tip_message));
				builder.setMessage(getString(R.string.common_if_merge_customer,
						operatedCustomer.getCname(), mergedCustomer.getCname()));
				builder.setCancelable(false);
				// The cancel-labelled button only closes the dialog. The merge runs from the
				// ok-labelled button, which is registered as the negative one.
				builder.setPositiveButton(android.R.string.cancel, null);
				builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 合并客户
						DataCenterBusiness.mergeCustomers(getActivity(),	operatedCustomer, mergedCustomer);
					}
				});
				builder.show();
			}
		});
	}

	@Override
	protected void onTabSelected(int value) {
		selectedIndex = value;
		// Tab 0 shows the filterPending group, 1 the filterProcessed group and 2 the filterOther
		// group. Any other index, such as 3, falls back to the pending group.
		displayedCustomers.clear();
		switch (selectedIndex) {
		case 0:
			displayedCustomers.addAll(secondGroup);
			break;
		case 1:
			displayedCustomers.addAll(thirdGroup);
			break;
		case 2:
			displayedCustomers.addAll(fourthGroup);
			break;
		default:
			displayedCustomers.addAll(secondGroup);
			break;
		}
		refreshCustomers();
		adapter.notifyDataSetChanged();
	}
}
