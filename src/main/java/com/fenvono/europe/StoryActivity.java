/*
 * Shows stories as swipeable pages. onCreate attaches an empty FragmentStatePagerAdapter to the
 * ViewPager. Each onResume starts LoadStoriesTask, which fetches stories through ContentManager
 * off the main thread and then hands the list to the adapter, or shows a toast and closes the
 * activity when the result is null. Each page is a StoryFragment that gets its Content through its
 * arguments under "content". The fragment loads the image asynchronously, fills title, description
 * and related counts, and opens StoryDetailActivity with the same Content when tapped.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvono.europe.cache.CacheManager;
import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.ui.utils.LREToast;

import java.util.ArrayList;

public class StoryActivity extends LREActivity {

    private StoriesPagerAdapter mStoryPagerAdapter;
    private ViewPager mStoryPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_story);

        setupDefaultUI();

        setActionBarTitle(getString(R.string.stories));

        TextView headerText = (TextView) findViewById(R.id.header_text);
        headerText.setText(getString(R.string.stories_about_big_events));

        // The adapter starts with an empty list, so the pager shows no pages until LoadStoriesTask
        // delivers data.
        mStoryPagerAdapter = new StoriesPagerAdapter(getSupportFragmentManager());

        mStoryPager = (ViewPager) findViewById(R.id.story_pager);
        mStoryPager.setAdapter(mStoryPagerAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task is created on every resume because an AsyncTask instance can only be executed
        // once, and reloading here refreshes the pages each time the activity returns to the
        // foreground.
        LoadStoriesTask task = new LoadStoriesTask();
        task.execute();
    }

    private class LoadStoriesTask extends AsyncTask<Void, Void, ArrayList<Content>> {

        @Override
        protected ArrayList<Content> doInBackground(Void... params) {
            ContentManager contentManager = new ContentManager();
            return contentManager.getStories(StoryActivity.this);
        }

        @Override
        protected void onPostExecute(ArrayList<Content> data) {
            super.onPostExecute(data);

            // Null is treated differently from an empty list: an empty list keeps the activity
            // open with zero pages, while null shows the toast and finishes.
            if(data == null) {
                new LREToast(StoryActivity.this, "*No stories found*", Toast.LENGTH_SHORT).show();
                StoryActivity.this.finish();
                return;
            }

            // setContent swaps in this list reference, and notifyDataSetChanged must follow so the
            // pager re-reads getCount and rebuilds its pages.
            mStoryPagerAdapter.setContent(data);
            mStoryPagerAdapter.notifyDataSetChanged();
        }

    }

    private class StoriesPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Content> mContent = new ArrayList<Content>();

        public StoriesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a fresh fragment per position and passes the Content through arguments, which the
         * framework keeps when it recreates the fragment from saved state.
         */
        @Override
        public Fragment getItem(int position) {
            Content content = mContent.get(position);

            Fragment storyFragment = StoryFragment.newInstance();
            Bundle data = new Bundle();
            data.putSerializable("content", content);
            storyFragment.setArguments(data);
            return storyFragment;
        }

        @Override
        public int getCount() {
            return mContent.size();
        }

        public void setContent(ArrayList<Content> content) {
            this.mContent = content;
        }
    }

    /**
     * Static so the framework can instantiate it without an enclosing activity instance.
     */
    public static class StoryFragment extends Fragment {

        private ContentManager mContentManager;

        public static StoryFragment newInstance() {
            return new StoryFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Created lazily once per fragment instance and reused when the view is recreated.
            if(mContentManager == null) {
                mContentManager = new ContentManager();
            }

            final Content content = (Content) getArguments().getSerializable("content");
            // The related counts are read synchronously on the calling thread during view
            // creation, unlike the image below.
            CacheManager.RelatedContentCount relatedContent = mContentManager.getRelatedContentCount(getActivity(), content.getId());

            // Inflate story fragment layout
            View view = inflater.inflate(R.layout.fragment_story, container, false);

            // The captured final content is passed to the detail screen, so it shows the same
            // object this page displays.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), StoryDetailActivity.class);
                    intent.putExtra("content", content);
                    startActivity(intent);
                }
            });

            ImageView thumbnail = (ImageView)view.findViewById(R.id.story_image);
            // The image loads asynchronously into the thumbnail, so this method returns the view
            // before the picture appears.
            ContentManager.GetImageForImageViewTask task = mContentManager.new GetImageForImageViewTask(getActivity(), content, content.getImageUrl(),
                    false, thumbnail, 1000, 1000);
            task.execute();

            TextView title = (TextView)view.findViewById(R.id.story_title);
            TextView subTitle = (TextView)view.findViewById(R.id.story_sub_title);
            TextView relatedSpotTextView = (TextView)view.findViewById(R.id.story_related_spots);
            TextView relatedPoiTextView = (TextView)view.findViewById(R.id.story_related_pois);
            TextView relatedBioTextView = (TextView)view.findViewById(R.id.story_related_biographys);

            title.setText(content.getTitle());
            subTitle.setText(content.getDescription());
            // Each count updates its view only when positive; at zero the view keeps the text,
            // icon and colour from the layout. For example, spots 3 and pois 0 shows "3" with the
            // blue spot icon and leaves the poi view unchanged.
            if(relatedContent.spots > 0) {
                relatedSpotTextView.setText(Long.toString(relatedContent.spots));
                relatedSpotTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_spot_blue, 0, 0);
                relatedSpotTextView.setTextColor(getResources().getColor(R.color.liberation_route_main_blue));
            }
            if(relatedContent.pois > 0) {
                relatedPoiTextView.setText(Long.toString(relatedContent.pois));
                relatedPoiTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_poi_blue, 0, 0);
                relatedPoiTextView.setTextColor(getResources().getColor(R.color.liberation_route_main_blue));
            }
            if(relatedContent.biographies > 0) {
                relatedBioTextView.setText(Long.toString(relatedContent.biographies));
                relatedBioTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_bio_blue, 0, 0);
                relatedBioTextView.setTextColor(getResources().getColor(R.color.liberation_route_main_blue));
            }

            return view;
        }
    }
}
