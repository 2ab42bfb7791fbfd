/*
 * Coordinates content between a local cache and a remote content service. Headers come from a
 * cached content list that is refreshed only when it has expired. Full items are fetched in one
 * batched POST, and only for headers the cache lacks. Images, audio and static map images are kept
 * as files and read back as bitmaps or media players. ContentManager has no fields of its own;
 * each method creates fresh CacheManager, CacheFileManager or ContentClient instances. Callers
 * usually run updateContentList first, then header queries such as getStories or getNearbyContent,
 * then getContentItem(s). saveContentItemPersistent stores an item and its dependents for offline
 * use, and cleanup or royalFlush prune or clear the cache.
 */
package com.fenvono.europe.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.fenvono.europe.cache.CacheFileManager;
import com.fenvono.europe.cache.CacheManager;
import com.fenvono.europe.location.GoogleStaticMapManager;
import com.fenvono.europe.network.ContentClient;
import com.fenvono.europe.persistent.PersistentManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class ContentManager {
	/**
	 * Thrown by the two download methods when the server answers with any status other than 200
	 * OK. Because it is an inner class, it is created from an instance method of this manager.
	 */
	public class InvalidResponseCodeException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Thrown by getContentItem when the cache still holds no item for the header after any
	 * download attempt.
	 */
	public class ContentItemNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Sorts headers by distance from a fixed point, nearest first. Headers without a location sort
	 * before every located one, and two unlocated headers compare as equal.
	 */
	public class DistanceComparator implements Comparator<Content> {
		private double mLatitude;
		private double mLongitude;

		public DistanceComparator(double latitude, double longitude) {
			mLatitude = latitude;
			mLongitude = longitude;
		}

		@Override
		public int compare(Content lhs, Content rhs) {
			int result = 0;

			// Example: lhs has no location and rhs has one, so the result is -1 and lhs sorts
			// first. If both lack a location, result stays 0.
			if (lhs.hasLocation() || rhs.hasLocation()) {
				if (!lhs.hasLocation()) {
					result = -1;
				} else if (!rhs.hasLocation()) {
					result = 1;
				} else {
					// Distances are recomputed on every comparison; neither header caches its
					// distance.
					double distanceLhs = lhs.getDistance(mLatitude, mLongitude);
					double distanceRhs = rhs.getDistance(mLatitude, mLongitude);

					if (distanceLhs > distanceRhs) {
						result = 1;
					} else if (distanceLhs < distanceRhs) {
						result = -1;
					}
				}
			}

			return result;
		}

	}

	/**
	 * Loads a bitmap through getImageFile in doInBackground, off the UI thread, then sets it on
	 * the target view on the UI thread. A null bitmap or a null view leaves the view unchanged.
	 */
	public class GetImageForImageViewTask extends AsyncTask<Void, Void, Bitmap> {
		private Context mContext;
		private Content mContent;
		private String mUrl;
		private boolean mPersistent;
		private int mWidth;
		private int mHeight;
		private ImageView mImageView;

		public GetImageForImageViewTask(Context context, Content content, String url, boolean persistent, ImageView imageView, int width, int height) {
			mContext = context;
			mContent = content;
			mUrl = url;
			mPersistent = persistent;
			mImageView = imageView;
			mWidth = width;
			mHeight = height;
		}
		
		/**
		 * Key used by ImageViewLoader to match tasks for the same view. Every task without a view
		 * shares the key 0.
		 */
		public int getImageViewHashCode() {
			return mImageView != null ? mImageView.hashCode() : 0;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap image = getImageFile(mContext, mContent, mUrl, mPersistent, mWidth, mHeight);

			return image;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// AsyncTask skips this callback for a task that was cancelled, so a superseded task
			// never overwrites the image of a view that has a newer request.
			super.onPostExecute(result);

			if (result != null && mImageView != null) {
				mImageView.setImageBitmap(result);
			}
		}
	}

	/**
	 * Keeps at most one tracked task per view key. Each new request replaces and cancels the older
	 * request for the same view, for example when a list row's ImageView is reused for another
	 * item.
	 */
	public class ImageViewLoader {
		private ArrayList<GetImageForImageViewTask> mList = new ArrayList<GetImageForImageViewTask>();

		public void getImage(GetImageForImageViewTask task) {
			Iterator<GetImageForImageViewTask> iterator = mList.iterator();

			// search for existing tasks with the same image view
			// if found, cancel it and remove
			while (iterator.hasNext()) {
				GetImageForImageViewTask existingTask = iterator.next();

				if (task.getImageViewHashCode() == existingTask.getImageViewHashCode()) {
					// cancel(false) does not interrupt a download that is already running; it only
					// prevents onPostExecute from setting that result.
					existingTask.cancel(false);
					iterator.remove();
					// Stopping at the first match is enough, because every add has already removed
					// any earlier task with the same key.
					break;
				}
			}

			mList.add(task);
			// An AsyncTask can be executed only once, so callers must pass a newly created task
			// each time.
			task.execute();
		}
	}

	public boolean isContentAvailable(Context context) {
		CacheManager cacheManager = new CacheManager();

		return cacheManager.isContentListAvailable(context);
	}

	public boolean didDeviceLanguageChange(Context context) {
		CacheManager cacheManager = new CacheManager();

		return cacheManager.didDeviceLanguageChange(context);
	}

	/**
	 * Downloads only when the cache reports the list as expired. A null download result, caused by
	 * a malformed URL, leaves the cached list as it is. IOException and
	 * InvalidResponseCodeException reach the caller.
	 */
	public void updateContentList(Context context) throws IOException, InvalidResponseCodeException {
		CacheManager cacheManager = new CacheManager();
		if (cacheManager.isContentListExpired(context)) {
			String json = downloadContentList();

			if (json != null) {
				cacheManager.saveContentList(context, json);
			}
		}
	}

	private String downloadContentList() throws IOException, InvalidResponseCodeException {
		HttpURLConnection connection = null;

		String json = null;

		try {
			ContentClient client = new ContentClient();
			// The list is requested in the device's current language code, for example "de". Item
			// downloads later reuse the language stored with the list.
			URL url = client.getContentListUrl(Locale.getDefault().getLanguage());
			connection = client.createGetRequest(url);
			connection.connect();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				json = client.readStream(connection.getInputStream());
			} else {
				// This exception is not caught by the MalformedURLException handler. It propagates
				// after the finally block disconnects.
				throw new InvalidResponseCodeException();
			}
		} catch (MalformedURLException e) {
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return json;
	}

	/**
	 * With checkPersistentOnly set, nothing is downloaded, and the item must already be stored as
	 * persistent. Otherwise ContentItemNotFoundException is thrown. Without the flag, an uncached
	 * item is fetched first and then read back through the cache, so the returned object always
	 * comes from the cache layer.
	 */
	public ContentItem getContentItem(Context context, Content content, boolean checkPersistentOnly) throws IOException, InvalidResponseCodeException, ContentItemNotFoundException {
		CacheManager cacheManager = new CacheManager();
		// download it if not cached and not restricted to persistent content
		if (!cacheManager.isContentItemCached(context, content, checkPersistentOnly) && !checkPersistentOnly) {
			ArrayList<Content> contentItems = new ArrayList<Content>();
			contentItems.add(content);

			// Uses the language saved with the content list rather than the device language, so
			// the item text matches the headers already shown.
			String json = downloadContentItems(context, cacheManager.getContentListLanguage(context), contentItems);

			if (json != null) {
				cacheManager.saveContentItems(context, json);
			}
		}

		ContentItem contentItem = cacheManager.getContentItem(context, content, checkPersistentOnly);

		if (contentItem == null) {
			throw new ContentItemNotFoundException();
		}

		return contentItem;
	}

	/**
	 * Gathers every uncached header into one request instead of one request per item. Headers
	 * whose item is still missing afterwards are left out without an error, so the result can be
	 * shorter than the input; it keeps the input order.
	 */
	public ArrayList<ContentItem> getContentItems(Context context, ArrayList<Content> contentItems, boolean checkPersistentOnly) throws IOException, InvalidResponseCodeException,
			ContentItemNotFoundException {
		CacheManager cacheManager = new CacheManager();
		// build batch of uncached content items
		ArrayList<Content> uncachedContentItems = new ArrayList<Content>();

		ArrayList<ContentItem> parsedContentItems = new ArrayList<ContentItem>();

		for (Content content : contentItems) {
			// When checkPersistentOnly is true, no header is queued, so no network request is
			// made.
			if (!cacheManager.isContentItemCached(context, content, checkPersistentOnly) && !checkPersistentOnly) {
				uncachedContentItems.add(content);
			}
		}

		// An empty input, or one that is fully cached, skips the request and goes straight to
		// reading from the cache.
		if (uncachedContentItems.size() > 0) {
			// download uncached content items
			String json = downloadContentItems(context, cacheManager.getContentListLanguage(context), uncachedContentItems);

			// save in cache
			if (json != null) {
				cacheManager.saveContentItems(context, json);
			}
		}

		// add all content items to parsed collection
		for (Content content : contentItems) {
			ContentItem contentItem = cacheManager.getContentItem(context, content, checkPersistentOnly);

			if (contentItem != null) {
				parsedContentItems.add(contentItem);
			}
		}

		return parsedContentItems;
	}

	/**
	 * Saves an item for offline use along with the content it depends on. It collects related
	 * headers recursively, downloads all of them in one request, flags each one persistent and
	 * saves their files as persistent: header images, image and audio media, and static maps for
	 * located spots and POIs. If the download returns null, nothing is flagged or saved.
	 */
	public void saveContentItemPersistent(Context context, Content content) throws IOException, InvalidResponseCodeException {
		// collect related content items recursively
		HashMap<Long, Content> relatedContentList = new HashMap<Long, Content>();
		// Seeding the map with the item itself means the item is downloaded too, and the recursion
		// never adds it again when a related item points back to it.
		relatedContentList.put(content.getId(), content);
		relatedContentList = getAllRelatedContent(context, content, relatedContentList);

		if (relatedContentList != null && relatedContentList.size() > 0) {
			ArrayList<Content> contentItems = new ArrayList<Content>(relatedContentList.values());

			CacheManager cacheManager = new CacheManager();
			CacheFileManager cacheFileManager = new CacheFileManager();

			// download all collected content items
			String json = downloadContentItems(context, cacheManager.getContentListLanguage(context), contentItems);

			// save in cache
			if (json != null) {
				cacheManager.saveContentItems(context, json);

				for (Content relatedItem : contentItems) {
					// Each collected item is flagged one by one, the root included;
					// flagContentPersistent with true does not cascade to related items.
					flagContentPersistent(context, relatedItem, true);

					// save image from content header
					if (relatedItem.getImageUrl() != null) {
						cacheFileManager.saveFile(context, relatedItem, relatedItem.getImageUrl(), true);
					}

					if (relatedItem.getType() == Content.TYPE_IMAGE || relatedItem.getType() == Content.TYPE_AUDIO) {
						// Reads the full item from persistent storage, now that it is saved and
						// flagged, to get the media URL, which the header does not carry.
						ContentItem contentItem = cacheManager.getContentItem(context, relatedItem, true);

						// save the media file of the content item
						if (contentItem != null) {
							// The cast follows the header's type code, so an Image or Audio
							// subclass is expected for TYPE_IMAGE or TYPE_AUDIO.
							switch (contentItem.getContentHeader().getType()) {
							case Content.TYPE_IMAGE:
								Image image = (Image) contentItem;

								if (image.getUrl() != null && !image.getUrl().equals("")) {
									cacheFileManager.saveFile(context, image.getContentHeader(), image.getUrl(), true);
								}
								break;
							case Content.TYPE_AUDIO:
								Audio audio = (Audio) contentItem;

								if (audio.getUrl() != null && !audio.getUrl().equals("")) {
									cacheFileManager.saveFile(context, audio.getContentHeader(), audio.getUrl(), true);
								}
								break;
							}
						}
					} else {
						// cache map for spots and POIs
						if (relatedItem.getType() == Content.TYPE_SPOT || relatedItem.getType() == Content.TYPE_POI) {
							if (relatedItem.hasLocation()) {
								cacheFileManager.saveFile(context, relatedItem,
										GoogleStaticMapManager.getMapUrl(relatedItem.getLatitude(), relatedItem.getLongitude(), relatedItem.getLanguage()), true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds related headers to addedContentList and returns that same map. Images, audio, video and
	 * POI events are never expanded. Stories pull in every related item except other stories, and
	 * each one is expanded in turn. Other types pull in only POI events, keywords, images and
	 * audio. The id check before each add stops cycles and duplicates. Example: story S relates to
	 * spot P and story T, and P relates to event E and back to S. The walk adds P, then E from P;
	 * it skips S because S is already present and T because T is a story, giving {S, P, E}.
	 */
	private HashMap<Long, Content> getAllRelatedContent(Context context, Content content, HashMap<Long, Content> addedContentList) {
		if (content.getType() != Content.TYPE_IMAGE && content.getType() != Content.TYPE_AUDIO && content.getType() != Content.TYPE_VIDEO && content.getType() != Content.TYPE_POI_EVENT) {
			CacheManager cacheManager = new CacheManager();
			// Passes false, so relations come from the full cache and not only from persistent
			// content.
			ArrayList<Content> relatedContentList = cacheManager.getRelatedContent(context, content.getId(), false);

			if (relatedContentList != null) {
				for (Content relatedItem : relatedContentList) {
					if (addedContentList.get(relatedItem.getId()) == null) {
						if (content.getType() == Content.TYPE_STORY) {
							// suck in all related content for stories
							if (relatedItem.getType() != Content.TYPE_STORY) {
								addedContentList.put(relatedItem.getId(), relatedItem);
								// The recursive call returns the same map instance it was given,
								// so the reassignment keeps a single shared collection.
								addedContentList = getAllRelatedContent(context, relatedItem, addedContentList);
							}
						} else {
							// for all other content items only relate those
							// which are dependent on it
							if (relatedItem.getType() == Content.TYPE_POI_EVENT || relatedItem.getType() == Content.TYPE_KEYWORD || relatedItem.getType() == Content.TYPE_IMAGE
									|| relatedItem.getType() == Content.TYPE_AUDIO) {
								addedContentList.put(relatedItem.getId(), relatedItem);
								addedContentList = getAllRelatedContent(context, relatedItem, addedContentList);
							}
						}
					}
				}
			}
		}

		return addedContentList;
	}

	/**
	 * Posts a form body of the API key, the language and a comma-separated id list, then returns
	 * the JSON body on 200 OK. Returns null if the URL is malformed. The connection is always
	 * disconnected in finally.
	 */
	private String downloadContentItems(Context context, String language, ArrayList<Content> contentItems) throws IOException, InvalidResponseCodeException {

		HttpURLConnection connection = null;

		String json = null;

		try {
			ContentClient client = new ContentClient();
			URL url = client.getContentItemsUrl();
			connection = client.createPostRequest(url);
			connection.connect();

			// write params into request body
			OutputStream body = connection.getOutputStream();
			// Example body for ids 5, 17 and 42 with language "en":
			// apikey=...&language=en&items=5,17,42.
			body.write(("apikey=" + client.getApiKey() + "&language=" + language + "&items=").getBytes("UTF-8"));

			// append content items with comma to seperate
			String separator = "";

			for (Content content : contentItems) {
				body.write(separator.getBytes("UTF-8"));
				body.write(String.valueOf(content.getId()).getBytes("UTF-8"));
				// The separator is empty before the first id and a comma afterwards, so the list
				// has no leading or trailing comma.
				separator = ",";
			}

			body.flush();

			// Reading the response code completes the request after the body has been written and
			// flushed.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				json = client.readStream(connection.getInputStream());
			} else {
				throw new InvalidResponseCodeException();
			}
		} catch (MalformedURLException e) {
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return json;
	}

	public ArrayList<Content> searchContent(Context context, String keyword) {
		CacheManager cacheManager = new CacheManager();
		ArrayList<Content> foundContent = cacheManager.searchContent(context, keyword);
		return foundContent;
	}

	/**
	 * Sorted nearest first with DistanceComparator, with unlocated headers at the front. A null
	 * result from the cache is returned unsorted as null.
	 */
	public ArrayList<Content> getNearbyContent(Context context, double latitude, double longitude) {
		CacheManager cacheManager = new CacheManager();
		ArrayList<Content> foundContent = cacheManager.getNearbyContent(context, latitude, longitude);

		if (foundContent != null) {
			Collections.sort(foundContent, new DistanceComparator(latitude, longitude));
		}

		return foundContent;
	}

	public ArrayList<Content> getStories(Context context) {
		CacheManager cacheManager = new CacheManager();
		ArrayList<Content> foundContent = cacheManager.getContentByType(context, Content.TYPE_STORY);

		return foundContent;
	}

	/**
	 * Returns null when the cache returns no relations. Otherwise it returns a new list, possibly
	 * empty, that holds only the headers passing hasLocation.
	 */
	public ArrayList<Content> getRelatedContentWithLocation(Context context, Content content, boolean checkPersistentOnly) {
		CacheManager cacheManager = new CacheManager();
		ArrayList<Content> relatedContent = cacheManager.getRelatedContent(context, content.getId(), checkPersistentOnly);
		ArrayList<Content> relatedContentWithLocation = null;

		if (relatedContent != null) {
			relatedContentWithLocation = new ArrayList<Content>();

			for (Content item : relatedContent) {
				if (item.hasLocation()) {
					relatedContentWithLocation.add(item);
				}
			}
		}

		return relatedContentWithLocation;
	}

	public CacheManager.RelatedContentCount getRelatedContentCount(Context context, long storyId) {
		CacheManager cacheManager = new CacheManager();
		CacheManager.RelatedContentCount relatedContentCount = cacheManager.getRelatedContentCount(context, storyId);

		return relatedContentCount;
	}

	public ArrayList<Content> getBiographies(Context context) {
		CacheManager cacheManager = new CacheManager();
		ArrayList<Content> foundContent = cacheManager.getContentByType(context, Content.TYPE_BIO);

		return foundContent;
	}

	/**
	 * The cache filters by type and distance, and the result is then sorted nearest first.
	 * getPointsOfInterest below does the same for TYPE_POI.
	 */
	public ArrayList<Content> getSpots(Context context, double latitude, double longitude) {
		CacheManager cacheManager = new CacheManager();
		ArrayList<Content> foundContent = cacheManager.getContentByTypeAndDistance(context, Content.TYPE_SPOT, latitude, longitude);

		if (foundContent != null) {
			Collections.sort(foundContent, new DistanceComparator(latitude, longitude));
		}

		return foundContent;
	}

	public ArrayList<Content> getPointsOfInterest(Context context, double latitude, double longitude) {
		CacheManager cacheManager = new CacheManager();
		ArrayList<Content> foundContent = cacheManager.getContentByTypeAndDistance(context, Content.TYPE_POI, latitude, longitude);

		if (foundContent != null) {
			Collections.sort(foundContent, new DistanceComparator(latitude, longitude));
		}

		return foundContent;
	}

	public ArrayList<Content> getOfflineContent(Context context) {
		CacheManager cacheManager = new CacheManager();
		ArrayList<Content> foundContent = cacheManager.getPersistentContent(context);

		return foundContent;
	}

	/**
	 * Returns the cached file path for the URL. In non-persistent (live) mode a missing file is
	 * saved first and then looked up again. For a persistent request nothing is fetched, so null
	 * means the file was never saved for offline use.
	 */
	private String getFile(Context context, Content content, String url, boolean persistent) {
		CacheFileManager cacheFileManager = new CacheFileManager();
		String path = cacheFileManager.getCacheFileName(context, url, persistent);
		
		if (path == null && !persistent) {
			// file not found, try to download it now (live mode)
			cacheFileManager.saveFile(context, content, url, persistent);
			path = cacheFileManager.getCacheFileName(context, url, persistent);
		}
		
		return path;
	}
	
	/**
	 * The path is used only to confirm that the file exists; decoding goes through
	 * CacheFileManager again with the URL and the requested size. GetImageForImageViewTask calls
	 * this from doInBackground, off the UI thread.
	 */
	public Bitmap getImageFile(Context context, Content content, String url, boolean persistent, int width, int height) {
		Bitmap image = null;
		String path = getFile(context, content, url, persistent);
		
		if (path != null) {
			CacheFileManager cacheFileManager = new CacheFileManager();
			image = cacheFileManager.getImageFile(context, url, persistent, width, height);
		}

		return image;
	}

	/**
	 * Works like getImageFile but returns a MediaPlayer from CacheFileManager; the result is null
	 * when no file could be found or saved.
	 */
	public MediaPlayer getAudioFile(Context context, Content content, String url, boolean persistent) {
		MediaPlayer player = null;
		String path = getFile(context, content, url, persistent);
		
		if (path != null) {
			CacheFileManager cacheFileManager = new CacheFileManager();
			player = cacheFileManager.getAudioFile(context, url, persistent);
		}
		
		return player;
	}

	/**
	 * Setting the flag affects only the item itself. Clearing it also clears any keyword, POI
	 * event, image, audio or video among the item's persistent relations, one level deep, before
	 * clearing the item. Related spots, stories and biographies stay flagged.
	 */
	public void flagContentPersistent(Context context, Content item, boolean persistent) {
		if (persistent) {
			// just flag the item itself as persistent
			PersistentManager.flagContentPersistent(context, item, persistent);
		} else {
			// unflag dependent related items, then the object itself
			CacheManager cacheManager = new CacheManager();
			ArrayList<Content> relatedItems = cacheManager.getRelatedContent(context, item.getId(), true);

			if (relatedItems != null) {
				for (Content relatedItem : relatedItems) {
					if (relatedItem.getType() == Content.TYPE_KEYWORD || relatedItem.getType() == Content.TYPE_POI_EVENT || relatedItem.getType() == Content.TYPE_IMAGE
							|| relatedItem.getType() == Content.TYPE_AUDIO || relatedItem.getType() == Content.TYPE_VIDEO) {
						PersistentManager.flagContentPersistent(context, relatedItem, false);
					}
				}
			}

			PersistentManager.flagContentPersistent(context, item, false);
		}
	}

	public void cleanup(Context context) {
		// clear cache of expired content items
		CacheManager cacheManager = new CacheManager();
		cacheManager.cleanupExpiredContentItems(context);

		// delete expired files from disk
		CacheFileManager cacheFileManager = new CacheFileManager();
		cacheFileManager.cleanupExpiredFiles(context);

		// delete unreferenced files from disk
		cacheFileManager.cleanupUnusedFiles(context);
	}

	/**
	 * Calls the clear methods of both layers, files first and then the content cache, instead of
	 * cleanup's expiry-based and unreferenced-file removal.
	 */
	public void royalFlush(Context context) {
		// delete files from disk
		CacheFileManager cacheFileManager = new CacheFileManager();
		cacheFileManager.clearFiles(context);

		// clear the content cache
		CacheManager cacheManager = new CacheManager();
		cacheManager.clearCache(context);
	}
}
