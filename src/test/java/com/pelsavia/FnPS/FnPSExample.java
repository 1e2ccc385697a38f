/*
 * Prints the manager's fields and queries once the activity has started, then CPU loads and
 * temperature zones after 2.5 s of polling. When a media path is given it also plays the file with
 * an attached surface and prints each reported state and the bytes each source received; without
 * -Dmedia only the manager part runs.
 */
package com.pelsavia.FnPS;

import android.graphics.SurfaceTexture;
import android.net.Uri;

import com.pelsavia.device.WavMedia;
import com.pelsavia.engine.ShadowAndroidManager;
import com.pelsavia.engine.ShadowAudioSink;
import com.pelsavia.engine.ShadowCPPMediaPlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/**
 * The start as the engine sees it: run with `mvn -q test -Dtest=FnPSExample -Dmedia=PATH.wav`.
 * It does the engine's part only: starts FnPSActivity, prints what the engine got of the
 * AndroidManager, then plays the file through ExoPlayer2Wrapper and prints the states and sources.
 */
@RunWith(RobolectricTestRunner.class)
public class FnPSExample {
    /**
     * The native pointer under which the shadows record this player's sources.
     */
    private static final long PLAYER_PTR = 1L;

    @Test
    public void run() throws Exception {
        String media = System.getProperty("media");
        File file = media != null ? new File(media) : null;
        // Only an existing file is registered with WavMedia.
        if (file != null && file.isFile()) {
            WavMedia.register(file);
        }

        ActivityController<FnPSActivity> controller = Robolectric.buildActivity(FnPSActivity.class).setup();
        FnPSActivity activity = controller.get();
        AndroidManager manager = ShadowAndroidManager.manager;
        System.out.println("package " + manager.packageName + ", app " + manager.applicationName
                + ", version " + manager.applicationVersionName + " (" + manager.applicationVersion + ")");
        System.out.println("activity " + manager.activityName + ", apk " + manager.apkLocation);
        System.out.println("device " + manager.deviceType + ", sdk " + manager.deviceSdk + ", OS " + manager.deviceOSVersion
                + ", locale " + manager.fullLocale);
        System.out.println("audio out: " + manager.audioOutputFramesPerBuffer + " frames, "
                + manager.audioOutputSampleRate + " Hz, latency " + manager.audioOutputLatency);
        System.out.println("data folder " + manager.dataFolderRoot + ", libraries " + manager.getSharedLibraryPath());
        System.out.println("memory: available " + manager.getAvailableMemory() + ", total " + manager.getTotalMemory()
                + ", low threshold " + manager.getLowMemoryThreshold());
        System.out.println("disk: available " + manager.getAvailableDiskSpace("") + ", total " + manager.getTotalDisk("")
                + ", external " + AndroidManager.externalMemoryAvailable());

        manager.setPerformancePolling(true);
        // Gives the poller time to take samples before the loads are read.
        Thread.sleep(2500);
        StringBuilder loads = new StringBuilder();
        for (int cpu = 0; cpu < manager.getNbCpus(); ++cpu) {
            loads.append(' ').append(manager.getCpuLoad(cpu));
        }
        System.out.println(manager.getNbCpus() + " CPUs, load:" + loads);
        for (String zone : manager.getTemperatureZones()) {
            System.out.println("temperature " + zone + ": " + manager.getTemperatureZoneValue(zone) + " C");
        }

        if (file != null) {
            ExoPlayer2Wrapper wrapper = new ExoPlayer2Wrapper(PLAYER_PTR, activity, 1);
            wrapper.setContentUri(Uri.fromFile(file));
            // Attached before initialize() so the new player gets the surface at once.
            wrapper.attachToSurface(new SurfaceTexture(0));
            wrapper.initialize();
            wrapper.startMovie();
            WavMedia.play(wrapper, 60000);
            // States appear in the order the engine received them, and only as changes, since
            // setState() skips repeats.
            for (int state : ShadowCPPMediaPlayerListener.states) {
                System.out.println(PlayerWrapperInterface.Helper.stateToString(state));
            }
            List<Integer> roles = ShadowCPPMediaPlayerListener.roles.get(PLAYER_PTR);
            // Source IDs are indexes into the recorded roles; roles is null when the audio stayed
            // internal, so nothing is printed, and a source that got no bytes shows 0.
            for (int id = 0; roles != null && id < roles.size(); ++id) {
                System.out.println("source " + id + ": role 0x" + Integer.toHexString(roles.get(id))
                        + ", " + ShadowAudioSink.bytes.getOrDefault(id, 0L) + " bytes");
            }
            wrapper.release();
        }
        controller.destroy();
    }
}
