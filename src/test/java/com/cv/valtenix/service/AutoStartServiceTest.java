/*
 * Robolectric tests of the boot path. A BOOT_COMPLETED broadcast must start
 * ClipboardControllerService under default settings, and must start nothing when the stored
 * AppSettings JSON turns smartCopyEnable off.
 */
package com.cv.valtenix.service;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.model.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Boot start: the system sends BOOT_COMPLETED to the manifest's AutoStartService receiver. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        FreshProcess.reset(); // as in a process where nothing has started the service yet
        // Clears earlier service starts so the queue holds only what the boot causes.
        shadowOf(app).clearStartedServices();
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the looper is idled before the started
        // services are read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootCompletedStartsTheClipboardService() {
        boot();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClipboardControllerService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootStartsNothingWithSmartCopyOff() {
        // The setting has to be stored before the broadcast, because the boot handling reads it at
        // that moment.
        AppUtils.getPreferences().putString(AppSettings.KEY, "{\"smartCopyEnable\":false}");
        boot();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
