package com.brinevan.cb.api.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MainScreenBroadcastReceiver extends BroadcastReceiver {
	private final Main activity;
	
	public MainScreenBroadcastReceiver(Main main) {
		activity = main;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		activity.handleBroadcast();
	}
}
