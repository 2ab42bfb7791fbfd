package com.fenvono.europe;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvono.europe.content.Audio;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.ui.utils.LREToast;

import java.io.IOException;

/**
 * Plays the audio item passed under "content". The item and its player load in the background;
 * the player is released when the screen is destroyed.
 */
public class AudioActivity extends LREActivity {
	////////////////////////////////////////////////////////////////////////////////
	// Members                                                                   //
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Holds the audio content passed to the screen
	 */
	private Content mContent;
	
	/**
	 * Indicates if we need to get persistent objects only 
	 */
	private boolean mPersistentOnly = false;
	
	/**
	 * Holds the prepared player, null until it has loaded and after the screen is destroyed
	 */
	private MediaPlayer mPlayer;
	
	/**
	 * Starts and pauses the player; it stays disabled until the player is ready
	 */
	private Button mPlayPauseButton;
	
	/**
	 * Loads the item and its player, cancelled when the screen is destroyed before it finishes
	 */
	private LoadAudioTask mLoadAudioTask;
	
	
	////////////////////////////////////////////////////////////////////////////////
	// Callables                                                                 //
	//////////////////////////////////////////////////////////////////////////////
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_audio);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		setActionBarTitle(getString(R.string.title_audio));
		
		// The extra must be a Content, as MediaOverviewActivity passes the tapped item.
		mContent = (Content) getIntent().getSerializableExtra("content");
		mPersistentOnly = getIntent().getBooleanExtra("persistent", false);
		
		mPlayPauseButton = (Button) findViewById(R.id.audio_play_pause);
		mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer == null) {
					return;
				}
				
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				} else {
					mPlayer.start();
				}
				updatePlayPauseButton();
			}
		});
		updatePlayPauseButton();
		
		mLoadAudioTask = new LoadAudioTask();
		mLoadAudioTask.execute(mContent);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// A task still running releases its player in onCancelled instead of handing it over.
		mLoadAudioTask.cancel(false);
		
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Shows audio_pause while the player plays and audio_play otherwise
	 */
	private void updatePlayPauseButton() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayPauseButton.setText(R.string.audio_pause);
		} else {
			mPlayPauseButton.setText(R.string.audio_play);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Internal classes                                                          //
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Loads the audio item and a prepared player for its file
	 */
	private class LoadAudioTask extends AsyncTask<Content, Void, MediaPlayer> {
		
		/**
		 * The loaded item, null when it could not be loaded
		 */
		private Audio mAudio;
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected MediaPlayer doInBackground(Content... params) {
			ContentManager contentManager = new ContentManager();
			
			try {
				// The cast assumes items opened for media type 31 are Audio.
				mAudio = (Audio) contentManager.getContentItem(AudioActivity.this, params[0], mPersistentOnly);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ContentManager.InvalidResponseCodeException e) {
				e.printStackTrace();
			} catch (ContentManager.ContentItemNotFoundException e) {
				e.printStackTrace();
			}
			
			if (mAudio == null || mAudio.getUrl() == null) {
				return null;
			}
			
			// Null when the file is neither cached nor obtainable.
			return contentManager.getAudioFile(AudioActivity.this, mAudio.getContentHeader(), mAudio.getUrl(), mPersistentOnly);
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(MediaPlayer result) {
			super.onPostExecute(result);
			
			findViewById(R.id.progress).setVisibility(View.GONE);
			
			// Without the item there is nothing to show, so the screen closes.
			if (mAudio == null) {
				new LREToast(AudioActivity.this, getString(R.string.error_downloading), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			
			TextView title = (TextView) findViewById(R.id.audio_title);
			TextView copyright = (TextView) findViewById(R.id.audio_copyright);
			
			if (mAudio.getContentHeader().getTitle() != null) {
				title.setText(mAudio.getContentHeader().getTitle());
			}
			
			if (mAudio.getCopyright() != null) {
				copyright.setText(mAudio.getCopyright());
			}
			
			// Without a player the title and copyright stay, and the button stays disabled.
			if (result == null) {
				new LREToast(AudioActivity.this, getString(R.string.error_downloading), Toast.LENGTH_SHORT).show();
				return;
			}
			
			mPlayer = result;
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					updatePlayPauseButton();
				}
			});
			
			mPlayPauseButton.setEnabled(true);
			updatePlayPauseButton();
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled(java.lang.Object)
		 */
		@Override
		protected void onCancelled(MediaPlayer result) {
			super.onCancelled(result);
			
			// The screen is gone, so the player is released right away.
			if (result != null) {
				result.release();
			}
		}
	}
}
