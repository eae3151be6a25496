/*
 * Drives the drawing screen against simulated laser meters on Robolectric's Bluetooth, location,
 * package and TTS shadows. meterPhone prepares the phone and pre-binds each meter driver service,
 * setUp calls it before every test, and tearDown destroys any screen still open and then shuts
 * BluetoothHelper down. Tests open the screen, wait for advertisements, advance the main looper so
 * delayed posts run, and then wait for the success toast before asserting on the connection, the
 * saved preferences, the speech and the release of receivers and bindings. The last two tests call
 * the speech manager and the single and multi drivers directly, with no screen.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ServerData;
import com.renlalio.cloudlibrary.businessutil.TtsHelper;
import com.renlalio.cloudlibrary.businessutil.TtsManager;
import com.renlalio.cloudlibrary.businessutil.bluetooth.ildm30.ILDM30BluetoothLeService;
import com.renlalio.cloudlibrary.businessutil.bluetooth.mileseey.MileseeyBluetoothLeService;
import com.renlalio.cloudlibrary.drawing.DrawRoomActivity;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;
import com.renlalio.stub.devices.LaserMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The meter's scan, list and release through the drawing screen, which joins the meter (its reading
 * sizing a wall is DrawRoomActivityTest's), speech and the meter drivers through the app's classes,
 * with the laser meter stand-in under Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMeterTest {

    /**
     * Meter addresses that serve as device identities; the saved preferences store them as
     * "address/model".
     */
    private static final String ILDM30 = "AA:00:00:00:00:30";
    private static final String ILDM150 = "AA:00:00:00:01:50";
    private static final String D8 = "AA:00:00:00:00:D8";

    /**
     * Held so that tearDown can destroy a screen the test left open; it is null when no screen was
     * opened or the test already destroyed it.
     */
    private Application app;
    private BluetoothAdapter adapter;
    private ActivityController<DrawRoomActivity> controller;

    /** The host's part: a phone with BLE, location and Bluetooth on, and the system binding the meter services. */
    public static BluetoothAdapter meterPhone() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the BLE feature, location and an enabled adapter, the screen would not begin
        // scanning.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Unbinding then does not call onServiceDisconnected, as on a real device, so code that
        // reacts to that callback is not triggered by a plain unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Each driver class gets its own created service, and its binder is registered for an
        // Intent naming exactly that class, so the app's bindService for any of the three returns
        // a live binder.
        for (Class<? extends BluetoothLeService> type : Arrays.asList(BluetoothLeService.class,
                ILDM30BluetoothLeService.class, MileseeyBluetoothLeService.class)) {
            Intent intent = new Intent(app, type);
            BluetoothLeService service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
        // Makes Locale.CHINA report as available, so the TTS engine's language check passes once
        // it starts.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        return adapter;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = meterPhone();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Pause, stop and destroy run in lifecycle order, so the screen's release code runs
            // before BluetoothHelper is shut down.
            controller.pause().stop().destroy();
        }
        BluetoothHelper.shutdown();
        // Runs whatever the release steps posted to the main looper before the next test begins.
        ShadowLooper.idleMainLooper();
    }

    /** The drawing screen, which joins the meter, opened on a room. */
    private DrawRoomActivity openScreen() {
        Intent intent = new Intent(app, DrawRoomActivity.class)
                .putExtra("customer", new Customer("c1")).putExtra("room", new RoomBean("r1", "主卧", "主卧", "65"));
        controller = Robolectric.buildActivity(DrawRoomActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Returns the first message whose what matches, or null if none has arrived yet, which lets
     * await poll it.
     */
    private static Message received(List<Message> messages, int what) {
        for (Message message : messages) {
            if (message.what == what) {
                return message;
            }
        }
        return null;
    }

    /** The meter's services are found: the connection says so. */
    private void waitForConnection() throws Exception {
        // The success toast is the test's only signal that the meter's services were found, so
        // every connect test waits on the latest toast text.
        ServerData.await(() -> app.getString(R.string.common_bluetooth_connection_successfully).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The phone's TTS engine (with Chinese) finishes starting. */
    private static TextToSpeech engineReady() throws Exception {
        ServerData.await(() -> TtsHelper.getInstance() != null);
        // The test calls onInit with SUCCESS itself on the last engine created, and waits first
        // for TtsHelper to exist so that engine belongs to the helper.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private boolean scanning() {
        // The scanner is null while the adapter is off; scanning means at least one scan callback
        // is still registered.
        return adapter.getBluetoothLeScanner() != null && !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** The screen opens, the intelligent scan finds meters and picks the one saved last. */
    @Test
    public void autoConnectPicksTheSavedMeter() throws Exception {
        // Both keys hold "address/model", but the connection is expected on the KEY_SAVE_DEVICE
        // meter (iLDM-150H), not on the KEY_SAVE_LINK one, so the device key wins when both meters
        // advertise.
        PreferenceStore.getInstance().putString("KEY_SAVE_LINK", ILDM30 + "/iLDM-30");
        PreferenceStore.getInstance().putString("KEY_SAVE_DEVICE", ILDM150 + "/iLDM-150H");
        LaserMeter older = new LaserMeter("iLDM-30", ILDM30);
        LaserMeter saved = new LaserMeter("iLDM-150H", ILDM150);
        openScreen();
        ServerData.await(() -> older.advertise() > 0 && saved.advertise() > 0);
        TextToSpeech tts = engineReady();
        // Advances the main looper's clock by four seconds, so any delayed step the scan posted
        // within that span runs.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        waitForConnection();

        assertTrue(BluetoothHelper.isConnectedTo(ILDM150));
        assertEquals(ILDM150 + "/iLDM-150H", PreferenceStore.getInstance().getStringOrDefault("KEY_SAVE_DEVICE", ""));
        assertEquals(app.getString(R.string.common_bluetooth_connection_successfully), shadowOf(tts).getLastSpokenText());
        // Once connected, the scan callbacks must be gone.
        assertFalse(scanning());
    }

    /** With Bluetooth off: the screen is asked to switch it on, and its result resumes the scan. */
    @Test
    public void bluetoothEnableResultResumesTheScan() throws Exception {
        // Turned off before the screen opens, so the screen asks the user to switch Bluetooth on
        // instead of scanning.
        shadowOf(adapter).setEnabled(false);
        LaserMeter meter = new LaserMeter("iLDM-30", ILDM30);
        ShadowActivity screen = shadowOf(openScreen());
        ServerData.await(() -> screen.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // The result comes back with the request's code: only the screen's own code resumes the scan.
        shadowOf(adapter).setEnabled(true);
        // Passing the request's own intent returns the result with the request code the screen
        // chose; the adapter is switched on first so the resumed scan can start.
        screen.receiveResult(request.intent, Activity.RESULT_OK, null);
        ServerData.await(() -> meter.advertise() > 0);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        waitForConnection();
        assertTrue(BluetoothHelper.isConnectedTo(ILDM30));
    }

    /** The meter-list button lists every meter model, Mileseey D8 too; a double tap picks one, which measures. */
    @Test
    public void pickAMeterFromTheList() throws Exception {
        LaserMeter ildm = new LaserMeter("iLDM-30", ILDM30);
        LaserMeter d8 = new LaserMeter("Mileseey D8", D8);
        // The D8's reading, 876, is set before connecting; the test only checks that the reading
        // reaches the screen, not the value.
        d8.setDistance(876);
        DrawRoomActivity screen = openScreen();
        // The list button is tapped only after scanning starts, so the dialog fills from live
        // results.
        ServerData.await(this::scanning);
        screen.findViewById(R.id.btn_draw_meters).performClick();
        ServerData.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_list) != null);
        ServerData.await(() -> ildm.advertise() > 0 && d8.advertise() > 0);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.device_name)).getText().toString());
        }
        // Row order follows the order in which the two meters are found, with the iLDM-30 first.
        assertEquals(Arrays.asList("iLDM-30", "Mileseey D8"), names);

        // Two item clicks on position 1, the D8 row, make the double tap that picks a meter; the
        // dialog must then be closed.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 1, 1);
        waitForConnection();
        assertTrue(BluetoothHelper.isConnectedTo(D8));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The Mileseey service talks to its own characteristics: the reading reaches the screen's
        // keyboard, which asks for a wall to put it on.
        screen.findViewById(R.id.btn_draw_measure).performClick();
        ServerData.await(() -> app.getString(R.string.draw_pick_wall_first).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** With two meters and none saved: the list is shown; a scan restarted with it open lists them again. */
    @Test
    public void listShownWhileTheScanRestarts() throws Exception {
        LaserMeter ildm = new LaserMeter("iLDM-30", ILDM30);
        LaserMeter d8 = new LaserMeter("Mileseey D8", D8);
        openScreen();
        ServerData.await(() -> ildm.advertise() > 0 && d8.advertise() > 0);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ServerData.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_list) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_list);
        assertEquals(2, list.getAdapter().getCount());
        // Pause and resume restart the scan while the dialog stays open; the wait needs the list
        // to drop to one entry and the iLDM-30 to advertise again, so the restart clears the list
        // before refilling it.
        controller.pause().resume();
        ServerData.await(() -> ildm.advertise() > 0 && list.getAdapter().getCount() == 1);
        // Android drops the windows of a destroyed screen; Robolectric would lay this one out again
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** The meter goes off, then the screen is left: everything is released. */
    @Test
    public void disconnectAndTeardown() throws Exception {
        LaserMeter meter = new LaserMeter("iLDM-30", ILDM30);
        openScreen();
        ServerData.await(() -> meter.advertise() > 0);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        waitForConnection();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        meter.switchOff();
        ServerData.await(() -> app.getString(R.string.common_bluetooth_connection_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BluetoothHelper.isConnected());
        // After the meter drops, KEY_SAVE_LINK still holds the last meter while KEY_SAVE_DEVICE is
        // emptied.
        assertEquals(ILDM30 + "/iLDM-30", PreferenceStore.getInstance().getStringOrDefault("KEY_SAVE_LINK", ""));
        assertEquals("", PreferenceStore.getInstance().getStringOrDefault("KEY_SAVE_DEVICE", ""));
        // The data receiver must be unregistered and every service connection unbound as soon as
        // the meter is lost, before the screen goes away.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.yf.bluetooth.le.ACTION_DATA_AVAILABLE")));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the screen a second time.
        controller = null;
        // Destroying the screen shuts the TTS engine down and leaves both speech singletons null.
        assertTrue(shadowOf(tts).isShutdown());
        assertNull(TtsHelper.getInstance());
        assertNull(TtsManager.getInstance());
    }

    /** With no Android engine ready, messages go to the Baidu synthesizer, set up with its models. */
    @Test
    public void speakThroughTheBaiduSynthesizer() {
        // With no Android engine ready, createInstance must copy both model files into files/YFtts
        // with non-empty contents.
        TtsManager.createInstance();
        File models = new File(app.getFilesDir(), "YFtts");
        assertTrue(new File(models, "bd_etts_text.dat").length() > 0);
        assertTrue(new File(models, "bd_etts_femal_speech.dat").length() > 0);
        BluetoothHelper.announce("蓝牙连接成功");
        // The announced text must appear as the first log entry under the SpeechSynthesizer tag.
        assertEquals("蓝牙连接成功", ShadowLog.getLogsForTag("SpeechSynthesizer").get(0).msg);
    }

    /** The single and multi meter drivers connect, report, trigger and let go. */
    @Test
    public void singleAndMultiMeterDrivers() throws Exception {
        LaserMeter first = new LaserMeter("iLDM-30", ILDM30);
        LaserMeter second = new LaserMeter("Mileseey D8", D8);
        // The iLDM-30 reports 1500, which arrives as the string "1500" in the MSG_DATA message's
        // obj.
        first.setDistance(1500);
        List<Message> messages = new ArrayList<>();
        // Message.obtain copies each message, because the looper recycles the original once the
        // callback returns.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));

        BluetoothDriver single = new SingleBlueToothManager();
        single.initialize(app, handler, device(ILDM30, "iLDM-30"));
        ServerData.await(single::isConnected);
        assertTrue(single.isConnectedTo(ILDM30));
        single.disconnect();
        ServerData.await(() -> received(messages, BluetoothConnection.MSG_DATA) != null);
        assertEquals("1500", received(messages, BluetoothConnection.MSG_DATA).obj);
        single.releaseConnection(null);
        assertFalse(single.isConnected());
        // A DeviceInfo with no address must not leave the driver connected to the earlier meter.
        single.initialize(app, handler, new DeviceInfo());
        assertFalse(single.isConnectedTo(ILDM30));
        single.releaseConnection(null);

        BluetoothDriver multi = new MultiBlueToothManager();
        // The multi driver keeps both meters connected at once, and releaseConnection drops them
        // all.
        multi.initialize(app, handler, device(ILDM30, "iLDM-30"));
        multi.initialize(app, handler, device(D8, "Mileseey D8"));
        ServerData.await(() -> multi.isConnectedTo(ILDM30) && multi.isConnectedTo(D8));
        assertTrue(multi.isConnected());
        multi.releaseConnection(null);
        assertFalse(multi.isConnected());
        // a meter whose service cannot be bound leaves no receiver behind
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
        multi.initialize(app, handler, device(ILDM150, "iLDM-150H"));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.yf.bluetooth.le.ACTION_DATA_AVAILABLE")));
    }

    /**
     * Only the address and model are filled in, which is all the drivers are given here.
     */
    private static DeviceInfo device(String address, String model) {
        DeviceInfo info = new DeviceInfo();
        info.setAddress(address);
        info.setModel(model);
        return info;
    }
}
