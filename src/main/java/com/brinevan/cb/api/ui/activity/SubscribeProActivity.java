package com.brinevan.cb.api.ui.activity;

import android.app.Activity;

/**
 * The pro subscription's purchase screen.
 */
public class SubscribeProActivity extends Activity {
}
