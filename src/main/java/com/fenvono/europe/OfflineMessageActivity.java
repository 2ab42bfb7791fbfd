/*
 * Shows an offline notice and closes itself if a connected network is found at start-up; the check
 * runs only once, so the screen stays open if a connection appears later.
 */
package com.fenvono.europe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class OfflineMessageActivity extends LREActivity {
	
	public final int OFFLINE_REQUEST_CHECKER = 8562;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_offline_message);
		setupDefaultUI();
		
		// Checks connectivity once, off the UI thread. If connected, this screen closes.
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (isNetworkAvailable()) {
					// finish is posted to the UI thread rather than called from the worker thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Returns false both when there is no active network and when one exists but is not connected.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
