/*
 * Produces one UUID per install and keeps it in a static field and in a private preferences file,
 * so every instance returns the same value. The first constructor call in the process reads the
 * stored string. If nothing is stored, it derives a name-based UUID from ANDROID_ID, then from the
 * telephony device ID, and finally falls back to a random UUID. Whatever it computes is written
 * back to the file.
 */
package com.renlalio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUuidFactory {

    protected static final String PREFS_FILE_NAME = "yf_device_id.xml";
    protected static final String PREF_KEY_DEVICE_ID = "yf_device_id";
    protected static UUID deviceUuid = null;

    public DeviceUuidFactory(Context context) {
        // Checked once without the lock and again inside it, so a thread that waited on the lock
        // reuses the value another thread already set.
        if (deviceUuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (deviceUuid == null) {
                    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
                    final String id = prefs.getString(PREF_KEY_DEVICE_ID, null);
                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        deviceUuid = UUID.fromString(id);
                    } else {
                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        // Use the Android ID unless it's broken, in which case fallback on deviceId,
                        // unless it's not available, then fallback on a random number which we store
                        // to a prefs file
                        try {
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                // nameUUIDFromBytes is deterministic, so the same ANDROID_ID
                                // always maps to the same UUID, even after the preferences file is
                                // lost.
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                // Only the random fallback changes between computations; it stays
                                // stable because it is stored below.
                                deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            // Rethrown unchecked, so the constructor does not declare the
                            // exception.
                            throw new RuntimeException(e);
                        }
                        // Write the value out to the prefs file
                        prefs.edit().putString(PREF_KEY_DEVICE_ID, deviceUuid.toString()).commit();
                    }
                }
            }
        }
    }

    /**
     * Returns the UUID of this device, derived from ANDROID_ID, falling back on
     * TelephonyManager.getDeviceId() and finally on a random UUID that is persisted
     * to SharedPreferences.
     *
     * @return the device UUID
     */
    public UUID getDeviceUuid() {
        // Returns the static value shared by all instances, which the constructor has already set.
        return deviceUuid;
    }

}
