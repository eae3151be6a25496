/*
 * Shows the contact list as four tabbed customer groups read from CustomerCache, with search,
 * pull-to-refresh, row taps that open a customer's details, a bar for creating a temporary
 * customer and a dialog that adds a synced customer. initData fills the four group lists and the
 * displayedCustomers list the adapter is built on. onTabSelected copies one group into that list,
 * and onRefresh either reruns the current search filter or reloads the tab. The temporary-customer
 * and sync bars appear only on the first tab and are hidden while a search is active. The sync
 * dialog's steps are driven by the syncState field.
 */
package com.renlalio.cloudlibrary.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.activity.HomepageActivity;
import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.cloudlibrary.businessutil.LoginSessionUtil;
import com.renlalio.cloudlibrary.customview.ListViewEx;
import com.renlalio.cloudlibrary.customview.PullToRefreshLayout;
import com.renlalio.cloudlibrary.customview.WatingDialog;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人Fragment
 */
public class ContactsFragment extends CustomerListFragment {
    /**
     * 客户信息的请求ID
     */
    private final int customerInfoRequestCode = 1;
    /**
     * 创建临时客户的请求ID
     */
    private final int tempCustomerRequestCode = 2;
    /**
     * 创建临时客户的Layout
     */
    protected FrameLayout newTempCustomerLayout;
    /**
     * 下拉刷新组件Layout
     */
    private PullToRefreshLayout refreshLayout;
    /**
     * 同步客户Layout
     */
    private FrameLayout syncCustomerLayout;
    /**
     * 客户同步状态
     */
    private SyncState syncState;

