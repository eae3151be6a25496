/*
 * Abstract customer list screen with a tab header, a search box and a list, all inflated from one
 * layout in onCreateView. initData loads four customer groups from CustomerCache and binds
 * displayedCustomers to a CustomerAdapter, and subclasses fill the list for a tab in
 * onTabSelected. Typing a non-empty query searches every group by name or id and reorders the hits
 * with refreshCustomers. Emptying the box blanks the list, and the tab's list returns when the box
 * loses focus, the clear button is tapped or the fragment is hidden. handleTouch drops the box's
 * focus and keyboard when a touch lands outside it.
 */
package com.renlalio.cloudlibrary.fragment;

import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.BaseListAdapter;
import com.renlalio.cloudlibrary.businessutil.BusinessHelper;
import com.renlalio.cloudlibrary.customview.ECSegmentedControl;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户列表的Fragment
 */
public abstract class CustomerListFragment extends CallbackFragment {

  protected ECSegmentedControl segmentedControl;
  protected RelativeLayout searchLayout;
  protected EditText searchEdit;
  protected ImageView clearButton;
  protected ListView listView;

  protected ArrayAdapter adapter;
  protected List<Customer> displayedCustomers; // 适配器中显示的

  protected CharSequence[] tabTitles;
  /**
   * Tab passed to onTabSelected by initData and by every restore path; the retained instance keeps
   * it across recreation.
   */
  protected int selectedIndex = 0;

