/*
 * Drives an in-layout soft keyboard for one activity: the constructor looks up the keyboard
 * container, key view, OK button, text field and mode checkbox by id and wires their listeners.
 * Key presses edit the text field at the cursor. OK hands the text to the KeyboardCallback, then
 * clears the field and hides the keyboard. postText routes text through the handler, so it is
 * written and submitted on the handler's thread. The callback must be set through setCallback
 * before keys, OK or the checkbox are used, since each path calls it without a null check.
 */
package com.renlalio.cloudlibrary.customview;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.R;

public class KeyboardHelper {

    private static final int MSG_SET_TEXT = 1;
    public boolean showing = false;
    KeyboardCallback callback;
    private Keyboard keyboard;
    private LinearLayout keyboardContainer;
    private KeyboardView keyboardView;
    private EditText editText;
    private Button okButton;
    private String pendingText;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs the helper;
     * postText and the delete key's delayed preview both run there.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SET_TEXT) {
                // pendingText is assigned here and cleared by OK. The next OK submits it once instead of the
                // field's contents.
                pendingText = (String) msg.obj;
                applyText(pendingText);
            }
        }
    };

    public KeyboardHelper(Activity activity) {

        keyboard = new Keyboard(activity, R.xml.yfqwertyui);
        keyboardContainer = activity.findViewById(R.id.relative_keyboard);
        keyboardView = activity.findViewById(R.id.keyboard_view);
        okButton = activity.findViewById(R.id.btn_keyboard_ok);
        editText = activity.findViewById(R.id.edittext_keyboard);

        keyboardView.setKeyboard(keyboard);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(true);
        keyboardView.setOnKeyboardActionListener(keyListener);
        okButton.setOnClickListener(okClickListener);

        CheckBox checkBox = activity.findViewById(R.id.modifyview_keybord_check);
        // Passes the checkbox state straight to onModeChanged: checked gives true, unchecked gives
        // false.
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    callback.onModeChanged(true);
                } else {
                    callback.onModeChanged(false);
                }
            }
        });
    }

    public void setCallback(KeyboardCallback callback) {
        this.callback = callback;
    }

    /**
     * Inserts at the selection start, leaving any selected text in place instead of replacing it.
     */
    public void insertText(String text) {
        int start = editText.getSelectionStart();
        Editable editable = editText.getText();
        editable.insert(start, text);
    }

    public void showKeyboard() {
        int visibility = keyboardContainer.getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            keyboardContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the container's layout space; showKeyboard also accepts GONE when bringing
     * it back.
     */
    public void hideKeyboard() {
        if (keyboardContainer.getVisibility() == View.VISIBLE) {
            keyboardContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void clearText() {
        if (editText != null) {
            editText.setText("");
        }
    }

    /**
     * Filling the field and clicking OK in one step makes postText a direct submit. OK prefers
     * pendingText, which handleMessage has just set to this same text.
     */
    private void applyText(String text) {
        if (editText != null) {
            editText.setText(text);
            okButton.performClick();//直接提交
        }
    }

    public boolean isKeyboardVisible() {
        return keyboardContainer.getVisibility() == View.VISIBLE;
    }

    private KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            System.out.println("primaryCode = " + primaryCode);
            Editable editable = editText.getText();
            int start = editText.getSelectionStart();
            switch (primaryCode) {
                //删除
                case Keyboard.KEYCODE_DELETE:
                    // Preview is switched off before deleting and restored 50 ms later through the
                    // handler. Only the character just before the cursor is removed, so with the
                    // cursor at 0 nothing changes.
                    keyboardView.setPreviewEnabled(false);
                    if (editable != null && editable.length() > 0) {
                        if (start > 0) {
                            //删除字符
                            editable.delete(start - 1, start);
                        }
                    }
                    messageHandler.postDelayed(() -> showPreview(), 50);
                    break;

                //完成
                case -3:
                    // Hides the keyboard and calls onDone without submitting or clearing the
                    // field.
                    hideKeyboard();
                    callback.onDone();
                    break;

                //单位
                case -1000:
                    // Unit and symbol keys insert fixed strings at the cursor; codes -1100 to
                    // -1109 insert localized words from string resources.
                    editable.insert(start, "mm");
                    break;
                case -1001:
                    editable.insert(start, "cm");
                    break;
                case -1002:
                    editable.insert(start, "m");
                    break;

                //符号
                case -1009:
                    editable.insert(start, "/");
                    break;
                case -1010:
                    editable.insert(start, "x");
                    break;

                //快捷
                case -1100:
                    editable.insert(start, YfApplication.getResString(R.string.YFAppKeyboard_anchor_line));
                    break;
                case -1101:
                    editable.insert(start, YfApplication.getResString(R.string.YFAppKeyboard_beam));
                    break;
                case -1102:
                    editable.insert(start, YfApplication.getResString(R.string.YFAppKeyboard_column));
                    break;
                case -1103:
                    editable.insert(start, YfApplication.getResString(R.string.YFAppKeyboard_pier));
                    break;
                case -1104:
                    editable.insert(start, YfApplication.getResString(R.string.YFAppKeyboard_require));
                    break;
                case -1105:
                    editable.insert(start, YfApplication.getResString(R.string.YFAppKeyboard_bay_window));
                    break;
                case -1106:
                    editable.insert(start, YfApplication.getResString(R.string.YFAppKeyboard_potential_size));
                    break;
                case -1107:
                    editable.insert(start, YfApplication.getResString(R.string.YFAppKeyboard_electrical_size));
                    break;
                case -1108:
                    editable.insert(start, YfApplication.getResString(R.string.YFAppKeyboard_style));
                    break;
                case -1109:
                    editable.insert(start, YfApplication.getResString(R.string.YFAppKeyboard_gypsum_line));
                    break;
                default:
                    // Any other code is inserted as the character with that value, so a code of 65
                    // types 'A'.
                    editable.insert(start, Character.toString((char) primaryCode));
                    break;
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeUp() {
        }

        private void showPreview() {
            keyboardView.setPreviewEnabled(true);
        }
    };

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String keyboardWord;
            // pendingText is used once and cleared, even if it turns out to be blank.
            if (pendingText != null) {
                keyboardWord = pendingText;
                pendingText = null;
            } else {
                keyboardWord = editText.getText().toString();
            }
            System.out.println("--+++++___-----keystr=" + keyboardWord);
            // Blank or whitespace-only text is ignored: nothing is submitted, and the field and
            // keyboard stay as they are.
            if (keyboardWord != null && keyboardWord.trim().length() > 0) {
                callback.onSubmit(keyboardWord);
                clearText();
                hideKeyboard();
            }
        }
    };

    public void postText(String text) {
        // Sends the text as a message instead of setting it directly, so it is applied on the
        // handler's thread whichever thread calls this.
        Message message = new Message();
        message.what = MSG_SET_TEXT;
        message.obj = text;
        messageHandler.sendMessage(message);
    }

    /**
     * Implemented by the host: onDone for the finish key, onSubmit for non-blank text from OK or
     * postText, and onModeChanged for the checkbox.
     */
    public interface KeyboardCallback {
        void onDone();

        void onSubmit(String keyboardWord);

        void onModeChanged(boolean autoMod);
    }
}
