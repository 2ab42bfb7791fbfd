package com.fenvono.europe;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvono.europe.content.Content;
import com.fenvono.europe.content.ContentItem;
import com.fenvono.europe.content.ContentManager;
import com.fenvono.europe.content.Image;
import com.fenvono.europe.ui.utils.LREToast;

import java.io.IOException;
import java.util.ArrayList;

public class GalleryActivity extends LREActivity {
	////////////////////////////////////////////////////////////////////////////////
	// Members                                                                   //
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Holds the image contents passed to the gallery
	 */
	private ArrayList<Content> mImages;
	
	/**
	 * Hols all the photos fragments for the gallery
	 */
	private ArrayList<GalleryPhotoFragment> mPhotos = new ArrayList<GalleryPhotoFragment>();
	
	/**
	 * Indicates if we need to get persistent objects only 
	 */
	private boolean mPersistentOnly = false;
	
	
	////////////////////////////////////////////////////////////////////////////////
	// Callables                                                                 //
	//////////////////////////////////////////////////////////////////////////////
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);
		
		// An unchecked cast: the extra is taken to be a serialized ArrayList of Content, as
		// DetailActivity's photo button sends.
		mImages = (ArrayList<Content>) getIntent().getSerializableExtra("content");
		mPersistentOnly = getIntent().getBooleanExtra("persistent", false);
		
		// The pager gets its adapter only when this task completes; until then it has no pages.
		new LoadPhotosItemTask().execute(mImages);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Internal classes                                                          //
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Loads the image items and creates a fragment for each photo
	 */
	private class LoadPhotosItemTask extends AsyncTask<ArrayList<Content>, Void, ArrayList<ContentItem>> {
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected ArrayList<ContentItem> doInBackground(ArrayList<Content>... params) {
			ContentManager contentManager = new ContentManager();
			
			try {
				// Any of the three checked failures is printed and turns into a null result, which
				// onPostExecute treats as a load error. A partial list is never returned.
				return contentManager.getContentItems(GalleryActivity.this, params[0], mPersistentOnly);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ContentManager.InvalidResponseCodeException e) {
				e.printStackTrace();
			} catch (ContentManager.ContentItemNotFoundException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(ArrayList<ContentItem> result) {
			super.onPostExecute(result);
			
			// On a null result no fragments are made and the pager never gets an adapter; a toast
			// says the photos could not be loaded.
			if (result != null) {
				for (int i = 0; i < result.size(); i++) {
					// Each loaded item is cast to Image, so every entry passed in must load as an
					// Image or this throws ClassCastException.
					Image image = (Image) result.get(i);
					
					Bundle args = new Bundle();
					args.putSerializable("image", image);
					// The persistent flag travels in the fragment's arguments so the fragment can
					// pass it to its own image task.
					args.putBoolean("persistent", mPersistentOnly);
					
					GalleryPhotoFragment fragment = new GalleryPhotoFragment();
					fragment.setArguments(args);
					
					mPhotos.add(fragment);
				}
				
				// The adapter is built after mPhotos is complete, so getCount is final when the
				// pager first asks for it.
				GalleryPagerAdapter adapter = new GalleryPagerAdapter(getSupportFragmentManager());
			    ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
			    pager.setAdapter(adapter);
			} else {
				new LREToast(GalleryActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Internal classes                                                          //
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Pager adapter serving the photo fragments
	 */
	private class GalleryPagerAdapter extends FragmentStatePagerAdapter {
		public GalleryPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

		@Override
		public Fragment getItem(int position) {
			// The pager gets back the fragment instances built in onPostExecute, indexed by page
			// position.
			return mPhotos.get(position);
		}

		@Override
		public int getCount() {
			return mPhotos.size();
		}
	}
	
	
	/**
	 * Shows a single photo with its info
	 */
	public static class GalleryPhotoFragment extends Fragment {
		////////////////////////////////////////////////////////////////////////////////
		// Members                                                                   //
		//////////////////////////////////////////////////////////////////////////////
		/**
		 * Holds a new instance of the content manager
		 */
		private ContentManager mContentManager = new ContentManager();
		
		
		////////////////////////////////////////////////////////////////////////////////
		// Callables                                                                 //
		//////////////////////////////////////////////////////////////////////////////
		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_gallery_photo, container, false);
			
			final ImageView photo = (ImageView) v.findViewById(R.id.photo); 
			final LinearLayout photoInfo = (LinearLayout) v.findViewById(R.id.photo_info);
			TextView title = (TextView) v.findViewById(R.id.photo_title);
			TextView description = (TextView) v.findViewById(R.id.photo_description);
			TextView copyright = (TextView) v.findViewById(R.id.photo_copyright);
			
			// The "image" and "persistent" arguments are set when the fragment is created in
			// onPostExecute.
			Image image = (Image) getArguments().getSerializable("image");
			
			// Get the photo
			if (image.getUrl() != null) {
				// Unlike the list thumbnails, this task is executed directly and asks for up to
				// 1000 by 1000. The image's content header is passed as the owning content.
				mContentManager.new GetImageForImageViewTask(getActivity(), image.getContentHeader(), image.getUrl(), getArguments().getBoolean("persistent"), photo, 1000, 1000).execute();
			}
			
			// Null fields are skipped, so those text views keep whatever text the layout defines.
			if (image.getContentHeader().getTitle() != null) {
				title.setText(image.getContentHeader().getTitle());
			}
			
			if (image.getContentHeader().getDescription() != null) {
				description.setText(image.getContentHeader().getDescription());
			}
			
			if (image.getCopyright() != null) {
				copyright.setText(image.getCopyright());
			}
			
			// Toggle the photo info on tap
			photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any visibility other than GONE, including INVISIBLE, counts as shown, so a
					// tap hides the info panel.
					if (photoInfo.getVisibility() == View.GONE) {
						photoInfo.setVisibility(View.VISIBLE);
					} else {
						photoInfo.setVisibility(View.GONE);
					}
				}
			});
			
			return v;
		}
	}
}