  protected List<Customer> firstGroup;
  protected List<Customer> secondGroup;
  protected List<Customer> thirdGroup;
  protected List<Customer> fourthGroup;
  protected List[] customerGroups; // 上面四个组成的数组，用于按关键字查询时

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_base_customer_list, container, false);
    segmentedControl = (ECSegmentedControl) view.findViewById(R.id.contacts_header);
    searchLayout = (RelativeLayout) view.findViewById(R.id.rl_edit_search);
    searchEdit = (EditText) searchLayout.findViewById(R.id.edit_search);
    clearButton = (ImageView) searchLayout.findViewById(R.id.imgv_delete);
    listView = (ListView) view.findViewById(R.id.listview_contacts);
    return view;
  }

  @Override
  protected void initData() {
    displayedCustomers = new ArrayList<>();
    // The four group lists are fetched once per initData, and every later search reads these same
    // references.
    firstGroup = CustomerCache.getTempCustomers();
    secondGroup = CustomerCache.getPendingCustomers();
    thirdGroup = CustomerCache.getProcessedCustomers();
    fourthGroup = CustomerCache.getOtherCustomers();
    customerGroups = new List[] {firstGroup, secondGroup, thirdGroup, fourthGroup};
    adapter = new CustomerAdapter(getActivity(), displayedCustomers);
    listView.setAdapter(adapter);
    segmentedControl.setSelectedIndex(selectedIndex);
    // Fills the list for the starting tab, because setting the header's index alone is not relied
    // on to populate it.
    onTabSelected(selectedIndex);
  }

  @Override
  protected void initViews() {
    segmentedControl.setECSegmentedControlListener(new ECSegmentedControl.OnSelectIndexListener() {
      @Override
      public void onSelectIndex(int position) {
        // The query is cleared before the new tab is loaded: if the box held text, its watcher
        // clears the adapter now instead of wiping the list that onTabSelected is about to fill.
        searchEdit.setText("");
        onTabSelected(position);
      }
    });

    searchEdit.addTextChangedListener(new TextWatcher() {

      private String oldCharSequence;

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // The text from before the edit is kept, so afterTextChanged can tell an empty-to-empty
        // change from a real deletion.
        oldCharSequence = s.toString();
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!TextUtils.isEmpty(s)) {
          // Each non-empty edit re-runs the whole search, so typing "ab" filters once for "a" and
          // again for "ab".
          filterCustomers(s);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
        // For example, setText("") on a box that is already empty, as on a tab switch, returns
        // here, so the tab's list is not erased.
        if (TextUtils.isEmpty(oldCharSequence) && TextUtils.isEmpty(s)) {
          return;
        }
        if (TextUtils.isEmpty(s)) {
          // The full tab list comes back later through onTabSelected, when the field loses focus,
          // the clear button is tapped or the fragment is hidden.
          clearCustomers();
          clearButton.setVisibility(View.GONE);
        } else {
          clearButton.setVisibility(View.VISIBLE);
        }
      }
    });
    searchEdit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping an empty box blanks the list so that it shows only search results once typing
        // starts.
        if (TextUtils.isEmpty(searchEdit.getText())) { //searchEdit点击时清除adapter
          adapter.clear();
        }

        // 若输入框内容不为空且光标在最后，则按一下全选，再点一下取消全选
        if (v instanceof EditText) {
          EditText searchEdit = (EditText) v;
          String content = searchEdit.getText().toString();
          int pos = searchEdit.getSelectionStart();
          if (!TextUtils.isEmpty(content) && pos == content.length()) {
            boolean notSelected = true;
            if(v.getTag() != null){
              // The tag records whether the last tap selected all the text: a null or false tag
              // makes this tap select all, and a true tag makes it only reset the flag, so the
              // next tap behaves like an ordinary cursor tap.
              notSelected = !(Boolean)v.getTag();
            }
            if(notSelected) {
              searchEdit.setText(content);
              searchEdit.selectAll();
              v.setTag(true);
            }
            else {
              v.setTag(false);
            }
          }
        }
      }
    });
    searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          if (TextUtils.isEmpty(searchEdit.getText())) {
            // Losing focus with an empty query restores the tab's list, which the empty-box tap or
            // a deletion had cleared.
            onTabSelected(selectedIndex);
          }
        }
      }
    });
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        //得到InputMethodManager的实例
        if (getActivity().getCurrentFocus() != null) {
          // The keyboard is closed using the window token of whichever view currently has focus;
          // with no focused view this step is skipped.
          inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        //隐藏软键盘
        searchEdit.setText("");
        searchEdit.clearFocus();
        // A field that had already lost focus (the tap on this button drops it) gets no focus
        // change, so the tab's list is restored here too.
        onTabSelected(selectedIndex);
      }
    });
  }

  protected abstract void onTabSelected(int position);

  /**
   * Reorders displayedCustomers into read customers followed by unread ones, each part sorted by
   * cid; for example [unread A, read C, read B] becomes the read pair sorted by cid, then A.
   */
  protected void refreshCustomers() {
    List<Customer> readCustomers = new ArrayList<>();
    List<Customer> unreadCustomers = new ArrayList<>();
    CustomerDao.partitionByRead(displayedCustomers, readCustomers, unreadCustomers);

    CustomerDao.sortCustomersByCid(readCustomers);
    CustomerDao.sortCustomersByCid(unreadCustomers);

    // The list is refilled in place rather than replaced, because it is the same List object
    // handed to the adapter in initData.
    displayedCustomers.clear();
    displayedCustomers.addAll(readCustomers);
    displayedCustomers.addAll(unreadCustomers);
  }

  protected void filterCustomers(CharSequence s) {
    // The search runs across all four groups, not only the current tab, and matching is
    // case-sensitive substring matching on both name and cid.
    adapter.clear();

    for (List customerGroup : customerGroups) {
      // Groups that are missing from the cache are skipped; a customer held in two groups is added
      // once for each group.
      if (customerGroup != null) {
        for (Object o : customerGroup) {
          Customer bean = (Customer) o;
          if (bean.getCname().contains(s.toString()) ||
              bean.getCid().contains(s.toString())) {
            adapter.add(bean);
          }
        }
      }
    }
    // refreshCustomers reorders displayedCustomers, the list given to the adapter, before the
    // adapter is told to redraw.
    refreshCustomers();
    adapter.notifyDataSetChanged();
  }

  private void clearCustomers() {
    adapter.clear();
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onVisibilityChanged(boolean visible) {
    if (!visible) {
      // 搜索框可能尚未创建
      if (searchEdit != null && TextUtils.isEmpty(searchEdit.getText())) {
        // Hiding the fragment with no query resets it to the tab's list, so it does not come back
        // blank or half-searched.
        onTabSelected(selectedIndex);
      }
    }
  }

  // 点击搜索框以外的区域时，隐藏软键盘并让搜索框失去焦点
  @Override
  public void handleTouch(MotionEvent motionEvent) {
    if (searchEdit == null) {
      return;
    }
    // Raw coordinates are screen positions, so the hit test works wherever this touch was first
    // received.
    int x = (int) motionEvent.getRawX();
    int y = (int) motionEvent.getRawY();
    Point point = new Point(x, y);
    if (BusinessHelper.isPointInView(point, searchEdit)) {//点击位置在输入框内点击
      searchEdit.requestFocus();
    } else {
      //1.隐藏软键盘
      if (getActivity().getCurrentFocus() != null) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        //得到InputMethodManager的实例

        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
      }

      //2.编辑框失去焦点，并不清空原有的文字内容
      searchEdit.clearFocus();
      // Clearing the tag makes the next tap on a non-empty box select all its text again.
      searchEdit.setTag(null);
    }
  }

  /**
   * 提取出来的父类的Customer绑定的Adapter
   */
  protected class CustomerAdapter extends BaseListAdapter<Customer> {

    public CustomerAdapter(Context context, List<Customer> objects) {
      super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Customer customerBean = getItem(position);

      ViewHolder viewHolder;
      // Row views are recycled: a new row is inflated once and its child views are cached in a
      // ViewHolder kept in the row's tag, so reused rows skip the findViewById lookups.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.contacts_group_item, parent, false);
        viewHolder = new ViewHolder();
        viewHolder.photo = (ImageView) convertView.findViewById(R.id.imgv_leftphoto);
        viewHolder.statusText = (TextView) convertView.findViewById(R.id.tv_status);
        viewHolder.newFlag = (ImageView) convertView.findViewById(R.id.imgv_newflag);
        viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_text_top);
        viewHolder.addressText = (TextView) convertView.findViewById(R.id.tv_text_bottom);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }
      if (customerBean.isWomen()) {
        viewHolder.photo.setImageResource(R.drawable.woman_78);
      } else {
        viewHolder.photo.setImageResource(R.drawable.man_78);
      }
      // A status that is exactly the empty string is shown as the common_temp text; any other
      // value is shown as it is.
      viewHolder.statusText.setText("".equals(customerBean.getCstatus()) ? context.getString(R.string.common_temp) : customerBean.getCstatus());
      if (!customerBean.read) { // 用read属性:true 已读 false 未读
        viewHolder.newFlag.setVisibility(View.VISIBLE);
      } else {
        viewHolder.newFlag.setVisibility(View.GONE);
      }
      String customerName = customerBean.getCname();
      viewHolder.nameText.setText(customerName);
      // 默认显示客户的楼盘
      if (TextUtils.isEmpty(customerBean.getLoupan()) ||
          "其他".equals(customerBean.getLoupan())) { // 若没有就显示客户的地址
        viewHolder.addressText.setText(customerBean.getCaddr());
      } else {
        viewHolder.addressText.setText(customerBean.getLoupan());
      }
      return convertView;
    }

    class ViewHolder { // 用ViewHolder优化滑动加载时候ListView的展示
      ImageView photo;
      TextView statusText;
      ImageView newFlag;
      TextView nameText;
      TextView addressText;
    }
  }
}
