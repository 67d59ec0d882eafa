/*
 * Unlike the engine's activity, it creates no player view.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the engine's player activity, which the engine ships and this project does not
 * have: it only logs the intent it was started with.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("UnityPlayerActivity", "started with " + getIntent().toUri(0));
    }
}
