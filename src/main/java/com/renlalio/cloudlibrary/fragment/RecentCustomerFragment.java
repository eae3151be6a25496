/*
 * Lists recently used customers under a search box. onCreate reads two source lists from
 * CustomerCache, and the adapter draws a third list, shownCustomers. filterCustomers rebuilds that
 * list from both sources by name or id match, sorts it newest access first and, for an empty
 * query, puts two fixed entries on top. It reruns on typing, on refresh, when the box loses focus
 * while empty, on the clear button and when the fragment is hidden with an empty box. A tap opens
 * a screen, and a long press offers to reset a customer's access time.
 */
package com.renlalio.cloudlibrary.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.BaseListAdapter;
import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.cloudlibrary.businessutil.BusinessHelper;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

public class RecentCustomerFragment extends CallbackFragment {

	protected ImageView clearButton;
	
	private EditText searchInput;
	
	private ListView listView;
	
	private List<Customer> customerList;
	
	private List<Customer> archivedCustomers;
	
	/**
	 * This is the adapter's backing list. It is cleared and refilled in place, never replaced, so
	 * the adapter always sees the current rows.
	 */
	private List<Customer> shownCustomers;
	
	private CustomerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shownCustomers = new ArrayList<Customer>();
		customerList = CustomerCache.getRecentTempCustomers();
		archivedCustomers = CustomerCache.getRecentCustomers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewContainer = inflater.inflate(R.layout.fragment_measure, container, false);
		listView = (ListView) viewContainer.findViewById(R.id.listview_recent_customer);
		searchInput = (EditText) viewContainer.findViewById(R.id.edit_search);
		clearButton = (ImageView) viewContainer.findViewById(R.id.imgv_delete);
		return viewContainer;
	}

	@Override
	protected void initData() {
		adapter = new CustomerAdapter(getActivity(), shownCustomers);
		listView.setAdapter(adapter);
		// When the box view is missing, the first fill uses the empty query, which matches every
		// customer.
		if (searchInput == null) {
			filterCustomers("");
		} else {
			filterCustomers(searchInput.getText());
		}
	}

	/**
	 * The fixed rows are bare Customer objects holding only a name. Elsewhere they are recognised
	 * by that name together with an empty id.
	 */
	private void addSpecialEntries() {
		// getString needs the fragment attached to its activity, so no fixed rows are added while
		// it is detached.
		if (!this.isAdded()) {
			return;
		}
		Customer team = new Customer();
		team.setCname(getString(R.string.common_cloudapp_team));
		Customer messageCenter = new Customer();
		messageCenter.setCname(getString(R.string.common_message_center));
		if (AppConfig.isMessageCenterEnabled(getActivity())) {
			shownCustomers.add(0, messageCenter);
		}
		// Both rows are inserted at index 0 after sorting, giving team, then message center when
		// enabled, then the customers.
		shownCustomers.add(0, team);
	}
	
	@Override
	public void onRefresh() {
		// shownCustomers is created in onCreate, so a refresh arriving before then does nothing.
		if (shownCustomers == null) {
			return;
		}
		if (searchInput == null) {
			filterCustomers("");
		} else {
			filterCustomers(searchInput.getText());
		}
	}

	@Override
	protected void initViews() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Customer customer = (Customer) listView.getItemAtPosition(position);
				// Matching on name plus empty id means a real customer with the same name still
				// opens its rooms.
				if (getString(R.string.common_cloudapp_team).equals(customer.getCname())
						&& customer.isCidEmpty()) {
					startActivityByClassName("com.renlalio.cloudlibrary.activity.TeamProductActivity");
				} else if (getString(R.string.common_message_center).equals(customer.getCname())
						&& customer.isCidEmpty()) {
					startActivityByClassName("com.renlalio.cloudlibrary.activity.PushMessageListActivity");
				} else {
					Intent intent = new Intent();
					intent.putExtra("customer", customer);
					startActivityForResultByClassName("com.renlalio.cloudlibrary.activity.RoomListActivity", intent, 0);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Customer customer = (Customer) listView.getItemAtPosition(position);
				// Fixed rows return false, so the long press is not consumed for them. A real
				// customer gets the delete dialog, and the press counts as handled.
				if (getString(R.string.common_cloudapp_team).equals(customer.getCname())
						&& customer.isCidEmpty()) {
					return false;
				} else if (getString(R.string.common_message_center).equals(customer.getCname())
						&& customer.isCidEmpty()) {
					return false;
				}
				confirmDelete(customer);
				return true;
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {
			// This holds the text from before each edit, so afterTextChanged can tell an edit that
			// ended empty from one that started empty.
			private String previousText;

			@Override
			public void afterTextChanged(Editable s) {
				// Going from empty to empty, as with setText("") on an empty box, leaves the list
				// alone.
				if (TextUtils.isEmpty(previousText) && TextUtils.isEmpty(s)) {
					return;
				}
				// A freshly emptied box clears the list instead of showing everything. The full
				// list returns on losing focus, on the clear button or when the fragment is
				// hidden.
				if (TextUtils.isEmpty(s)) {
					clearList();
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previousText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only non-empty text filters here, because emptying is handled in
				// afterTextChanged.
				if (!TextUtils.isEmpty(s)) {
					filterCustomers(s);
				}
			}
		});
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (TextUtils.isEmpty(searchInput.getText())) {
						filterCustomers("");
					}
				}
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (getActivity().getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				}
				searchInput.setText("");
				searchInput.clearFocus();
				// A box that had already lost focus (the tap on this button drops it) gets no focus
				// change, so the full list is reloaded here too.
				filterCustomers("");
			}
		});
		searchInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping an empty box empties the list, just as typing back to empty does.
				if (TextUtils.isEmpty(searchInput.getText())) {
					adapter.clear();
				}
				if (v instanceof EditText) {
					EditText et = (EditText) v;
					String text = et.getText().toString();
					int position = et.getSelectionStart();
					// This runs only with the cursor at the end of non-empty text, and the tag
					// alternates. The first such tap (tag null or false) selects all and stores
					// true. The next stores false and keeps the cursor, and the one after selects
					// all again.
					if (!TextUtils.isEmpty(text) && position == text.length()) {
						boolean selectAllText = true;
						if (v.getTag() != null) {
							selectAllText = !(Boolean) v.getTag();
						}
						if (selectAllText) {
							et.setText(text);
							et.selectAll();
							v.setTag(true);
						} else {
							v.setTag(false);
						}
					}
				}
			}
		});
	}

	private void confirmDelete(Customer customer) {
		String[] items = {getString(R.string.xml_delete)};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// The customer record is kept. Only its last access time is set to 0 and
					// saved, after which the host is told through the listener set in onAttach.
					customer.setLastAccessTime(0);
					CustomerDao.updateCustomer(customer);
					listener.onCustomerChanged();
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void filterCustomers(final CharSequence s) {
		shownCustomers.clear();
		for (Customer customer : customerList) {
			// An empty query is contained in every string, so it matches every customer. Otherwise
			// the match is a case-sensitive substring test on name or id.
			if (customer.getCname().contains(s.toString()) || customer.getCid().contains(s.toString())) {
				shownCustomers.add(customer);
			}
		}
		for (Customer customer : archivedCustomers) {
			if (customer.getCname().contains(s.toString()) || customer.getCid().contains(s.toString())) {
				shownCustomers.add(customer);
			}
		}
		// Sorting happens before the fixed rows are added, so they stay on top instead of being
		// sorted with the customers.
		sortByLastAccess();
		if (TextUtils.isEmpty(s)) {
			addSpecialEntries();
		}
		adapter.notifyDataSetChanged();
	}

	private void clearList() {
		adapter.clear();
		adapter.notifyDataSetChanged();
	}

	private void sortByLastAccess() {
		Collections.sort(shownCustomers, new Comparator() {
			public int compare(Object lhs, Object rhs) {
				return compareByAccessTime((Customer) lhs, (Customer) rhs);
			}

			public int compareByAccessTime(Customer customer1, Customer customer2) {
				// Newest comes first. With times 200 and 100 the difference is positive, so -1
				// puts the 200 customer ahead. Equal times return 0, and the stable
				// Collections.sort keeps their order.
				if (customer1.getLastAccessTime() - customer2.getLastAccessTime() > 0) {
					return -1;
				} else if (customer1.getLastAccessTime() - customer2.getLastAccessTime() < 0) {
					return 1;
				} else {
					return 0;
				}
			}
		});
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// Being hidden with an empty box refills the full list, so a list emptied by clearing the
		// text is whole again when next shown.
		if (!visible
				&& (searchInput != null && TextUtils.isEmpty(searchInput.getText()))) {
			filterCustomers("");
		}
	}

	/**
	 * 用于处理空白处点击事件，清除当前EditText的焦点，用于隐藏键盘。
	 */
	@Override
	public void handleTouch(MotionEvent event) {
		if (searchInput == null) {
			return;
		}
		int[] location = { (int) event.getRawX(), (int) event.getRawY() };
		if (BusinessHelper.isPointInView(new Point(location[0], location[1]), searchInput)) {
			searchInput.requestFocus();
		} else {
			// A touch outside the box hides the keyboard and drops focus. It also resets the tag,
			// so the next tap at the end of the text selects all again.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (getActivity().getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}
			searchInput.clearFocus();
			searchInput.setTag(null);
		}
	}

	/**
	 * Draws rows and recycles their views through ViewHolder tags. Every part of a reused row is
	 * reset for its new item, because the room container, time and temp views keep the previous
	 * item's state.
	 */
	private class CustomerAdapter extends BaseListAdapter<Customer> {

		public CustomerAdapter(Context context, List<Customer> dataList) {
			super(context, dataList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Customer item = getItem(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_measure_listitem, parent, false);
				holder = new ViewHolder();
				holder.avatarView = (ImageView) convertView.findViewById(R.id.imgv_headphoto);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_customerName);
				holder.tempView = (TextView) convertView.findViewById(R.id.tv_temp);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_recently_accesstime);
				holder.roomContainer = (LinearLayout) convertView.findViewById(R.id.ll_roomdetail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameView.setText(item.getCname());
			if (getString(R.string.common_cloudapp_team).equals(item.getCname())
					&& item.isCidEmpty()) {
				holder.avatarView.setImageResource(R.drawable.cloudapp_team);
				TextView errorView = new TextView(getActivity());
				errorView.setText(getString(R.string.common_cloudapp_team_tip));
				errorView.setTextSize(12);
				// This clears icons left over from a recycled row before the tip text is added.
				holder.roomContainer.removeAllViews();
				holder.roomContainer.addView(errorView);
				holder.timeView.setVisibility(View.GONE);
			} else if (getString(R.string.common_message_center).equals(item.getCname())
					&& item.isCidEmpty()) {
				holder.avatarView.setImageResource(R.drawable.message_78);
				TextView errorView = new TextView(getActivity());
				errorView.setText(getString(R.string.common_message_center_tip));
				errorView.setTextSize(12);
				holder.roomContainer.removeAllViews();
				holder.roomContainer.addView(errorView);
				holder.timeView.setVisibility(View.GONE);
			} else {
				if (item.isWomen()) {
					holder.avatarView.setImageResource(R.drawable.woman_78);
				} else {
					holder.avatarView.setImageResource(R.drawable.man_78);
				}
				holder.roomContainer.removeAllViews();
				RoomListStore roomListStore = new RoomListStore(item.getCid(), item.isTemp());
				List<RoomBean> roomList = roomListStore.listRooms();
				int index = 0;
				if (roomList.size() > 0) {
					// Indexes 0 to 9 get icons, and at index 10 a "..." marker is added and the
					// loop stops. So 12 rooms show ten icons plus the marker.
					for (; index < roomList.size(); index++) {
						if (index > 9) {
							TextView moreView = new TextView(getActivity());
							moreView.setText("...");
							moreView.setTextSize(16);
							holder.roomContainer.addView(moreView);
							break;
						}
						int roomDetailIcon = RoomListStore.getRoomDetailIcon(roomList.get(index)
								.getRoom_type());
						ImageView roomIcon = new ImageView(getActivity());
						roomIcon.setPadding(0, 5, 10, 5);
						roomIcon.setImageResource(roomDetailIcon);
						holder.roomContainer.addView(roomIcon);
					}
				} else {
					TextView errorView = new TextView(getActivity());
					errorView.setText(getString(R.string.common_no_room));
					errorView.setTextSize(12);
					holder.roomContainer.addView(errorView);
				}
				holder.timeView.setVisibility(View.VISIBLE);
				long accessTime = item.getLastAccessTime();
				Calendar lastCal = new GregorianCalendar();
				lastCal.setTimeInMillis(accessTime);
				Calendar curCal = Calendar.getInstance();
				// Within the same year and week of year, the label shows the time for today, the
				// yesterday text for one day back, or a weekday name otherwise. Anything older
				// shows year/month/day.
				if (lastCal.get(Calendar.YEAR) == curCal.get(Calendar.YEAR)
						&& lastCal.get(Calendar.WEEK_OF_YEAR) == curCal.get(Calendar.WEEK_OF_YEAR)) {
					int day = curCal.get(Calendar.DAY_OF_YEAR)
							- lastCal.get(Calendar.DAY_OF_YEAR);
					switch (day) {
					case 0:
						// Only the minutes are padded, so 9 hours 5 minutes shows as 9:05.
						String minutes = lastCal.get(Calendar.MINUTE) + "";
						if (minutes.length() == 1) {
							minutes = "0" + minutes;
						}
						holder.timeView.setText(lastCal.get(Calendar.HOUR_OF_DAY) + ":" + minutes);
						break;
					case 1:
						holder.timeView.setText(context.getString(R.string.common_yesterday));
						break;
					default:
						String[] week = context.getResources().getStringArray(R.array.day);
						// DAY_OF_WEEK runs from 1 to 7, so subtracting one gives an index starting
						// at 0.
						holder.timeView.setText(week[lastCal.get(Calendar.DAY_OF_WEEK) - 1]);
						break;
					}
				} else {
					// Calendar months start at 0, so one is added for display.
					holder.timeView.setText(lastCal.get(Calendar.YEAR) + "/"
							+ (lastCal.get(Calendar.MONTH) + 1) + "/"
							+ lastCal.get(Calendar.DAY_OF_MONTH));
				}
			}
			// This is set for every row, fixed rows included, because a recycled view may carry
			// the other state.
			if (item.isTemp()) {
				holder.tempView.setVisibility(View.VISIBLE);
			} else {
				holder.tempView.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView avatarView;
			TextView nameView;
			TextView timeView;
			TextView tempView;
			LinearLayout roomContainer;
		}
	}
}