    /**
     * Only inflates the layout and stores its views in fields; initData and initViews read those
     * fields, so they must run after this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's view is added to the container by the
        // fragment manager, not by the inflater.
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        segmentedControl = view.findViewById(R.id.contacts_header);
        searchLayout = view.findViewById(R.id.rl_edit_search);
        searchEdit = searchLayout.findViewById(R.id.edit_search);
        clearButton = searchLayout.findViewById(R.id.imgv_delete);
        newTempCustomerLayout = view.findViewById(R.id.fl_new_temp_customer);
        refreshLayout = view.findViewById(R.id.refresh_view);
        listView = view.findViewById(R.id.listview_contacts);
        syncCustomerLayout = view.findViewById(R.id.fl_sync_customer);
        return view;
    }

    @Override
    protected void initData() {
        // onTabSelected clears and refills this list and then notifies the adapter built on it.
        displayedCustomers = new ArrayList<>();
        // Groups are stored in tab order: index 0 is temp customers, 1 pending, 2 processed and 3
        // other, and onTabSelected maps indexes the same way.
        firstGroup = CustomerCache.getTempCustomers();
        secondGroup = CustomerCache.getPendingCustomers();
        thirdGroup = CustomerCache.getProcessedCustomers();
        fourthGroup = CustomerCache.getOtherCustomers();
        // Raw array holding the same four list objects, in the same tab order.
        customerGroups = new List[]{firstGroup, secondGroup, thirdGroup, fourthGroup};
        adapter = new CustomerAdapter(getActivity(), displayedCustomers);
        listView.setAdapter(adapter);
        segmentedControl.setSelectedIndex(selectedIndex);
        ((ListViewEx) listView).setPullToRefreshLayout(refreshLayout);
        // Fills the list and sets the two bars for the tab restored into selectedIndex.
        onTabSelected(selectedIndex);
        syncState = SyncState.INPUT;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Listener of PullToRefreshLayout
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With the privilege the spinner is closed at once and nothing is reloaded;
                // otherwise the host, which must be a HomepageActivity or the cast fails, is asked
                // to refresh.
                if (LoginSessionUtil.hasPrivilege()) {
                    refreshLayout.finishRefresh(0);
                }else {
                    ((HomepageActivity) getActivity()).requestRefresh(true);
                }
            }
        });
        // Listener of ListView
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
                Intent i = new Intent();
                // Only the customer's id travels to the details screen, under the "customerId"
                // key, and the result comes back with customerInfoRequestCode.
                Customer customer = (Customer) listView.getItemAtPosition(position);
                i.putExtra("customerId", customer.getCid());
                startActivityForResultByClassName("com.renlalio.cloudlibrary.activity.CustomerInfoActivity", i, customerInfoRequestCode);
            }
        });
        // Listener of EditText
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the search field hides both bars so they do not sit above search
                // results; with no text yet, the adapter is also cleared.
                newTempCustomerLayout.setVisibility(View.GONE);
                updateSyncVisibility(false);
                if (TextUtils.isEmpty(searchEdit.getText())) {
                    adapter.clear();
                }
                if (view instanceof EditText) {
                    EditText edit = (EditText) view;
                    String content = edit.getText().toString();
                    int position = edit.getSelectionStart();
                    if (!TextUtils.isEmpty(content) && position == content.length()) {
                        // 每点击两次全选一次文本
                        boolean isShow = view.getTag() != null ? !(boolean) view.getTag() : true;
                        if (isShow) {
                            edit.setText(content);
                            edit.selectAll();
                            view.setTag(true);
                        } else {
                            view.setTag(false);
                        }
                    }
                }
            }
        });
        // Listener of clearButton
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden through the focused view's window token, so the call is
                // skipped when no view has focus.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                searchEdit.setText("");
                searchEdit.clearFocus();
                // A field that had already lost focus (the tap on this button drops it) gets no
                // focus change, so the tab's list is restored here too.
                onTabSelected(selectedIndex);
            }
        });
        // Listener of newTempCustomerLayout
        newTempCustomerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (YfApplication.modeFlag) {
                    // The new temporary customer screen reports back with tempCustomerRequestCode.
                    startActivityForResultByClassName("com.renlalio.cloudlibrary.activity.TempCustomerActivity", tempCustomerRequestCode);
                } else {
                    startActivityForResultByClassName("com.renlalio.cloudlibrary.activity.TempCustomerActivity", tempCustomerRequestCode);
                }
            }
        });
        // Listener of syncCustomerLayout
        syncCustomerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSyncCustomerDialog();
            }
        });
    }

    /**
     * Builds the sync dialog with three panels, input, search result and failure, and switches
     * them from the cancel and confirm handlers according to syncState, which is reset to INPUT
     * each time the dialog opens.
     */
    private void showSyncCustomerDialog() {
        // 初始状态为输入状态
        syncState = SyncState.INPUT;
        final View contentView = getLayoutInflater().inflate(R.layout.alert_sync_customer, null);
        final TextView title = contentView.findViewById(R.id.sync_customer_title);//标题
        final TextView close = contentView.findViewById(R.id.sync_customer_btn_close);//关闭按钮
        final LinearLayout input = contentView.findViewById(R.id.ll_sync_customer_input);//输入区域
        final EditText order = contentView.findViewById(R.id.sync_customer_et_order);//订单号
        final EditText phone = contentView.findViewById(R.id.sync_customer_et_phone);//手机号
        final LinearLayout search = contentView.findViewById(R.id.ll_sync_customer_search);//搜索结果
        final TextView name = contentView.findViewById(R.id.sync_customer_tv_name);//姓名
        final TextView address = contentView.findViewById(R.id.sync_customer_tv_address);//地址
        final TextView orderid = contentView.findViewById(R.id.sync_customer_tv_orderid);//订单编号
        final TextView fail = contentView.findViewById(R.id.sync_customer_title_fail);//同步失败提示
        final Button cancel = contentView.findViewById(R.id.sync_customer_btn_cancel);//取消按钮
        final Button confirm = contentView.findViewById(R.id.sync_customer_btn_sure);//确定按钮
        // Not cancelable, so back presses and outside taps leave it open; it closes only through
        // the close button, cancel outside SUCCESS, or confirm in SUCCESS.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setView(contentView).create();
        order.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Both watchers run the same check, so confirm follows whichever field changes
                // last; for example order "A" with an empty phone leaves it disabled.
                if (phone.getText().length() > 0 && order.getText().length() > 0) {
                    confirm.setEnabled(true);
                } else {
                    confirm.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (phone.getText().length() > 0 && order.getText().length() > 0) {
                    confirm.setEnabled(true);
                } else {
                    confirm.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The close button is made visible once the result panel appears and hidden again whenever
        // the input panel is restored.
        close.setOnClickListener(view -> {
            alertDialog.dismiss();
        });
        confirm.setOnClickListener(view -> {
            // In INPUT a waiting dialog is shown, and after 2000 ms the result panel replaces the
            // input panel, the buttons become return and sync, and the state moves to SUCCESS; the
            // typed order and phone are not read here.
            if (syncState == SyncState.INPUT) {
                // 输入状态：点击“确定”按钮
                final WatingDialog watingDialog = new WatingDialog(getActivity());
                watingDialog.show();
                // A Handler created in a click listener is bound to the main thread's looper, so
                // the delayed runnable may update the dialog's views.
                Handler handler = new Handler();
                // 两秒后显示查找结果
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        watingDialog.dismiss();
                        close.setVisibility(View.VISIBLE);
                        title.setText(R.string.xml_sync_customer_find);
                        input.setVisibility(View.GONE);
                        search.setVisibility(View.VISIBLE);
                        cancel.setText(R.string.xml_sync_customer_return);
                        confirm.setText(R.string.xml_sync_customer_sync);
                        syncState = SyncState.SUCCESS;
                    }
                }, 2000);
            } else if (syncState == SyncState.SUCCESS) {
                // 成功状态：点击“同步”按钮
                alertDialog.dismiss();
                // Called after dismissing, so the customer is added while the list beneath the
                // dialog is visible again.
                addSyncedCustomer();
            } else {
                // 失败状态：恢复输入状态
                order.setText("");
                phone.setText("");
                close.setVisibility(View.GONE);
                title.setText(R.string.xml_sync_customer_title);
                title.setVisibility(View.VISIBLE);
                fail.setVisibility(View.GONE);
                input.setVisibility(View.VISIBLE);
                search.setVisibility(View.GONE);
                cancel.setText(R.string.xml_sync_customer_cancel);
                confirm.setText(R.string.xml_sync_customer_confirm);
                syncState = SyncState.INPUT;
            }
        });
        cancel.setOnClickListener(view -> {
            if (syncState == SyncState.INPUT) {
                // 输入状态：点击“取消”按钮
                alertDialog.dismiss();
            } else if (syncState == SyncState.SUCCESS) {
                // 成功状态：点击“返回”按钮
                close.setVisibility(View.GONE);
                // Unlike the FAIL reset on confirm, this return keeps the typed order and phone,
                // so confirm stays enabled.
                title.setText(R.string.xml_sync_customer_title);
                title.setVisibility(View.VISIBLE);
                fail.setVisibility(View.GONE);
                input.setVisibility(View.VISIBLE);
                search.setVisibility(View.GONE);
                cancel.setText(R.string.xml_sync_customer_cancel);
                confirm.setText(R.string.xml_sync_customer_confirm);
                syncState = SyncState.INPUT;
            } else {
                // 失败状态：点击“取消”按钮，现在并没有这种情况
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
        // The width is set after show(), once the dialog's window exists.
        AppUtils.setDialogWidth(alertDialog, 320);
    }

    /**
     * 更新同步客户栏的可见性
     *
     * @param start true时检查设置，false时隐藏同步客户栏
     */
    private void updateSyncVisibility(boolean start) {
        // true defers to the measure-tip setting; false always hides the bar.
        if (start) {
            syncCustomerLayout.setVisibility(AppConfig.isMeasureTipEnabled(getActivity()) ? View.VISIBLE : View.GONE);
        } else {
            syncCustomerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 添加同步的客户
     */
    private void addSyncedCustomer() {
        // Builds the synced customer with the current compact date-time as constructor argument
        // and fixed name, sex, phone and estate values.
        Customer customer = new Customer(DateUtils.currentCompactDateTime());
        customer.setCname("CRM同步客户");
        customer.setCsex(getString(R.string.common_man));
        customer.setCtel("13000000000");
        customer.setLoupan("广州天河珠江新城");
        customer.setLctime0(DateUtils.currentDateTime());
        customer.setSaveCon(false);
        // Marked temporary, with its status set to the temp label and its contents not yet saved.
        customer.setTemp(true);
        customer.setCstatus(getString(R.string.common_temp));
        CustomerDao.getCustomerXml(customer, true);
        CustomerCache.addCustomerAsync(customer);
        YfApplication.showToast(R.string.xml_sync_customer_success);
        // The Handler is created on the main thread, so the callback runs there; on MSG_RELOADED
        // the list is rebuilt through onRefresh, and returning false lets the Handler's own
        // handleMessage run as well.
        CustomerCache.reloadAllAsync(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == CustomerCache.MSG_RELOADED) {
                    // 刷新布局
                    ContactsFragment.this.onRefresh();
                }
                return false;
            }
        }));
    }

