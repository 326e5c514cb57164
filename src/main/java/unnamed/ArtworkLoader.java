/*
 * Loads album, artist and song artwork into ImageViews and/or a Callback through a chain of
 * fallbacks. It tries the shared Picasso memory cache, then local files, then web URLs, moving to
 * the next source only when the previous one fails. Loads go through Picasso Targets or background
 * PriorityTasks. Each ImageTarget is kept in pendingTargets until Picasso reports back. Staleness
 * is decided by identity: the view tag and the callback tag are set to the requested item, and a
 * result is delivered only while they still point at it. The Picasso instance, the memory cache
 * and the URL/path lookup maps are static, so every ArtworkLoader instance shares them.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.widget.ImageView;

import com.draravel.play.model.Album;
import com.draravel.play.model.Artist;
import com.draravel.play.model.Song;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

@SuppressWarnings("WeakerAccess")
public class ArtworkLoader {

	/**
	 * Receives a loaded bitmap or a failure. The private tag holds the item this callback
	 * currently waits for. The loader sets it on each request and only delivers a result whose
	 * item is the same object, so a reused callback ignores results of earlier requests.
	 */
	public abstract static class Callback {

		public abstract void onBitmapLoaded(Bitmap bitmap);

		/**
		 * Called when every fallback for the current item has failed or been skipped; the default
		 * ignores it.
		 */
		public void onLoadFailed() {
		}

		private Object tag;

		private Object getTag() {
			return tag;
		}

		private void setTag(Object tag) {
			this.tag = tag;
		}

	}

	/**
	 * Picasso Target shared by every load path. It cancels the older pending request for the same
	 * ImageView, applies the bitmap only if the view is still tagged with this item, and on
	 * failure either reports to the callback or, in subclasses, starts the next fallback.
	 */
	class ImageTarget<T> implements Target {

		protected final Callback callback;
		protected final T target;
		protected final WeakReference<ImageView> imageViewRef;
		protected final boolean crossFade;

		/**
		 * imageView may be null for callback-only loads. The view is held weakly so a pending load
		 * does not keep a detached view alive.
		 */
		public ImageTarget(Callback callback, ImageView imageView, T target, boolean crossFade) {
			this.callback = callback;
			this.target = target;
			if (imageView != null) {
				this.imageViewRef = new WeakReference<>(imageView);
			} else {
				this.imageViewRef = null;
			}
			this.crossFade = crossFade;
			// Picasso holds a Target only weakly, so this list keeps each target reachable until a
			// result arrives. At most one entry per ImageView is cancelled here, because each
			// registration already removes the one before it.
			synchronized (pendingTargets) {
				if (imageView != null) {
					Iterator<ImageTarget> iter = pendingTargets.iterator();
					while (iter.hasNext()) {
						ImageTarget imageTarget = iter.next();
						// Identity comparison: a target whose view was garbage collected returns
						// null here and never matches a live view.
						if (imageTarget.imageViewRef != null && imageTarget.imageViewRef.get() == imageView) {
							if (AppLog.debugEnabled) {
								AppLog.logInfo("Target is cancelled for " + String.valueOf(target) + " with size: " + pendingTargets.size());
							}
							imageLoader.cancelRequest(imageTarget);
							iter.remove();
							break;
						}
					}
				}
				pendingTargets.add(this);
			}
		}

		/**
		 * Runs on the main thread. The target is removed from the pending list first, so it can be
		 * collected even when the result is discarded as stale.
		 */
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

			synchronized (pendingTargets) {
				pendingTargets.remove(this);
			}

			if (AppLog.debugEnabled) {
				if (target instanceof Album) {
					AppLog.logDebug("Image loaded for album [{0}].", ((Album) target).name);
				} else if (target instanceof Artist) {
					AppLog.logDebug("Image loaded for artist [{0}].", ((Artist) target).name);
				}
			}

			// With a live view, nothing is delivered, not even to the callback, unless the view
			// still shows this item. Without a view, for example a callback-only load or a
			// collected view, only the callback tag is checked.
			if (imageViewRef != null && imageViewRef.get() != null) {
				if (target == imageViewRef.get().getTag()) {

					ImageView imageView = imageViewRef.get();
					// The cross-fade starts from the current drawable, or from transparent when
					// the view is empty, and runs for 200 ms.
					if (crossFade) {
							Drawable oldDrawable = imageView.getDrawable();
							if (oldDrawable == null) {
								oldDrawable = new ColorDrawable(Color.TRANSPARENT);
							}

							final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] { oldDrawable, new BitmapDrawable(imageView.getResources(), bitmap) });
							imageView.setImageDrawable(transitionDrawable);
							transitionDrawable.startTransition(200);
					} else {
						imageView.setImageBitmap(bitmap);
					}

					if (callback != null && target == callback.getTag()) {
						callback.onBitmapLoaded(bitmap);
					}
				}
			} else {
				if (callback != null && target == callback.getTag()) {
					callback.onBitmapLoaded(bitmap);
				}
			}

		}

		/**
		 * Plain ImageTargets report failure to the callback directly. Subclasses turn this off
		 * through canFallback and choose their next source in their own override after calling
		 * this one.
		 */
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {

			synchronized (pendingTargets) {
				pendingTargets.remove(this);
			}

			if (canFallback() && callback != null && target == callback.getTag()) {
				callback.onLoadFailed();
			}

			if (AppLog.debugEnabled) {
				if (target instanceof Album) {
					AppLog.logDebug("Image load failed for album [{0}].", ((Album) target).name);
				} else if (target instanceof Artist) {
					AppLog.logDebug("Image load failed for artist [{0}].", ((Artist) target).name);
				}
			}
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}

		/**
		 * True means this target is the last step, so a failure ends the chain with onLoadFailed.
		 */
		protected boolean canFallback() {
			return true;
		}

		protected final boolean isStale() {
			return ArtworkLoader.isStale(imageViewRef == null ? null : imageViewRef.get(), callback, target);
		}

		/**
		 * Identity equality and hash, so removing a target from pendingTargets affects only that
		 * instance even if two targets hold equal data.
		 */
		@Override
		public boolean equals(Object o) {
			return o == this;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(this);
		}
	}

	/**
	 * Target for album image files. useLocalFile true means the file came from album.albumArt, and
	 * a failure then moves on to the folder cover. False means the folder cover failed, and the
	 * web is tried next if downloads are enabled.
	 */
	class AlbumTarget extends ImageTarget<Album> {

		private final boolean resize;
		private final boolean useLocalFile;

		public AlbumTarget(Callback callback, ImageView imageView, Album target, boolean resize, boolean crossFade, boolean useLocalFile) {
			super(callback, imageView, target, crossFade);
			this.resize = resize;
			this.useLocalFile = useLocalFile;
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			super.onBitmapFailed(errorDrawable);

			// Each fallback runs only while the view and callback still wait for this album;
			// otherwise the chain ends silently.
			if (!isStale()) {
				// Local file failed, will try the cover in the album folder
				if (useLocalFile) {
					loadAlbumCover(target, callback, imageViewRef == null ? null : imageViewRef.get(), resize, crossFade);
				}
				// Folder cover failed, will try resolve a URL
				else {
					if (isDownloadEnabled()) {
						resolveAlbumArtwork(target, callback, imageViewRef == null ? null : imageViewRef.get(), resize, crossFade);
					} else {
						if (callback != null && target == callback.getTag()) {
							callback.onLoadFailed();
						}
					}
				}
			}
		}

		@Override
		protected boolean canFallback() {
			return false;
		}
	}

	/**
	 * Target for an album URL already on the model. On failure it starts AlbumArtworkTask to
	 * search for another URL, using the current download permission.
	 */
	class AlbumRetryTarget extends ImageTarget<Album> {

		private final boolean resize;

		public AlbumRetryTarget(Callback callback, ImageView imageView, Album target, boolean resize, boolean crossFade) {
			super(callback, imageView, target, crossFade);
			this.resize = resize;
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			super.onBitmapFailed(errorDrawable);
			if (!isStale()) {
				new AlbumArtworkTask(target, callback, imageViewRef == null ? null : imageViewRef.get(), isDownloadAllowed(), resize,
						crossFade).executeOnExecutor(ThreadPools.threadPool);
			}
		}

		@Override
		protected boolean canFallback() {
			return false;
		}
	}

	/**
	 * Target for an artist thumbnail file; on failure the URL lookup in loadArtistImage is tried
	 * if downloads are enabled.
	 */
	class ArtistTarget extends ImageTarget<Artist> {

		private final boolean resize;

		public ArtistTarget(Callback callback, ImageView imageView, Artist target, boolean resize, boolean crossFade) {
			super(callback, imageView, target, crossFade);
			this.resize = resize;
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			super.onBitmapFailed(errorDrawable);

			if (!isStale()) {
				if (isDownloadEnabled()) {
					loadArtistImage(target, callback, imageViewRef == null ? null : imageViewRef.get(), resize, crossFade);
				} else {
					if (callback != null && target == callback.getTag()) {
						callback.onLoadFailed();
					}
				}
			}
		}

		@Override
		protected boolean canFallback() {
			return false;
		}
	}

	/**
	 * Target for an artist URL already on the model; on failure an ArtistArtworkTask searches
	 * again on the secondary pool.
	 */
	class ArtistRetryTarget extends ImageTarget<Artist> {

		private final boolean resize;

		public ArtistRetryTarget(Callback callback, ImageView imageView, Artist target, boolean resize, boolean crossFade) {
			super(callback, imageView, target, crossFade);
			this.resize = resize;
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			super.onBitmapFailed(errorDrawable);

			if (!isStale()) {
				new ArtistArtworkTask(target, callback, imageViewRef == null ? null : imageViewRef.get(), isDownloadAllowed(),
						resize, crossFade).executeOnExecutor(ThreadPools.secondaryThreadPool);
			}
		}

		@Override
		protected boolean canFallback() {
			return false;
		}
	}

	/**
	 * One Picasso instance for the whole process, built lazily by the first constructor call with
	 * the application context.
	 */
	@SuppressLint("StaticFieldLeak")
	protected static volatile Picasso imageLoader = null;
	/**
	 * Memory cache shared with Picasso. The get*Bitmap methods read it directly with keys in
	 * Picasso's format, and loadEmbeddedArtwork writes song bitmaps into it.
	 */
	private static volatile LruCache bitmapCache = null;

	private final Context context;

	/**
	 * Edge length in pixels for resized requests, read from the image_size dimension; it also
	 * appears in the cache keys built below.
	 */
	private final int imageSize;

	private final SharedPreferences preferences;

	/**
	 * Providers asked in array order; the first non-empty answer wins.
	 */
	private final ArtworkProvider[] artworkFetchers;

	/**
	 * Maps "name$artist" to a resolved artwork URL. An empty value means a search found nothing,
	 * and resolveAlbumArtwork then reports failure.
	 */
	private static final Map<String, String> albumUrls = new ConcurrentHashMap<>();
	/**
	 * Maps "name$artist" to an album folder cover path. An empty value means a scan found no
	 * usable file, so the folder is not scanned again.
	 */
	private static final Map<String, String> albumCoverPaths = new ConcurrentHashMap<>();

	/**
	 * Keyed by artist name alone; holds whatever non-null URL the last search produced.
	 */
	private static final Map<String, String> artistImageUrls = new ConcurrentHashMap<>();

	/**
	 * Per song id: true once embedded art was decoded and cached, false once the file had none or
	 * only an undersized image. Missing means not checked yet. Access is synchronized because
	 * LongSparseArray is not thread-safe.
	 */
	private static final LongSparseArray<Boolean> embeddedArtFlags = new LongSparseArray<>();

	/**
	 * Targets still waiting for Picasso; guarded by synchronizing on the list itself.
	 */
	private final List<ImageTarget> pendingTargets = new ArrayList<>();
	/**
	 * Every Picasso request made by this instance carries this tag, so cancelAll, pause and resume
	 * affect only this loader's requests.
	 */
	private final Object requestTag = new Object();
	/**
	 * Worker threads in shouldAbort wait on this lock while paused, and resume() wakes them.
	 */
	private final Object pauseLock = new Object();
	private final AtomicBoolean paused = new AtomicBoolean(false);

	/**
	 * Both shared singletons use double-checked locking on the class; the volatile fields make the
	 * finished objects visible to other threads.
	 */
	@SuppressWarnings("ConstantConditions")
	public ArtworkLoader(Context ctx) {

		if (bitmapCache == null) {
			synchronized (ArtworkLoader.class) {
				if (bitmapCache == null) {
					bitmapCache = new LruCache(ctx);
				}
			}
		}

		if (imageLoader == null) {
			synchronized (ArtworkLoader.class) {
				if (imageLoader == null) {

					OkHttpClient okhttp = new OkHttpClient();
					okhttp.setConnectTimeout(3, TimeUnit.SECONDS);
					okhttp.setReadTimeout(5, TimeUnit.SECONDS);
					okhttp.setWriteTimeout(5, TimeUnit.SECONDS);
					// If the disk cache cannot be created, the error is swallowed and the client
					// works without an HTTP cache.
					try {
						File cacheDir = AppUtils.getPicassoCacheDir(ctx);
						Cache cache = new Cache(cacheDir, AppUtils.getCacheSize(cacheDir));
						okhttp.setCache(cache);
					} catch (Throwable e) {
					}

					// Connection timeout 3 s; read and write timeouts 5 s.
					OkHttpDownloader okhttpDownloader = new OkHttpDownloader(okhttp);

					Picasso.Builder builder = new Picasso.Builder(ctx.getApplicationContext()).memoryCache(bitmapCache).downloader(okhttpDownloader);
					imageLoader = builder.build();

					// In debug builds Picasso marks each image with an indicator for its source:
					// memory, disk or network.
					if (AppLog.debugEnabled) {
						imageLoader.setIndicatorsEnabled(true);
					}

				}
			}
		}

		context = ctx;

		imageSize = ctx.getResources().getDimensionPixelSize(R.dimen.image_size);

		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

		// Two providers; their order decides which one's URL is used when both could answer.
		artworkFetchers = new ArtworkProvider[]{new SpotifyArtworkProvider(ctx), new ITunesArtworkProvider(ctx)};
	}

	/**
	 * Cancels this loader's Picasso requests and drops all pending targets. Background tasks
	 * already queued keep running and check staleness on their own.
	 */
	public void cancelAll() {
		try {
			imageLoader.cancelTag(requestTag);
		} catch (Throwable e) {
			AppLog.logException(e);
		}

		synchronized (pendingTargets) {
			pendingTargets.clear();
		}
	}

	/**
	 * Sets the flag before pausing Picasso, so tasks that reach shouldAbort from now on block
	 * until resume().
	 */
	public void pause() {
		paused.set(true);
		imageLoader.pauseTag(requestTag);
	}

	/**
	 * Clears the flag before notifying; a woken task re-checks nothing and continues straight to
	 * its staleness check.
	 */
	public void resume() {
		paused.set(false);
		synchronized (pauseLock) {
			pauseLock.notifyAll();
		}
		imageLoader.resumeTag(requestTag);
	}

	/**
	 * placeholder is a resource id; -1 means "no placeholder" in showPlaceholder.
	 */
	public void loadAlbum(final Album album, final Callback callback, final ImageView imageView, int placeholder, boolean resize, boolean crossfade) {
		loadAlbum(album, callback, imageView, null, placeholder, resize, crossfade);
	}

	public void loadAlbum(final Album album, final Callback callback, final ImageView imageView, Drawable placeholder,
	                      boolean resize, boolean crossfade) {
		loadAlbum(album, callback, imageView, placeholder, -1, resize, crossfade);
	}

	/**
	 * Entry for all album loads. Tags are set before any early return, so earlier in-flight loads
	 * for the same view or callback become stale even if this call ends at a placeholder.
	 */
	@SuppressWarnings("ConstantConditions")
	private void loadAlbum(final Album album, final Callback callback, final ImageView imageView, final Drawable placeholder, int placeId,
	                       boolean resize, boolean crossfade) {
		if (imageView != null && album != null) {
			imageView.setTag(album);
		}

		if (callback != null && album != null) {
			callback.setTag(album);
		}

		if (callback == null && imageView == null) {
			return;
		}

		// A null album, an album named "<unknown>", or the showArtwork preference turned off gets
		// only the placeholder, with no load and no callback.
		if (album == null || "<unknown>".equals(album.name) || !isArtworkShown()) {
			showPlaceholder(imageView, placeholder, placeId);
			return;
		}

		// Synchronous memory-cache hit: the bitmap is applied and the callback invoked
		// immediately, without cross-fade.
		final Bitmap bitmap = getAlbumBitmap(album, resize);

		if (bitmap != null) {
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
			if (callback != null) {
				callback.onBitmapLoaded(bitmap);
			}
		} else {
			showPlaceholder(imageView, placeholder, placeId);

			// If there's a file path, load from the file
			if (!TextUtils.isEmpty(album.albumArt)) {
				File file = new File(album.albumArt);

				// RGB_565 halves memory per pixel compared to ARGB_8888. noPlaceholder leaves the
				// placeholder set just above in place until the result arrives.
				RequestCreator r = imageLoader.load(file).tag(requestTag).config(Bitmap.Config.RGB_565).noPlaceholder();
				if (resize) {
					// onlyScaleDown keeps smaller images at their size. centerCrop fills the
					// square imageSize box.
					r.resize(imageSize, imageSize).onlyScaleDown().centerCrop();
				}

				r.into(new AlbumTarget(callback, imageView, album, resize, crossfade, true));

			} else {
				loadAlbumCover(album, callback, imageView, resize, crossfade);
			}
		}
	}

	/**
	 * Second step of the album chain. A null cache entry triggers a folder scan; an empty entry
	 * skips to the web lookup; a path loads that file.
	 */
	private void loadAlbumCover(final Album album, final Callback callback, final ImageView imageView, boolean resize, boolean crossfade) {
		String path = null;

		// Albums missing a name or artist have no key, so the folder is scanned on every request.
		if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
			path = albumCoverPaths.get(album.name + "$" + album.artist);
		}

		if (path == null) {
			// Search in disk
			if (!isStale(imageView, callback, album)) {
				AlbumCoverScanTask scanTask = new AlbumCoverScanTask(album, callback, imageView, resize, crossfade);
				scanTask.executeOnExecutor(ThreadPools.threadPool);
			}
		} else if (TextUtils.isEmpty(path)) {
			// An empty path will indicate that no cover was found previously
			if (isDownloadEnabled()) {
				resolveAlbumArtwork(album, callback, imageView, resize, crossfade);
			}
		} else {
			if (!isStale(imageView, callback, album)) {
				RequestCreator r = imageLoader.load(new File(path)).tag(requestTag).config(Bitmap.Config.RGB_565).noPlaceholder();
				if (resize) {
					r.resize(imageSize, imageSize).onlyScaleDown().centerCrop();
				}
				r.into(new AlbumTarget(callback, imageView, album, resize, crossfade, false));
			}
		}
	}

	/**
	 * Third step of the album chain. A cached URL is used directly. Otherwise an existing
	 * artworkUrl is tried: over the network if allowed, else only from the offline cache. With no
	 * URL at all, an AlbumArtworkTask searches.
	 */
	@SuppressWarnings("ConstantConditions")
	private void resolveAlbumArtwork(Album album, Callback callback, ImageView imageView, boolean resize, boolean crossFade) {
		String url = null;
		if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
			url = albumUrls.get(album.name + "$" + album.artist);
		}

		// Computed once here so that both branches and the task see the same permission.
		boolean networkAllowed = isDownloadAllowed();
		if (url == null) {
			if (!TextUtils.isEmpty(album.artworkUrl)) {
				if (networkAllowed) {
					if (!isStale(imageView, callback, album)) {
						RequestCreator r = imageLoader.load(album.artworkUrl).config(Bitmap.Config.RGB_565).noPlaceholder().tag(requestTag);
						if (resize) {
							r.resize(imageSize, imageSize).onlyScaleDown().centerCrop();
						}
						r.into(new AlbumRetryTarget(callback, imageView, album, resize, crossFade));
					}
				} else {
					// Network not allowed: loadUrl adds NetworkPolicy.OFFLINE, so only a
					// disk-cached copy of the URL can load, and failure ends the chain.
					loadUrl(album.artworkUrl, callback, imageView, false, album, resize, crossFade);
				}
			} else {
				// Resolve the URL from the database or the web
				if (!isStale(imageView, callback, album)) {
					AlbumArtworkTask artworkTask = new AlbumArtworkTask(album, callback, imageView, networkAllowed, resize, crossFade);
					artworkTask.executeOnExecutor(ThreadPools.threadPool);
				}
			}
		} else {
			// A cached URL overwrites the model's artworkUrl, so later cache-key lookups in
			// getAlbumBitmap use it.
			album.artworkUrl = url;
			if (album.artworkUrl.length() > 0) {
				loadUrl(album.artworkUrl, callback, imageView, networkAllowed, album, resize, crossFade);
			} else if (callback != null && album == callback.getTag()) {
				callback.onLoadFailed();
			}
		}
	}

	/**
	 * Scans the album folder on a worker thread for a usable cover file and caches the chosen path
	 * or the empty "none found" marker.
	 */
	class AlbumCoverScanTask extends ArtworkTask<Album> {

		/**
		 * File size window: at least 4096 bytes and below 4096*384 = 1,572,864 bytes. Files
		 * outside it are skipped as too small or too large.
		 */
		private final long minSize = 4096;
		private final long maxSize = 4096 * 384;

		private final boolean resize;
		private final boolean crossFade;

		public AlbumCoverScanTask(Album target, Callback callback, ImageView imageView, boolean resize, boolean crossFade) {
			super(10, target, callback, imageView);
			this.resize = resize;
			this.crossFade = crossFade;
		}

		@Override
		protected String runInBackground(Void... params) {
			// Without a known folder the result is null, which onPostExecute treats like "no cover
			// found".
			String path = MediaLibrary.getAlbumFolderPath(context, target);
			if (TextUtils.isEmpty(path)) {
				return null;
			}

			if (AppLog.debugEnabled) {
				AppLog.logInfo("Album cover scanning for album [" + target.name + "] in folder: " + path);
			}

			try {
				File folder = new File(path);
				// Names are matched case-insensitively: folder.jpg, cover.jpg, or any .jpg whose
				// name starts with "albumart".
				File[] covers = folder.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						String lcName = filename.toLowerCase();
						return lcName.equals("folder.jpg") || lcName.equals("cover.jpg") ||
								(lcName.endsWith(".jpg") && lcName.startsWith("albumart"));
					}
				});
				if (covers != null && covers.length > 0) {
					if (covers.length > 1) {
						// Sorted by descending weight. For example, [albumart_small.jpg,
						// cover.jpg, folder.jpg, albumartlarge.jpg] becomes folder.jpg (3),
						// cover.jpg (2), albumartlarge.jpg (1), albumart_small.jpg (0).
						Arrays.sort(covers, new Comparator<File>() {
							@Override
							public int compare(File o1, File o2) {
								int weight1 = weight(o1.getName().toLowerCase());
								int weight2 = weight(o2.getName().toLowerCase());
								if (weight1 > weight2) {
									return -1;
								} else if (weight1 == weight2) {
									return 0;
								}
								return 1;
							}

							private int weight(String name) {
								if (name.equals("folder.jpg")) {
									return 3;
								} else if (name.equals("cover.jpg")) {
									return 2;
								} else if (name.startsWith("albumart") && name.endsWith("large.jpg")) {
									return 1;
								}
								return 0;
							}
						});
					}

					// The first file within the size window wins, so a heavier-weighted name
					// outside the window falls through to the next candidate.
					for (File f : covers) {
						long size = f.length();
						if (size >= minSize && size < maxSize) {
							return f.getPath();
						}
					}
				}
			} catch (Throwable e) {
				AppLog.logException(e);
			}

			return null;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected void onPostExecute(String coverPath) {
			// Runs on the main thread. Storing "" marks the folder as scanned with nothing found,
			// so later requests for the album skip the scan.
			if (TextUtils.isEmpty(coverPath)) {
				if (!TextUtils.isEmpty(target.name) && !TextUtils.isEmpty(target.artist)) {
					albumCoverPaths.put(target.name + "$" + target.artist, "");
				}

				if (isDownloadEnabled()) {
					resolveAlbumArtwork(target, callback, imageViewRef == null ? null : imageViewRef.get(), resize, crossFade);
				} else if (callback != null && target == callback.getTag()) {
					callback.onLoadFailed();
				}
			} else {
				if (AppLog.debugEnabled) {
					AppLog.logInfo("Album cover found for album [" + target.name + "] with path: " + coverPath);
				}

				if (!TextUtils.isEmpty(target.name) && !TextUtils.isEmpty(target.artist)) {
					albumCoverPaths.put(target.name + "$" + target.artist, coverPath);
				}

				// The path is cached even if the request went stale meanwhile; only the load
				// itself is skipped.
				if (!ArtworkLoader.isStale(imageViewRef == null ? null : imageViewRef.get(), callback, target)) {
					RequestCreator r = imageLoader.load(new File(coverPath)).tag(requestTag).config(Bitmap.Config.RGB_565).noPlaceholder();
					if (resize) {
						r.resize(imageSize, imageSize).onlyScaleDown().centerCrop();
					}
					r.into(new AlbumTarget(callback, imageViewRef == null ? null : imageViewRef.get(), target, resize, crossFade, false));
				}
			}
		}
	}

	/**
	 * Base for background URL lookups. It holds the item, the callback and a weak view reference,
	 * and can block while the loader is paused.
	 */
	abstract class ArtworkTask<T> extends PriorityTask<Void, Void, String> {

		protected final T target;

		protected final Callback callback;

		protected final WeakReference<ImageView> imageViewRef;

		public ArtworkTask(int priority, T target, Callback callback, ImageView iv) {
			super(priority);
			this.target = target;
			this.callback = callback;

			if (iv != null) {
				this.imageViewRef = new WeakReference<>(iv);
			} else {
				this.imageViewRef = null;
			}
		}

		/**
		 * Default priority 11, against 10 for the folder scan and song tasks.
		 */
		public ArtworkTask(T target, Callback callback, ImageView iv) {
			this(11, target, callback, iv);
		}

		/**
		 * Same three rules as the static isStale (no receiver left, view retagged, callback
		 * retagged), without logging.
		 */
		@SuppressWarnings("ConstantConditions")
		private boolean isStale() {
			if (callback == null && (imageViewRef == null || imageViewRef.get() == null)) {
				return true;
			}

			if (imageViewRef != null && imageViewRef.get() != null && target != imageViewRef.get().getTag()) {
				return true;
			}

			return callback != null && target != callback.getTag();
		}

		/**
		 * Called from the worker thread. It waits while paused, and the inner re-check under the
		 * lock avoids waiting after a resume that happened in between. An interrupt aborts the
		 * task; otherwise the result is the staleness of the request.
		 */
		protected final boolean shouldAbort() {
			if (paused.get()) {
				synchronized (pauseLock) {
					if (paused.get()) {
						if (AppLog.debugEnabled) {
							AppLog.logDebug("Load image task is paused.");
						}

						try {
							pauseLock.wait();
						} catch (InterruptedException e) {
							return true;
						}

						if (AppLog.debugEnabled) {
							AppLog.logDebug("Load image task is resumed.");
						}
					}
				}
			}

			boolean result;
			if (AppLog.debugEnabled) {
				result = isStale();
				if (result) {
					AppLog.logDebug("Load image task is canceled.");
				}
			} else {
				result = isStale();
			}
			return result;
		}
	}

	/**
	 * Resolves an album artwork URL in the background through findAlbumArtUrl and then loads it
	 * with a plain ImageTarget, the last step of the album chain.
	 */
	class AlbumArtworkTask extends ArtworkTask<Album> {

		private final boolean networkAllowed;
		private final boolean crossFade;
		private final boolean resize;

		public AlbumArtworkTask(Album target, Callback callback, ImageView iv, boolean networkAllowed, boolean resize, boolean crossFade) {
			super(target, callback, iv);
			this.networkAllowed = networkAllowed;
			this.crossFade = crossFade;
			this.resize = resize;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected String runInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}

			if (target == null) {
				return null;
			}

			if (shouldAbort()) {
				return null;
			}

			return findAlbumArtUrl(target, networkAllowed);
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected void onPostExecute(String url) {
			// A URL equal to the one already on the album is treated as failure. This applies when
			// AlbumRetryTarget just failed with that URL, so the same address is not requested
			// twice.
			if (url == null || target.artworkUrl != null && TextUtils.equals(url, target.artworkUrl)) {
				if (callback != null && target == callback.getTag()) {
					callback.onLoadFailed();
				}
			} else {
				target.artworkUrl = url;
				loadUrl(url, callback, imageViewRef == null ? null : imageViewRef.get(), networkAllowed, target, resize, crossFade);
			}
		}
	}

	/**
	 * Finds an artist image URL in the background: from the shared map, from the providers when
	 * the network is allowed, or from the database otherwise.
	 */
	class ArtistArtworkTask extends ArtworkTask<Artist> {

		private final boolean networkAllowed;
		private final boolean crossFade;
		private final boolean resize;

		public ArtistArtworkTask(Artist target, Callback callback, ImageView iv, boolean networkAllowed, boolean resize, boolean crossFade) {
			super(target, callback, iv);
			this.networkAllowed = networkAllowed;
			this.crossFade = crossFade;
			this.resize = resize;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected String runInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}

			if (target == null) {
				return null;
			}

			if (TextUtils.isEmpty(target.name)) {
				return null;
			}

			if (shouldAbort()) {
				return null;
			}

			// The map is keyed by name only, so two Artist objects with the same name share one
			// URL.
			String url = artistImageUrls.get(target.name);
			if (url == null) {
				if (networkAllowed) {
					for (ArtworkProvider fetcher : artworkFetchers) {
						url = fetcher.getArtistArtwork(target);
						if (!TextUtils.isEmpty(url)) {
							break;
						}
					}

					// A found URL is written to the database only when the context provides one
					// and the URL differs from the artist's current imageUrl.
					if (context instanceof DatabaseHelperProvider && !TextUtils.isEmpty(url) && !TextUtils.equals(url, target.imageUrl)) {
						CoverImageDao.saveArtistImage(((DatabaseHelperProvider) context).getDatabaseHelper(), target, url);
					}

				} else {
					if (context instanceof DatabaseHelperProvider) {
						url = CoverImageDao.getArtistImagePath(((DatabaseHelperProvider) context).getDatabaseHelper(), target);
					}
				}

				// A null result is not cached, so the next request searches again. Any non-null
				// result, even empty, is stored.
				if (url != null) {
					artistImageUrls.put(target.name, url);
				}
			}

			return url;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected void onPostExecute(String url) {

			// As in AlbumArtworkTask, a URL equal to the current imageUrl counts as failure rather
			// than a retry.
			if (url != null && (target.imageUrl == null || !TextUtils.equals(url, target.imageUrl))) {
				target.imageUrl = url;
				loadUrl(url, callback, imageViewRef == null ? null : imageViewRef.get(), networkAllowed, target, resize, crossFade);
			} else {
				if (callback != null && target == callback.getTag()) {
					callback.onLoadFailed();
				}
			}
		}
	}

	/**
	 * Song path: decodes embedded artwork off the main thread. If there is none, it looks up the
	 * song's album and hands over to the album chain.
	 */
	class SongArtworkTask extends PriorityTask<Void, Void, Bitmap> {

		private final boolean resize;
		private final Callback callback;
		private final WeakReference<ImageView> imageViewRef;
		private final Drawable placeholder;
		private final int placeholderRes;
		private final Song song;
		private Album album;

		public SongArtworkTask(Song song, Album album, Callback callback, ImageView imageView, Drawable placeholder, int placeholderRes,
		                       boolean resize) {
			super(10);
			this.song = song;
			this.album = album;
			this.resize = resize;
			this.callback = callback;
			this.imageViewRef = new WeakReference<>(imageView);
			this.placeholder = placeholder;
			this.placeholderRes = placeholderRes;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected Bitmap runInBackground(Void... params) {
			Bitmap bitmap = loadEmbeddedArtwork(song);
			if (bitmap != null) {
				return bitmap;
			}

			// The album is resolved here on the worker thread, only when the caller passed none,
			// so onPostExecute can use it.
			if (album == null && song != null) {
				album = MediaLibrary.albumOfSong(context, song);
			}

			return null;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected void onPostExecute(Bitmap bitmap) {

			ImageView imageView = imageViewRef.get();

			if (bitmap != null) {
				// Delivery requires the view and callback tags to still be this song object.
				if (imageView != null && imageView.getTag() == song) {
					imageView.setImageBitmap(bitmap);
				}

				if (callback != null && callback.getTag() == song) {
					callback.onBitmapLoaded(bitmap);
				}
			} else {
				// Check whether the task is still relevant
				if (album != null && !isStale(imageView, callback, song)) {
					// loadAlbum retags the view and callback with the album, so album results are
					// matched against the album from here on. Cross-fade is always off on this
					// path.
					loadAlbum(album, callback, imageView, placeholder, placeholderRes, resize, false);
				}
			}
		}
	}

	/**
	 * Does nothing for a null view. An explicit drawable wins over a resource id, and -1 means no
	 * placeholder. On OutOfMemoryError a collection is requested and the view keeps its current
	 * image.
	 */
	private void showPlaceholder(ImageView imageView, Drawable placeholder, int placeId) {

		if (imageView == null) {
			return;
		}

		if (placeholder != null) {
			try {
				imageView.setImageDrawable(placeholder);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
		} else {
			if (placeId == -1) {
				return;
			}

			try {
				imageView.setImageResource(placeId);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
		}
	}

	/**
	 * Artist loads follow the album pattern: tag, optional placeholder, memory cache, then
	 * thumbnail file, then URL lookup.
	 */
	public void loadArtist(Artist target, Callback callback, ImageView imageView, int placeholder, boolean resize, boolean crossfade) {
		loadArtist(target, callback, imageView, null, placeholder, resize, crossfade);
	}

	public void loadArtist(Artist target, Callback callback, ImageView imageView, Drawable placeholder, boolean resize,
	                       boolean crossfade) {
		loadArtist(target, callback, imageView, placeholder, -1, resize, crossfade);
	}

	@SuppressWarnings("ConstantConditions")
	private void loadArtist(Artist target, Callback callback, ImageView imageView, Drawable placeholder, int placeId,
	                        boolean resize, boolean crossfade) {
		if (imageView != null && target != null) {
			imageView.setTag(target);
		}

		if (callback != null && target != null) {
			callback.setTag(target);
		}

		if (callback == null && imageView == null) {
			return;
		}

		// Same gate as albums: null target, name "<unknown>" or artwork hidden shows only the
		// placeholder.
		if (target == null || "<unknown>".equals(target.name) || !isArtworkShown()) {
			showPlaceholder(imageView, placeholder, placeId);
			return;
		}

		Bitmap bitmap = getArtistBitmap(target, resize);

		if (bitmap != null) {
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
			if (callback != null) {
				callback.onBitmapLoaded(bitmap);
			}
		} else {
			showPlaceholder(imageView, placeholder, placeId);

			// If there's a file path, load from the file
			if (!TextUtils.isEmpty(target.thumbnail)) {
				// A local thumbnail is loaded first; its ArtistTarget falls back to
				// loadArtistImage when the file fails.
				File file = new File(target.thumbnail);

				RequestCreator r = imageLoader.load(file).tag(requestTag).config(Bitmap.Config.RGB_565).noPlaceholder();
				if (resize) {
					r.resize(imageSize, imageSize).onlyScaleDown().centerCrop();
				}

				r.into(new ArtistTarget(callback, imageView, target, resize, crossfade));
			} else {
				// With downloads disabled and no thumbnail, nothing further is loaded and the
				// callback receives no failure notice.
				if (isDownloadEnabled()) {
					loadArtistImage(target, callback, imageView, resize, crossfade);
				}
			}
		}
	}

	/**
	 * Mirrors resolveAlbumArtwork for artists, with the artist-name map, ArtistRetryTarget and
	 * ArtistArtworkTask on the secondary pool.
	 */
	@SuppressWarnings("ConstantConditions")
	private void loadArtistImage(Artist target, Callback callback, ImageView imageView, boolean resize, boolean crossFade) {
		String url = null;
		if (!TextUtils.isEmpty(target.name)) {
			url = artistImageUrls.get(target.name);
		}

		boolean networkAllowed = isDownloadAllowed();
		if (url == null) {
			if (!TextUtils.isEmpty(target.imageUrl)) {
				if (networkAllowed) {
					if (!isStale(imageView, callback, target)) {
						RequestCreator r = imageLoader.load(target.imageUrl).config(Bitmap.Config.RGB_565).noPlaceholder().tag(requestTag);
						if (resize) {
							r.resize(imageSize, imageSize).onlyScaleDown().centerCrop();
						}
						r.into(new ArtistRetryTarget(callback, imageView, target, resize, crossFade));
					}
				} else {
					loadUrl(target.imageUrl, callback, imageView, false, target, resize, crossFade);
				}
			} else {
				// Search in the web
				if (!isStale(imageView, callback, target)) {
					ArtistArtworkTask artworkTask = new ArtistArtworkTask(target, callback, imageView, networkAllowed, resize, crossFade);
					artworkTask.executeOnExecutor(ThreadPools.secondaryThreadPool);
				}
			}
		} else {
			// A cached empty URL ends here without loading and without notifying the callback.
			target.imageUrl = url;
			if (target.imageUrl.length() > 0) {
				loadUrl(url, callback, imageView, networkAllowed, target, resize, crossFade);
			}
		}
	}

	/**
	 * Song requests tag the view and callback with the Song; the album argument may be null and is
	 * then looked up in the background.
	 */
	public void loadSong(Song song, Album album, Callback callback, ImageView imageView, int placeholder, boolean resize) {
		loadSong(song, album, callback, imageView, null, placeholder, resize);
	}

	public void loadSong(Song song, Album album, Callback callback, ImageView imageView, Drawable placeholder, boolean resize) {
		loadSong(song, album, callback, imageView, placeholder, -1, resize);
	}

	@SuppressWarnings("ConstantConditions")
	private void loadSong(Song song, Album album, Callback callback, ImageView imageView, Drawable placeholder, int placeId,
	                      boolean resize) {

		// Unlike the album and artist paths, a null song returns before tagging, so earlier
		// requests on the same view stay current.
		if (song == null) {
			return;
		}

		if (callback == null && imageView == null) {
			return;
		}

		if (imageView != null) {
			imageView.setTag(song);
		}

		if (callback != null) {
			callback.setTag(song);
		}

		if (!isArtworkShown()) {
			showPlaceholder(imageView, placeholder, placeId);
			return;
		}

		// Only the song key (id_dateModified) is checked synchronously. Embedded-art decoding
		// always happens in SongArtworkTask.
		Bitmap bitmap = getSongBitmap(song);

		if (bitmap != null) {
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
			if (callback != null) {
				callback.onBitmapLoaded(bitmap);
			}
		} else {
			SongArtworkTask artworkTask = new SongArtworkTask(song, album, callback, imageView, placeholder, placeId, resize);
			artworkTask.executeOnExecutor(ThreadPools.threadPool);
		}
	}

	/**
	 * Final URL load for any item type with a plain ImageTarget, which reports failure to the
	 * callback directly. An empty URL or a stale request does nothing.
	 */
	@SuppressWarnings("ConstantConditions")
	private void loadUrl(String url, Callback callback, ImageView imageView, boolean networkAllowed, Object target, boolean resize,
	                     boolean crossFade) {

		if (isStale(imageView, callback, target)) {
			return;
		}

		if (TextUtils.isEmpty(url)) {
			return;
		}

		RequestCreator r = imageLoader.load(url).config(Bitmap.Config.RGB_565).noPlaceholder().tag(requestTag);
		if (resize) {
			r.resize(imageSize, imageSize).onlyScaleDown().centerCrop();
		}

		// OFFLINE makes Picasso skip the network and serve only cached responses.
		if (!networkAllowed) {
			r.networkPolicy(NetworkPolicy.OFFLINE);
		}

		// Both branches build the same target except for the view; with neither view nor callback,
		// isStale above has already returned.
		if (imageView != null) {
			r.into(new ImageTarget<>(callback, imageView, target, crossFade));
		} else if (callback != null) {
			r.into(new ImageTarget<>(callback, null, target, crossFade));
		}
	}

	/**
	 * A request is stale when nobody can receive it, or when the view or callback is now tagged
	 * with a different object. Comparison is by reference, so an equal but different model
	 * instance also counts as stale.
	 */
	private static boolean isStale(ImageView iv, Callback callback, Object target) {
		if (iv == null && callback == null) {
			if (AppLog.debugEnabled) {
				AppLog.logInfo("TaskNotActual: both callback and image view are null, no need to continue. tag " +
						(target == null ? "null" : target));
			}
			return true;
		}

		if (iv != null && iv.getTag() != target) {
			if (AppLog.debugEnabled) {
				AppLog.logInfo("TaskNotActual: image view already changed, ignore it. tag " + (target == null ? "null" : target));
			}
			return true;
		}

		if (callback != null && callback.getTag() != target) {
			if (AppLog.debugEnabled) {
				AppLog.logInfo("TaskNotActual: callback already changed, ignore it. tag " + (target == null ? "null" : target));
			}
			return true;
		}

		return false;
	}

	private boolean isArtworkShown() {
		return preferences.getBoolean("showArtwork", true);
	}

	private boolean isDownloadEnabled() {
		return preferences.getBoolean("downloadArtwork", true);
	}

	/**
	 * False when downloads are off. When the downloadWiFi preference is on and the context is a
	 * Gate, its isOpen() decides. Otherwise true.
	 */
	private boolean isDownloadAllowed() {
		boolean allowed = isDownloadEnabled();
		if (allowed) {
			if (preferences.getBoolean("downloadWiFi", true)) {
				return !(context instanceof Gate) || ((Gate) context).isOpen();
			}
			return true;
		}
		return false;
	}

	/**
	 * Load album art Bitmap from the Internet.
	 */
	public Bitmap decodeAlbumArtwork(Album album) throws IOException {

		if (album == null) {
			throw new IllegalArgumentException("Album should not be null.");
		}

		// artworkUrl is cleared while the providers run and then restored; each provider's result
		// is written to the field in turn, and the first non-empty one is kept in url.
		String temp = album.artworkUrl;
		album.artworkUrl = null;
		String url = null;
		for (ArtworkProvider fetcher : artworkFetchers) {
			album.artworkUrl = fetcher.getAlbumArtwork(album);
			if (!TextUtils.isEmpty(album.artworkUrl)) {
				url = album.artworkUrl;
				break;
			}
		}
		album.artworkUrl = temp;

		// No provider answer is reported as IllegalArgumentException, not as IOException.
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("Album could not be found.");
		}

		// get() loads synchronously and throws IOException on failure, so this must not run on the
		// main thread.
		return imageLoader.load(Uri.parse(url)).config(Bitmap.Config.RGB_565).get();
	}

	/**
	 * Memory-cache lookup only, no I/O. It tries the albumArt file, then the cached folder cover,
	 * then the artwork URL, each with a key in Picasso's memory-cache form for the same resize
	 * options.
	 */
	@SuppressWarnings("ConstantConditions")
	public Bitmap getAlbumBitmap(Album album, boolean resize) {

		if (album == null || !isArtworkShown()) {
			return null;
		}

		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(album.albumArt)) {
			String uri = Uri.fromFile(new File(album.albumArt)).toString();
			if (resize) {
				uri = uri + "\nresize:" + imageSize + "x" + imageSize + "\ncenterCrop\n";
			} else {
				uri += "\n";
			}
			bitmap = bitmapCache.get(uri);
		}

		if (bitmap == null) {

			String path = null;

			if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
				path = albumCoverPaths.get(album.name + "$" + album.artist);
			}

			// The empty "none found" marker is skipped like a missing entry.
			if (!TextUtils.isEmpty(path)) {
				String uri = Uri.fromFile(new File(path)).toString();
				if (resize) {
					uri = uri + "\nresize:" + imageSize + "x" + imageSize + "\ncenterCrop\n";
				} else {
					uri += "\n";
				}
				bitmap = bitmapCache.get(uri);
			}
		}

		// The URL step only runs when downloads are enabled, even though a cached bitmap for the
		// URL could exist.
		if (bitmap == null) {
			// If no Bitmap found, the last resort is the cached bitmap of the network URL
			if (!isDownloadEnabled()) {
				return null;
			}

			// Side effect: a resolved URL from the map is copied onto the album when it has none.
			if (TextUtils.isEmpty(album.artworkUrl)) {
				String url = null;

				if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
					url = albumUrls.get(album.name + "$" + album.artist);
				}

				if (url != null) {
					album.artworkUrl = url;
				}
			}

			String url = null;
			if (!TextUtils.isEmpty(album.artworkUrl)) {
				url = album.artworkUrl;
			}

			if (url != null) {

				if (resize) {
					url = url + "\nresize:" + imageSize + "x" + imageSize + "\ncenterCrop\n";
				} else {
					url += "\n";
				}
				bitmap = bitmapCache.get(url);
			}

		}

		return bitmap;
	}

	// / Artist

	/**
	 * Load artist image from the Internet.
	 */
	public Bitmap decodeArtistArtwork(Artist artist) throws IOException {
		if (artist == null) {
			throw new IllegalArgumentException("Artist should not be null.");
		}

		String temp = artist.imageUrl;
		artist.imageUrl = null;
		String url = null;
		for (ArtworkProvider fetcher : artworkFetchers) {
			artist.imageUrl = fetcher.getArtistArtwork(artist);
			if (!TextUtils.isEmpty(artist.imageUrl)) {
				url = artist.imageUrl;
				break;
			}
		}
		artist.imageUrl = temp;

		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("Artist could not be found.");
		}

		return imageLoader.load(Uri.parse(url)).config(Bitmap.Config.RGB_565).get();
	}

	/**
	 * Returns the thumbnail cache entry, even null, whenever a thumbnail path exists; the URL is
	 * consulted only for artists without a thumbnail.
	 */
	@SuppressWarnings("ConstantConditions")
	public Bitmap getArtistBitmap(Artist artist, boolean resize) {

		if (artist == null || !isArtworkShown()) {
			return null;
		}

		if (!TextUtils.isEmpty(artist.thumbnail)) {
			String uri = Uri.fromFile(new File(artist.thumbnail)).toString();
			if (resize) {
				uri = uri + "\nresize:" + imageSize + "x" + imageSize + "\ncenterCrop\n";
			} else {
				uri += "\n";
			}
			return bitmapCache.get(uri);
		}

		if (!isDownloadEnabled()) {
			return null;
		}

		String url = null;

		if (!TextUtils.isEmpty(artist.name)) {
			url = artistImageUrls.get(artist.name);
		}

		// A cached URL, including an empty one, replaces artist.imageUrl; an empty value then
		// yields no key.
		if (url != null) {
			artist.imageUrl = url;
		}

		if (!TextUtils.isEmpty(artist.imageUrl)) {
			url = artist.imageUrl;
		} else {
			url = null;
		}

		if (url != null) {

			if (resize) {
				url = url + "\nresize:" + imageSize + "x" + imageSize + "\ncenterCrop\n";
			} else {
				url += "\n";
			}
			return bitmapCache.get(url);
		}

		return null;
	}

	/**
	 * Key is "<id>_<dateModified>", for example "42_1700000000", so a modified file gets a new key
	 * and stale art is not reused.
	 */
	public Bitmap getSongBitmap(Song song) {
		if (song == null || !isArtworkShown()) {
			return null;
		}

		return bitmapCache.get(song.id + "_" + song.dateModified);
	}

	/**
	 * Load the embedded album art in the audio file.
	 */
	public Bitmap loadEmbeddedArtwork(Song song) {
		// Blocking file I/O; called from SongArtworkTask on a worker thread.
		if (song == null || TextUtils.isEmpty(song.path)) {
			return null;
		}

		Bitmap bitmap = getSongBitmap(song);
		if (bitmap != null) {
			return bitmap;
		}

		try {
			Boolean embedded;
			synchronized (embeddedArtFlags) {
				embedded = embeddedArtFlags.get(song.id);
			}

			// A recorded false skips reopening the file; only true or an unknown entry continues
			// to read the tags.
			if (embedded != null && !embedded) {
				return null;
			}

			File file = new File(song.path);
			AudioFile taggedFile = AudioFileIO.read(file);
			if (taggedFile != null) {
				Tag tag = taggedFile.getTag();
				if (tag != null) {
					Artwork art = tag.getFirstArtwork();
					if (art != null) {

						byte[] buffer = art.getBinaryData();

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;

						bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);

						// avoid storing small bitmap for non-exists art
						int minSize = Math.min(500, imageSize);
						// Images smaller than min(500, imageSize) on either side are not cached.
						// With imageSize 300, a 200x200 image is rejected and the song is flagged
						// false.
						if (bitmap != null && bitmap.getWidth() >= minSize && bitmap.getHeight() >= minSize) {
							bitmapCache.set(song.id + "_" + song.dateModified, bitmap);

							synchronized (embeddedArtFlags) {
								embeddedArtFlags.put(song.id, true);
							}

							return bitmap;
						}
					}
				}
			}

		} catch (Throwable e) {
			// On a read or decode error the flag stays unset, so the file is read again on the
			// next request.
			AppLog.logException(e);
			return null;
		}

		// artwork not exists.
		try {
			// Reached when the file has no tag or artwork, the decode returned null, or the image
			// was undersized.
			synchronized (embeddedArtFlags) {
				embeddedArtFlags.put(song.id, false);
			}
		} catch (Throwable e) {
			AppLog.logException(e);
		}

		return null;
	}

	/**
	 * Searches the URL (from disk or web) but does not load into memory.
	 */
	public String findAlbumArtUrl(Album album, boolean searchWeb) {

		// album must be non-null. Without both name and artist there is no key, so nothing is read
		// from or written to the shared map.
		String key = null;
		if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
			key = album.name + "$" + album.artist;
		}

		String result = null;
		if (key != null) {
			result = albumUrls.get(key);
		}

		// With searchWeb, the providers are asked in order and a new non-empty answer is saved to
		// the database. Without it, only the database is read.
		if (result == null) {
			if (searchWeb) {
				for (ArtworkProvider fetcher : artworkFetchers) {
					result = fetcher.getAlbumArtwork(album);
					if (!TextUtils.isEmpty(result)) {
						break;
					}
				}

				if (context instanceof DatabaseHelperProvider && !TextUtils.isEmpty(result) && !TextUtils.equals(result, album.artworkUrl)) {
					CoverImageDao.saveAlbumImage(((DatabaseHelperProvider) context).getDatabaseHelper(), album, result);
				}

			} else {
				if (context instanceof DatabaseHelperProvider) {
					result = CoverImageDao.getAlbumImagePath(((DatabaseHelperProvider) context).getDatabaseHelper(), album);
				}
			}

			// Any non-null result is cached, including an empty one left by the last provider,
			// which later makes resolveAlbumArtwork report failure.
			if (result != null && key != null) {
				albumUrls.put(key, result);
			}
		}

		return result;
	}

	/**
	 * Static and side-effect free: the shared map wins when non-empty; otherwise the album's own
	 * artworkUrl, possibly null, is returned.
	 */
	@SuppressWarnings("ConstantConditions")
	public static String getAlbumArtUrl(Album album) {
		String result = null;
		if (album != null) {
			if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
				result = albumUrls.get(album.name + "$" + album.artist);
			}

			if (TextUtils.isEmpty(result)) {
				result = album.artworkUrl;
			}
		}

		return result;
	}

	/**
	 * Returns only a folder cover found by a previous scan; the empty "none found" marker and a
	 * missing entry both give null.
	 */
	@SuppressWarnings("ConstantConditions")
	public static String getAlbumCoverPath(Album album) {
		if (album == null) {
			return null;
		}

		String path = null;

		if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
			path = albumCoverPaths.get(album.name + "$" + album.artist);
		}

		return TextUtils.isEmpty(path) ? null : path;
	}
}
