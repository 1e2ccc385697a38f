/*
 * Starts FnPSActivity under Robolectric and checks the app and device details the manager handed
 * to the engine, the library directory given to AndroidDl, and that destroying the activity
 * deinitializes once.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;

import com.pelsavia.engine.ShadowAndroidDl;
import com.pelsavia.engine.ShadowAndroidManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FnPSActivityTest {
    @Test
    public void startHandsTheAppToTheEngineAndDestroyDeinitializes() {
        ShadowAndroidManager.reset();
        ActivityController<FnPSActivity> controller = Robolectric.buildActivity(FnPSActivity.class).setup();

        AndroidManager manager = ShadowAndroidManager.manager;
        assertEquals("com.pelsavia.FnPS", manager.packageName);
        assertEquals("FnPS", manager.applicationName);
        assertEquals("1.0", manager.applicationVersionName);
        assertEquals(1, manager.applicationVersion);
        assertEquals(FnPSActivity.class.getName(), manager.activityName);
        assertEquals(Devices.getDeviceName(), manager.deviceType);
        // The loader gets nativeLibraryDir, while getSharedLibraryPath() gives dataDir + "/lib".
        assertEquals(controller.get().getApplicationInfo().nativeLibraryDir, ShadowAndroidDl.libraryDir);

        // onDestroy() runs here, and the shadow is expected to count one deinitialization.
        controller.destroy();
        assertEquals(1, ShadowAndroidManager.deinitializeCount);
    }
}
