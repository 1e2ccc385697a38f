package com.pelsavia.FnPS;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * The start: loads the engine, reports the device and app to it, and asks for storage.
 */
public class FnPSActivity extends Activity {
    static {
        System.loadLibrary("FnPS");
    }

    private AndroidManager manager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = new AndroidManager(this, this, new Handler());
        manager.requestPermissions();
        AndroidManager.nativeInitialize(manager);
    }

    @Override
    protected void onDestroy() {
        manager.deinitialize();
        AndroidManager.nativeDeinitialize();
        super.onDestroy();
    }
}
