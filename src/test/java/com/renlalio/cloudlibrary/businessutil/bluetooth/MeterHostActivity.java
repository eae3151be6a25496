package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen joined to the meter the way the drawing screen joins it: auto-connect on resume, the
 * Bluetooth-enable result resumes the scan, the handler gets messages 7/8/9, teardown on leave.
 */
public class MeterHostActivity extends AppCompatActivity implements Handler.Callback {

    static final int REQUEST_ENABLE_BLUETOOTH = 7001;

    final Handler handler = new Handler(Looper.getMainLooper(), this);
    final List<Message> messages = new ArrayList<>();

    @Override
    protected void onResume() {
        super.onResume();
        BluetoothHelper.reconnect(handler, REQUEST_ENABLE_BLUETOOTH);
    }

    @Override
    protected void onPause() {
        BluetoothHelper.clearHandler();
        BluetoothHelper.stopScan();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        BluetoothHelper.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == RESULT_OK) {
            BluetoothHelper.reconnect(handler, REQUEST_ENABLE_BLUETOOTH);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        messages.add(Message.obtain(msg));
        return true;
    }
}
