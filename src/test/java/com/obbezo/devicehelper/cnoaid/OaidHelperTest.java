/*
 * Tests OaidHelper, which after init fetches an OAID in the background from the provider at
 * OaidSource.OAID_URI. It also reads a secondary id from ANDROID_ID, a legacy id from the
 * telephony IMEI, and fallback and tertiary ids it makes itself. setUp puts the static fields of
 * OaidHelper and OaidSource back to their freshly loaded values, so run-once state from init does
 * not leak between tests. setUp also gives the shadow telephony manager a fixed IMEI. Reads that
 * wait on the background fetch go through eventually.
 */
package com.obbezo.devicehelper.cnoaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import standin.Host;
import standin.IdentifierProvider;

@RunWith(RobolectricTestRunner.class)
public class OaidHelperTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Without this reset, the first test's init would count for every later test, since a
        // second init is ignored (see the test at 158).
        Host.resetStatics(OaidHelper.class, OaidSource.class);
        shadowOf(application.getSystemService(TelephonyManager.class)).setImei("860000000000001");
    }

    private static String eventually(Supplier<String> id) throws Exception {
        // Polls up to 100 times at 20 ms, about 2 seconds, while the id is empty. If the id never
        // arrives, the last value, possibly empty, is returned, so the assertion shows what was
        // actually got.
        for (int i = 0; i < 100 && id.get().isEmpty(); i++) Thread.sleep(20);
        return id.get();
    }

    private static String queryService() {
        // Reads the first column of the first row straight from the provider, giving the value the
        // helper is expected to have fetched. The cursor is closed by try-with-resources.
        try (var cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(OaidSource.OAID_URI, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void identifiersComeFromTheDevice() throws Exception {
        Robolectric.setupContentProvider(IdentifierProvider.class, "com.vivo.vms.IdProvider");
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The permission lets the legacy id be read, so it equals the IMEI set in setUp.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        OaidHelper.init(application);
        String oaid = eventually(OaidHelper::getOaid);
        assertEquals(queryService(), oaid);
        assertEquals(oaid, eventually(() -> OaidHelper.getDeviceId(application)));
        assertEquals("a1b2c3d4e5f60718", OaidHelper.getSecondaryId(application));
        assertEquals("860000000000001", OaidHelper.getLegacyId());
        String fallback = OaidHelper.getFallbackId();
        String guid = OaidHelper.getTertiaryId(application);
        assertFalse(fallback.isEmpty() || guid.isEmpty());

        // Only OaidHelper's statics are reset here. The fallback and tertiary ids come back
        // unchanged, so they do not live only in its static fields.
        Host.resetStatics(OaidHelper.class);
        assertEquals(fallback, OaidHelper.getFallbackId());
        assertEquals(guid, OaidHelper.getTertiaryId(application));
    }

    @Test
    public void initRunsOnceAndReportsTheOutcome() throws Exception {
        BlockingQueue<String> outcomes = new ArrayBlockingQueue<>(4);
        // The second init's callback must never run. The first callback gets an empty OAID and an
        // error, because no provider is registered: "" + "/" + true gives "/true".
        OaidHelper.init(application, (oaid, error) -> outcomes.add(oaid + "/" + (error != null)));
        OaidHelper.init(application, (oaid, error) -> outcomes.add("second init"));
        assertEquals("/true", outcomes.poll(2, TimeUnit.SECONDS));
        assertNull(outcomes.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void emptyDeviceIdIsAskedAgain() throws Exception {
        OaidHelper.init(application);
        // With no provider the device id is empty, and it is still empty 200 ms later. Once the
        // provider is registered, a later call returns the real value, so an empty answer is not
        // kept and is asked for again.
        assertEquals("", OaidHelper.getDeviceId(application));
        Thread.sleep(200);
        assertEquals("", OaidHelper.getDeviceId(application));
        Robolectric.setupContentProvider(IdentifierProvider.class, "com.vivo.vms.IdProvider");
        assertEquals(queryService(), eventually(() -> OaidHelper.getDeviceId(application)));
        assertNotNull(OaidHelper.getOaid());
    }

    @Test
    public void refusedLegacyIdIsKeptEmpty() {
        ShadowTelephonyManager telephony = shadowOf(application.getSystemService(TelephonyManager.class));
        OaidHelper.init(application);
        // After init, refusing the permission gives an empty legacy id. Granting it again still
        // gives "", so once refused, the empty value is kept.
        telephony.setReadPhoneStatePermission(false);
        assertEquals("", OaidHelper.getLegacyId());
        telephony.setReadPhoneStatePermission(true);
        assertEquals("", OaidHelper.getLegacyId());
    }
}
