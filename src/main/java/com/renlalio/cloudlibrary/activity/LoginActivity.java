/*
 * Collects an account and password and posts them GBK-encoded to the login URL stored in
 * preferences. Both fields are prefilled from the remembered pair unless remembering is off.
 * CloudUser.handleLoginXml decides whether the reply is a success; on failure, the server's retmsg
 * or a generic message is shown. On success, the settings in the reply's resources element are
 * saved, the credentials are remembered, and the brand dialog runs. The screen closes with
 * RESULT_OK only if the user is still logged in afterwards.
 */
package com.renlalio.cloudlibrary.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.ConfigSettings;
import com.renlalio.cloudlibrary.businessutil.LoginSessionUtil;
import com.renlalio.cloudlibrary.clouduser.CloudUser;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.AsyncHttpHelper;
import com.renlalio.common.async.JsonResponseHandler;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.utils.XmlUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;

/**
 * The login screen (named by the login_activity string). It posts the account and password to
 * url_yf_login, hands the reply to the user session and takes the server settings it carries; a
 * login whose brand fits this app ends with RESULT_OK. With the extra canBack false, back leaves
 * the app instead of returning to the screen below.
 */
public class LoginActivity extends BaseActivity {

    private EditText userNameEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userNameEdit = findViewById(R.id.et_user_name);
        passwordEdit = findViewById(R.id.et_password);
        PreferenceStore preference = PreferenceStore.getInstance();
        // Remembering is on unless the setting was explicitly turned off.
        if (preference.getBoolean(PreferenceKeys.userRemPass, true)) {
            userNameEdit.setText(preference.getStringOrDefault(PreferenceKeys.userRemName, ""));
            passwordEdit.setText(preference.getStringOrDefault(PreferenceKeys.userRemPassword, ""));
        }
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(v);
            }
        });
    }

    private void login(final View anchor) {
        // The name is trimmed, but the password is sent as typed, spaces included.
        final String userName = userNameEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString();
        // An empty field, or a name of only spaces, stops before any request is made.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            showToast(R.string.login_input_empty);
            return;
        }
        RequestParams params = new RequestParams();
        // Parameters are encoded as GBK rather than the default charset.
        params.setCharset("GBK");
        params.put("n", userName);
        params.put("p", password);
        params.put("from", "yd");
        String url = PreferenceStore.getInstance().getStringOrDefault(PreferenceKeys.urlYfLogin, "");
        new AsyncHttpHelper().post(url, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String content) {
                CloudUser user = ((YfApplication) getApplication()).getUserManager();
                // Parsed separately from handleLoginXml, only to read retmsg and resources;
                // content that does not parse leaves root null.
                JSONObject reply = XmlUtils.xmlToJson(content);
                JSONObject root = reply == null ? null : reply.optJSONObject("root");
                if (!user.handleLoginXml(content)) {
                    // A missing root or an empty retmsg falls back to the generic login_fail text.
                    String message = root == null ? "" : root.optString("retmsg");
                    Toast.makeText(LoginActivity.this, TextUtils.isEmpty(message)
                            ? getString(R.string.login_fail) : message, Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject resources = root == null ? null : root.optJSONObject("resources");
                JSONObject single = resources == null ? null : resources.optJSONObject("string");
                // XmlUtils gives one <string> as an object, several as the array that ConfigSettings reads.
                ConfigSettings.saveSettingsFromJson(LoginActivity.this, single == null ? resources
                        : new JSONObject(Collections.singletonMap("string", new JSONArray().put(single))));
                PreferenceStore preference = PreferenceStore.getInstance();
                // Saved only after handleLoginXml has accepted the login, so a failed login never
                // overwrites the remembered pair.
                if (preference.getBoolean(PreferenceKeys.userRemPass, true)) {
                    preference.saveString(PreferenceKeys.userRemName, userName);
                    preference.saveString(PreferenceKeys.userRemPassword, password);
                }
                // On a brand that does not fit, the dialog logs out again and offers relogin.
                LoginSessionUtil.showBrandErrorDialog(LoginActivity.this, anchor);
                // Checked after the brand dialog, which may have logged out, so RESULT_OK is sent
                // only for a login that survives it.
                if (user.isLoggedIn()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast(R.string.common_access_server_error);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // canBack defaults to true; only callers that pass false make back leave the app.
        if (getIntent().getBooleanExtra("canBack", true)) {
            super.onBackPressed();
        } else {
            ActivityStack.getInstance().exitApp(this);
        }
    }
}
