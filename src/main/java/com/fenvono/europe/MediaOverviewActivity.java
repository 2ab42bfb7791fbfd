/*
 * Lists the content items passed in the "content" extra by title and opens the chosen one
 * according to the media type extra. Audio items start AudioActivity with the item and the
 * "persistent" flag. Video items run LoadVideoIntentTask, which fetches the full item while a
 * progress dialog that can't be cancelled is shown. That task then opens the video's URL in a
 * viewer only if the URL is valid and contains "youtube". Any other media type does nothing on
 * click.
 */
package com.fenvono.europe;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentItem;
import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.content.Video;

import java.io.IOException;
import java.util.ArrayList;

public class MediaOverviewActivity extends LREActivity {
	private MediaAdapter mMediaAdapter;

	/**
	 * Stays -1 when the extra is missing; that matches neither case in the click handler, so
	 * clicks do nothing.
	 */
	private int mMediaType = -1;
	
	private boolean mPersistentOnly;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.layout_audio_overview);
	    
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setHomeButtonEnabled(true);
	    setActionBarTitle(getIntent().getStringExtra("title"));
	    
	    mMediaType = getIntent().getIntExtra("mediaType", -1);
	    ArrayList<Content> data = (ArrayList<Content>) getIntent().getSerializableExtra("content");
	    // Passed on to AudioActivity and to ContentManager when a video item is fetched.
	    mPersistentOnly = getIntent().getBooleanExtra("persistent", false);
	    
	    mMediaAdapter = new MediaAdapter(data);
	    ListView audioList = (ListView) findViewById(R.id.audio_list);
	    audioList.setAdapter(mMediaAdapter);
	    audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch(mMediaType) {
				case Content.TYPE_AUDIO:
					Intent intent = new Intent(MediaOverviewActivity.this, AudioActivity.class);
					intent.putExtra("content", mMediaAdapter.getItem(position));
					intent.putExtra("persistent", mPersistentOnly);
					startActivity(intent);
					
					break;
					
				case Content.TYPE_VIDEO:
					// The item is fetched in the background because getContentItem may do I/O, as
					// its IOException shows.
					new LoadVideoIntentTask().execute(mMediaAdapter.getItem(position));
					
					break;
				}

			}
		});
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
	
	private class LoadVideoIntentTask extends AsyncTask<Content, Void, ContentItem> {

		private ProgressDialog mProgress;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = new ProgressDialog(MediaOverviewActivity.this);
			mProgress.setMessage(getString(R.string.loading));
			mProgress.setCancelable(false);
			mProgress.show();
		}
		
		@Override
		protected ContentItem doInBackground(Content... params) {
			ContentManager manager = new ContentManager();
			try {
				return manager.getContentItem(MediaOverviewActivity.this, params[0], mPersistentOnly);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ContentManager.InvalidResponseCodeException e) {
				e.printStackTrace();
			} catch (ContentManager.ContentItemNotFoundException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(ContentItem result) {
			super.onPostExecute(result);
			
			if(result != null) {
				// Cast to Video because only video clicks start this task.
				Video video = (Video) result;
				if(video.getUrl() != null && video.getUrl().length() > 0 && URLUtil.isValidUrl(video.getUrl())){
					if(video.getUrl().contains("youtube")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.getUrl())));							
					}
				}
			}
			// The dialog is dismissed on every path, including a null result, an invalid URL or a
			// URL without "youtube".
			mProgress.dismiss();
		}
		
	}
	
	private class MediaAdapter extends BaseAdapter {
		private ArrayList<Content> mMediaData = new ArrayList<Content>();
		
		public MediaAdapter(ArrayList<Content> data) {
			// Keeps the caller's list itself, replacing the empty list set at the declaration.
			mMediaData = data;
		}

		@Override
		public int getCount() {
			return mMediaData.size();
		}

		@Override
		public Content getItem(int index) {
			return mMediaData.get(index);
		}

		@Override
		public long getItemId(int position) {
			// Row ids come from each item's Content id.
			return getItem(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is, and only its title text is reset.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_row_audio, null);
			}
			
			TextView title = (TextView) convertView.findViewById(R.id.audio_title);
			title.setText(getItem(position).getTitle());
			
			return convertView;
		}
		
	}
}