    @Override
    protected void onTabSelected(int index) {
        // Index 0 and any index outside 0 to 3 show the temp group with both bars; for example
        // index 5 falls to default and shows firstGroup. Indexes 1 to 3 hide both bars.
        selectedIndex = index;
        displayedCustomers.clear();
        switch (selectedIndex) {
            case 0:
                newTempCustomerLayout.setVisibility(View.VISIBLE);
                updateSyncVisibility(true);
                displayedCustomers.addAll(firstGroup);
                break;
            case 1:
                newTempCustomerLayout.setVisibility(View.GONE);
                updateSyncVisibility(false);
                displayedCustomers.addAll(secondGroup);
                break;
            case 2:
                newTempCustomerLayout.setVisibility(View.GONE);
                updateSyncVisibility(false);
                displayedCustomers.addAll(thirdGroup);
                break;
            case 3:
                newTempCustomerLayout.setVisibility(View.GONE);
                updateSyncVisibility(false);
                displayedCustomers.addAll(fourthGroup);
                break;
            default:
                newTempCustomerLayout.setVisibility(View.VISIBLE);
                updateSyncVisibility(true);
                displayedCustomers.addAll(firstGroup);
                break;
        }
        refreshCustomers();
        // Called after the list is refilled so the view draws the new contents.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // displayedCustomers is null until initData runs, so an earlier call does nothing.
        if (displayedCustomers == null) {
            return;
        }
        // The spinner is finished first in both branches, so a pull never stays open.
        refreshLayout.finishRefresh(0);
        if (searchEdit != null && !TextUtils.isEmpty(searchEdit.getText())) {
            // A non-empty search is reapplied rather than reloading the tab, so search results and
            // the hidden bars survive a refresh.
            filterCustomers(searchEdit.getText());
        } else {
            onTabSelected(selectedIndex);
        }
    }

    @Override
    protected void filterCustomers(CharSequence charSequence) {
        // Hides both bars before the base filter runs, so they stay hidden while results are
        // shown; onTabSelected shows them again for the first tab.
        newTempCustomerLayout.setVisibility(View.GONE);
        updateSyncVisibility(false);
        super.filterCustomers(charSequence);
    }

    /**
     * SyncConfirmClickListener's step of a two-step confirm dialog: the first confirm leaves the
     * edit panel for the verify panel, the next one closes the dialog.
     */
    static void onSyncConfirmClicked(ContactsFragment fragment, TextView settingWord, TextView cloneAppid,
                                     LinearLayout editConfirm, LinearLayout secondVerify, Button cancel,
                                     Button confirm, TextView title, AlertDialog alertDialog,
                                     EditText name, EditText password, View view) {
        // The step is read only from editConfirm's visibility, so the same call moves forward once
        // and then closes.
        if (editConfirm.getVisibility() == View.VISIBLE) {
            editConfirm.setVisibility(View.GONE);
            secondVerify.setVisibility(View.VISIBLE);
        } else {
            alertDialog.dismiss();
        }
    }

    /**
     * 客户同步状态
     */
    private enum SyncState {
        INPUT, SUCCESS, FAIL
    }
}
