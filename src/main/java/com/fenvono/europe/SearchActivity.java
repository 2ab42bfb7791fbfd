/*
 * Runs a database search on each edit of the query box and lists the hits, with an icon for each
 * content type. Every text change cancels the task in flight and starts a new SearchContentTask,
 * whose result replaces the SearchAdapter list on the main thread. An empty query clears the list
 * instead. Tapping a hit picks the detail activity from the item's type and passes the Content as
 * the "content" extra.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;

import java.util.ArrayList;

/**
 * An activity to search the database
 */
public class SearchActivity extends LREActivity {
	private SearchAdapter mSearchAdapter;
	/**
	 * The task started by the latest edit, kept so that the next change can cancel it; it is null
	 * until the first edit.
	 */
	private SearchContentTask mSearchTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search);

		mSearchAdapter = new SearchAdapter();
		ListView searchResultView = (ListView) findViewById(R.id.search_results);
		searchResultView.setAdapter(mSearchAdapter);

		EditText searchView = (EditText) findViewById(R.id.search_query);
		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every text change cancels the previous search and starts its own, so only the
				// latest query's results land.
				if (mSearchTask != null) {
					// cancel(false) does not interrupt searchContent if it is already running, but
					// a cancelled AsyncTask skips onPostExecute, so its result never reaches the
					// adapter.
					mSearchTask.cancel(false);
				}
				// A query cleared to length 0 starts no task, and the list is emptied at once.
				if (s.toString().length() > 0) {
					// Start a search
					mSearchTask = new SearchContentTask();
					mSearchTask.execute(s.toString());
				} else {
					// Clear the search results
					mSearchAdapter.removeContentAndNotify();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchResultView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Content content = mSearchAdapter.getItem(position);
				Intent detailIntent;
				// Only these four types open a detail screen; any other type matches no case, and
				// the click does nothing.
				switch (content.getType()) {
				case Content.TYPE_STORY:
					detailIntent = new Intent(SearchActivity.this,
							StoryDetailActivity.class);
					detailIntent.putExtra("content", content);
					startActivity(detailIntent);
					break;
				case Content.TYPE_SPOT:
					detailIntent = new Intent(SearchActivity.this,
							SpotDetailActivity.class);
					detailIntent.putExtra("content", content);
					startActivity(detailIntent);
					break;
				case Content.TYPE_BIO:
					detailIntent = new Intent(SearchActivity.this,
							BiographyDetailActivity.class);
					detailIntent.putExtra("content", content);
					startActivity(detailIntent);
					break;
				case Content.TYPE_POI:
					detailIntent = new Intent(SearchActivity.this,
							PoiDetailActivity.class);
					detailIntent.putExtra("content", content);
					startActivity(detailIntent);
					break;
				}
			}
		});
	}

	/**
	 * Background task that will query the search results
	 */
	private class SearchContentTask extends
			AsyncTask<String, Void, ArrayList<Content>> {

		@Override
		protected ArrayList<Content> doInBackground(String... params) {
			// execute here always passes one query, so this check matters only when the task is
			// started with no arguments, in which case it returns null.
			if (params.length > 0) {
				String searchQuery = params[0];
				ContentManager contentManager = new ContentManager();
				return contentManager.searchContent(SearchActivity.this, searchQuery);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Content> result) {
			super.onPostExecute(result);
			
			// A null result empties the list rather than leaving the previous hits on screen.
			if (result == null) {
				mSearchAdapter.removeContentAndNotify();
			} else {
				mSearchAdapter.setContentAndNotify(result);
			}
		}
	}

	/**
	 * ListView adapter for the search query
	 */
	private class SearchAdapter extends BaseAdapter {
		private ArrayList<Content> mContent;

		public SearchAdapter() {
			// Starts with a real empty list so that getCount and removeContentAndNotify work
			// before any search has run.
			mContent = new ArrayList<Content>();
		}

		public void setContentAndNotify(ArrayList<Content> content) {
			// Holds the returned list itself, so a later removeContentAndNotify clears that same
			// list object.
			mContent = content;
			notifyDataSetChanged();
		}

		public void removeContentAndNotify() {
			// Empties the held list in place instead of swapping in a new one, then triggers a
			// redraw.
			mContent.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mContent.size();
		}

		@Override
		public Content getItem(int position) {
			return mContent.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so the title and icon are set again below for each
			// position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_row_search_item, null);
			}

			TextView searchResult = (TextView) convertView
					.findViewById(R.id.search_result);
			// The left icon is chosen from the item type; a type outside the four cases leaves
			// whatever icon the recycled row already had.
			searchResult.setText(getItem(position).getTitle());

			// Add the correct icon for the search result item
			switch (getItem(position).getType()) {
			case Content.TYPE_STORY:
				searchResult
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.icon_story_grey, 0, 0, 0);
				break;
			case Content.TYPE_SPOT:
				searchResult
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.icon_spot_grey, 0, 0, 0);
				break;
			case Content.TYPE_BIO:
				searchResult
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.icon_bio_grey, 0, 0, 0);
				break;
			case Content.TYPE_POI:
				searchResult
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.icon_poi_grey, 0, 0, 0);
				break;
			}

			return convertView;
		}
	}
}
