/*
 * Asks the identifier service's content provider for the OAID on a new thread per request and
 * keeps the last non-empty answer in a static field, which the fetch methods return without
 * waiting. init has to run first: it stores the application that fetchAutoUpdatingOaid and
 * fetchLegacyId use, can watch the provider URI for changes, and starts the first request. The
 * other methods build other identifiers on the calling thread.
 */
package com.obbezo.devicehelper.cnoaid;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 设备标识符来源。The OAID is asked of the phone's identifier service through its content
 * provider, on a worker thread, and kept once known.
 */
final class OaidSource {
    static final Uri OAID_URI = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");

    /**
     * Volatile because init writes these on the caller's thread and request threads write oaid,
     * while readers may be on any thread.
     */
    private static volatile Context context;
    private static volatile String oaid;

    private OaidSource() {
    }

    static void init(Application application, boolean autoUpdate, OaidInitListener listener) {
        context = application;
        if (autoUpdate) {
            // The service reports a changed OAID through the provider URI; the kept value is then
            // asked again.
            application.getContentResolver().registerContentObserver(OAID_URI, false,
                    new ContentObserver(null) {
                        @Override
                        public void onChange(boolean selfChange) {
                            fetchAutoUpdatingOaid();
                        }
                    });
        }
        // The listener gets the OAID, or an empty string with the exception; a null listener only
        // drops the report, and the OAID is still kept.
        requestDeviceId(application, new IdCallback() {
            @Override
            public void onSuccess(String id) {
                if (listener != null) listener.onComplete(id, null);
            }

            @Override
            public void onError(Exception exception) {
                if (listener != null) listener.onComplete("", exception);
            }
        });
    }

    /**
     * Null until a request has succeeded.
     */
    static String fetchOaid() {
        return oaid;
    }

    /** Returns the kept OAID and asks the service again for the next call. */
    static String fetchAutoUpdatingOaid() {
        // The result is ignored here, but a success still lands in oaid, so this call returns the
        // value from before the request and a later call sees the new one.
        requestDeviceId(context, new IdCallback() {
            @Override
            public void onSuccess(String id) {
            }

            @Override
            public void onError(Exception exception) {
            }
        });
        return oaid;
    }

    static String fetchDeviceId() {
        return oaid;
    }

    /**
     * Each call starts its own thread, so overlapping requests may finish in any order and the
     * last success wins.
     */
    static void requestDeviceId(Context context, IdCallback callback) {
        new Thread(() -> {
            try (Cursor cursor = context.getContentResolver().query(OAID_URI, null, null, null, null)) {
                // A missing or empty cursor, a missing value column (getColumnIndexOrThrow) or a
                // blank value all end in onError, and oaid keeps its old value.
                if (cursor == null || !cursor.moveToFirst()) throw new IOException("OAID service unavailable");
                String id = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                if (TextUtils.isEmpty(id)) throw new IOException("OAID unavailable");
                oaid = id;
                callback.onSuccess(id);
            } catch (Exception exception) {
                callback.onError(exception);
            }
        }, "oaid-request").start();
    }

    /** The IMEI; "" when the phone permission is refused. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    @SuppressWarnings("deprecation")
    static String fetchLegacyId() {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephony.getImei() : telephony.getDeviceId();
        } catch (SecurityException refused) {
            return "";
        }
    }

    /** A pseudo id: a name-based UUID hashed from the build's fields. */
    static String fetchFallbackId() {
        // The fields are joined without separators and hashed into a version 3 UUID, so phones
        // with the same build fields get the same id.
        String fields = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(fields.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @SuppressLint("HardwareIds")
    static String fetchSecondaryId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** A GUID made once and kept in the app's preferences. */
    static String fetchTertiaryId(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("oaid_helper", Context.MODE_PRIVATE);
        // The first call makes a random UUID and writes it synchronously with commit, so later
        // calls, even after a restart, read the same value.
        String guid = preferences.getString("guid", null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            preferences.edit().putString("guid", guid).commit();
        }
        return guid;
    }
}
