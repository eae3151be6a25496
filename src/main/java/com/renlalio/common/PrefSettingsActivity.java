/*
 * Shows a settings screen whose layout and field-to-preference mapping come from the launching
 * intent. It fills each EditText from the default SharedPreferences and writes the fields back on
 * save. restoreFields records in savedViewIds only the keys whose view IDs resolved to an
 * EditText. saveFields later walks only that record, so the two must run on the same layout.
 * initDefaults is a static helper that seeds missing string preferences.
 */
package com.renlalio.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.renlalio.cloudlibrary.R;

import java.util.Set;

public class PrefSettingsActivity extends Activity {

    public static final int REQUEST_PREFS = 1990;
    // keys are preference names, values are view IDs;
    private Bundle savedViewIds = new Bundle();

    /**
     * A preference that is not stored yet shows as an empty string. A key whose ID finds no
     * EditText is dropped here, so it is never saved.
     */
    private void restoreFields(Bundle keyPrefs) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> keys = keyPrefs.keySet();
        for (String key: keys) {
            int viewID = keyPrefs.getInt(key);
            View view = findViewById(viewID);
            if (view != null && view instanceof EditText) {
                String value = prefs.getString(key, "");
                ((EditText)view).setText(value);
                savedViewIds.putInt(key, viewID);
            }
        }
    }

    private void saveFields() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> keys = savedViewIds.keySet();
        for (String key: keys) {
            View view = findViewById(savedViewIds.getInt(key));
            if (view != null && view instanceof EditText) {
                String value = ((EditText)view).getEditableText().toString();
                editor.putString(key, value);
            }
        }
        // commit writes synchronously, so the values are stored before onSave returns RESULT_OK.
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Falls back to the activity_settings layout when the intent gives no viewID.
        int viewID = intent.getIntExtra("viewID", R.layout.activity_settings);
        setContentView(viewID);
        restoreFields(intent.getBundleExtra("keyPrefs"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    public void onSave(View view) {
        saveFields();
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    public void onCancel(View view) {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * Writes only keys that are absent from the preferences and whose default is a String. For
     * example, {"pref_url":"a", "n":5} with pref_url unset writes one value; counter becomes 1 and
     * commit runs. When nothing is written, commit is skipped.
     */
    public static void initDefaults(Bundle keyPrefs, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        int counter = 0;
        for (String key: keyPrefs.keySet()) {
            if (prefs.contains(key)) {
                continue;
            }
            Object obj = keyPrefs.get(key);
            if (obj instanceof String) {
                editor.putString(key, (String)obj);
                counter += 1;
            }
        }
        if (counter > 0) {
            editor.commit();
        }
        return ;
    }

}
