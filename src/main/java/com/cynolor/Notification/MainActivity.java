package com.cynolor.Notification;

import android.app.Activity;

/**
 * @file Notification/MainActivity.java
 * The screen that VersionUpdate hands on to
 */
public class MainActivity extends Activity {
}
