/*
 * Each creation of this activity, a recreation included, calls start on the app's device manager.
 */
package com.melrizo.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: starts the device manager.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().deviceManager.start();
    }
}
