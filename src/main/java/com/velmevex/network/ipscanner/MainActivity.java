package com.velmevex.network.ipscanner;

import android.app.Activity;

/** Launcher screen that the scan notification reopens. */
public final class MainActivity extends Activity {}
