/*
 * Robolectric tests for the AndroidManager that FnPSActivity creates, taken from
 * ShadowAndroidManager after setup. They check the battery temperature receiver and its removal,
 * permission requests, disk and memory figures, CPU-load polling and its single poller thread,
 * temperature zones, the library path and Devices.getDeviceName(). The shadow is reset before each
 * test so its counters start from zero.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pelsavia.engine.ShadowAndroidManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AndroidManagerTest {
    private FnPSActivity activity;
    private AndroidManager manager;

    @Before
    public void start() {
        ShadowAndroidManager.reset();
        // setup() runs onCreate(), which builds the manager, requests permissions and calls
        // nativeInitialize().
        activity = Robolectric.buildActivity(FnPSActivity.class).setup().get();
        manager = ShadowAndroidManager.manager;
    }

    @Test
    public void batteryTemperatureInTenthsReachesTheEngineInCelsius() {
        // The battery extra is in tenths of a degree: 365 becomes 36.5 °C.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 365));
        // Broadcasts are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(36.5f, manager.getBatteryTemperatureC(), 0.001f);
        assertEquals(1, ShadowAndroidManager.batteryChangeCount);

        // After deinitialize() a new reading of 400 must leave the count at 1, so the receiver is
        // no longer registered.
        manager.deinitialize();
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowAndroidManager.batteryChangeCount);
    }

    @Test
    public void audioPropertiesThatTheDeviceDoesNotGiveStayZero() {
        // The test device gives none of these properties, so each keeps its zero default.
        assertEquals(0, manager.audioOutputFramesPerBuffer);
        assertEquals(0, manager.audioOutputSampleRate);
        assertEquals(0, manager.audioOutputLatency);
    }

    @Test
    public void storagePermissionIsRequestedOnlyWhileNotGranted() {
        // onCreate() already asked once, since the storage permission starts ungranted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertFalse(manager.checkPermissions());
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(AndroidManager.PERMISSION_REQUEST_CODE, request.requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted no new request is made: the last request is still the same
        // object.
        manager.requestPermissions();
        assertTrue(manager.checkPermissions());
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void diskIsZeroUnlessMountedThenFromStatFs() {
        // 1000 blocks in total, 300 free and 200 available; the manager is expected to report
        // block counts times the block size.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 200);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted storage gives 0 for both figures even though stats are registered; once
        // mounted, the empty path still reads the external storage directory's stats.
        assertFalse(AndroidManager.externalMemoryAvailable());
        assertEquals(0, manager.getTotalDisk(""));
        assertEquals(0, manager.getAvailableDiskSpace(""));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Available space uses the 200 available blocks, not the 300 free ones.
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, manager.getTotalDisk(""));
        assertEquals(200L * ShadowStatFs.BLOCK_SIZE, manager.getAvailableDiskSpace(""));
    }

    @Test
    public void memoryComesFromTheActivityManager() {
        // The three MemoryInfo fields are expected back unchanged.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 3_000_000_000L;
        info.totalMem = 8_000_000_000L;
        info.threshold = 500_000_000L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);

        assertEquals(info.availMem, manager.getAvailableMemory());
        assertEquals(info.totalMem, manager.getTotalMemory());
        assertEquals(info.threshold, manager.getLowMemoryThreshold());
    }

    @Test
    public void pollingSamplesEveryCoreInZeroToOneUntilDeinitialized() throws InterruptedException {
        manager.setPerformancePolling(true);
        // Waits up to 100 × 50 ms = 5 s for one load entry per core.
        for (int i = 0; i < 100 && manager.cpu_load_.size() < manager.getNbCpus(); ++i) {
            Thread.sleep(50);
        }
        manager.deinitialize();
        // deinitialize() also turns polling off.
        assertFalse(manager.is_perf_polling_);

        Thread.sleep(300);
        // A direct update after polling stops still gives one value in [0, 1] per core, and an
        // index one past the last core reads 0.
        manager.updateCpuLoad();
        assertEquals(manager.getNbCpus(), manager.cpu_load_.size());
        for (int cpu = 0; cpu < manager.getNbCpus(); ++cpu) {
            float load = manager.getCpuLoad(cpu);
            assertTrue("cpu " + cpu + ": " + load, load >= 0 && load <= 1);
        }
        assertEquals(0f, manager.getCpuLoad(manager.getNbCpus()), 0);
    }

    @Test
    public void pollingTurnedOffAndOnAgainKeepsOnePoller() throws InterruptedException {
        // Threads already running AndroidManager's nested-class code are left out, so only pollers
        // this test starts are counted.
        Set<Thread> earlier = pollers();
        manager.setPerformancePolling(true);
        manager.setPerformancePolling(false);
        manager.setPerformancePolling(true);

        Set<Thread> started = new HashSet<>();
        // Allows up to 30 × 100 ms for exactly one new poller; turning polling off and on again
        // must not leave two.
        for (int i = 0; i < 30 && started.size() != 1; ++i) {
            Thread.sleep(100);
            started = pollers();
            started.removeAll(earlier);
        }
        manager.deinitialize();
        assertEquals(1, started.size());
    }

    /**
     * A thread counts as a poller when any frame of its stack belongs to a class nested in
     * AndroidManager.
     */
    private static Set<Thread> pollers() {
        Set<Thread> pollers = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(AndroidManager.class.getName() + "$")) {
                    pollers.add(thread.getKey());
                }
            }
        }
        return pollers;
    }

    @Test
    public void temperatureZonesAreReadBackByName() {
        // Zones are refreshed first, then one is added by hand so its name and value are known.
        manager.updateTemperatures();
        manager.temperatures_.put("test-zone", 45.0f);

        String[] zones = manager.getTemperatureZones();
        assertEquals(manager.getNbTemperatureZones(), zones.length);
        assertTrue(Arrays.asList(zones).contains("test-zone"));
        assertEquals(45.0f, manager.getTemperatureZoneValue("test-zone"), 0);
        // A zone that is not present reads 0.
        assertEquals(0f, manager.getTemperatureZoneValue("no-such-zone"), 0);
    }

    @Test
    public void sharedLibrariesLieInTheDataFolder() {
        // Expects dataDir + "/lib", not nativeLibraryDir.
        assertEquals(activity.getApplicationInfo().dataDir + "/lib", manager.getSharedLibraryPath());
    }

    @Test
    public void deviceNameJoinsTheManufacturerOnlyWhenTheModelLacksIt() {
        // The manufacturer check ignores case: "ACME Phone 2" starts with "acme" so the model
        // stands alone, while "Phone 2" becomes "acme Phone 2" and then "Acme Phone 2".
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("ACME Phone 2");
        assertEquals("ACME Phone 2", Devices.getDeviceName());

        ShadowBuild.setModel("Phone 2");
        assertEquals("Acme Phone 2", Devices.getDeviceName());
    }
}
