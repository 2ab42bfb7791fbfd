/*
 * Refreshes the content list on a background task at launch and then routes the user: to
 * IntroActivity on the first launch, to LocationActivity after that, or to a retry dialog when
 * loading failed and nothing is stored. The first-launch flag lives in the default shared
 * preferences under KEY_APP_OPENED and is set just before the intro opens.
 */
package com.fenvono.europe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.fenvono.europe.content.ContentManager;

import java.io.IOException;

/** Make sure the application is first launched in the connected state.
 *
 */
public class LoadingActivity extends Activity {

	/**
	 * Returns false when the content list update throws; otherwise it runs cleanup and returns
	 * true.
	 */
	private class LoadContentTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			ContentManager manager = new ContentManager();
			try {

                // Check if device language has changed. If it has, then flush the stored content
                if(manager.didDeviceLanguageChange(LoadingActivity.this)) {
                    manager.royalFlush(LoadingActivity.this);
                }

				manager.updateContentList(LoadingActivity.this);
			}
			catch(IOException | ContentManager.InvalidResponseCodeException e) {
				return false;
			}

			// Clean-up old content.
			manager.cleanup(LoadingActivity.this);

			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
			progressBar.setVisibility(View.INVISIBLE);
			
			ContentManager manager = new ContentManager();
			// Routing depends on stored content, not on the update result, so with content present
			// the app continues even when the update failed. With no content, a failed update
			// shows the retry dialog, while a successful update leaves the loading screen showing.
			boolean contentAvailable = manager.isContentAvailable(LoadingActivity.this);
			
			if(contentAvailable) {

				if(shouldDisplayIntro()) {
					// The flag is set before the intro starts, so later launches go straight to
					// LocationActivity even if the intro is left early.
					flagAppAsOpened();

					Intent intent = new Intent(LoadingActivity.this, IntroActivity.class);
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(LoadingActivity.this, LocationActivity.class);
					startActivity(intent);
				}
				
				finish();
			}
			else if(!result) {
				retry();
			}
		}
	}

	
	public static final String KEY_APP_OPENED = "app_opened_before";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_loading);

		new LoadContentTask().execute();
	}

	private void retry() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error)
			   .setMessage(R.string.error_downloading);
		
		builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Each retry runs a new task instance, because an AsyncTask can run only once.
				new LoadContentTask().execute();
			}
		});
		
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public boolean shouldDisplayIntro() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return !prefs.getBoolean(KEY_APP_OPENED, false);
	}
	
	public void flagAppAsOpened() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean(KEY_APP_OPENED, true);
		// commit writes the preference synchronously on the UI thread.
		editor.commit();
	}
	
}
