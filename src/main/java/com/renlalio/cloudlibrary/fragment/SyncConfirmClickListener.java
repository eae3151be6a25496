/*
 * Click listener that holds references to the views and the AlertDialog of a sync confirmation
 * dialog and forwards each click to the static ContactsFragment.onSyncConfirmClicked, together
 * with the clicked view. All fields are final and set only by the constructor, so every click
 * hands the handler the same view set.
 */
package com.renlalio.cloudlibrary.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 点击监听，把点击事件及相关控件交给 ContactsFragment 处理
 */
public final class SyncConfirmClickListener implements View.OnClickListener {

    private final ContactsFragment fragment;
    private final TextView tv_setting_word;
    private final TextView tv_clone_appid;
    private final LinearLayout ll_edit_confirm;
    private final LinearLayout layout_second_verify;
    private final Button btn_cancel;
    private final Button btn_confirm;
    private final TextView tv_title;
    private final AlertDialog alertDialog;
    private final EditText et_name;
    private final EditText et_password;

    /**
     * Arguments are stored in the same order that onClick passes them on, and that order must
     * match the parameter order of onSyncConfirmClicked.
     */
    public SyncConfirmClickListener(ContactsFragment fragment, TextView tv_setting_word, TextView tv_clone_appid, LinearLayout ll_edit_confirm, LinearLayout layout_second_verify, Button btn_cancel, Button btn_confirm, TextView tv_title, AlertDialog alertDialog, EditText et_name, EditText et_password) {
        this.fragment = fragment;
        this.tv_setting_word = tv_setting_word;
        this.tv_clone_appid = tv_clone_appid;
        this.ll_edit_confirm = ll_edit_confirm;
        this.layout_second_verify = layout_second_verify;
        this.btn_cancel = btn_cancel;
        this.btn_confirm = btn_confirm;
        this.tv_title = tv_title;
        this.alertDialog = alertDialog;
        this.et_name = et_name;
        this.et_password = et_password;
    }

    @Override
    public final void onClick(View v) {
        // The clicked view is passed last, so a single listener shared by several buttons lets the
        // handler tell which one was pressed.
        ContactsFragment.onSyncConfirmClicked(fragment, tv_setting_word, tv_clone_appid, ll_edit_confirm, layout_second_verify, btn_cancel, btn_confirm, tv_title, alertDialog, et_name, et_password, v);
    }
}
