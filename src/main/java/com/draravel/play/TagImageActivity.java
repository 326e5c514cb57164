/*
 * Abstract tag-editing screen that adds cover-image handling and batch tag writing. Tapping or
 * long-pressing the image opens a list dialog whose choices are mapped back by position. Picked or
 * downloaded images are decoded on a serial background executor and handed to applyResult, which
 * sets coverBitmap and the view. writeTags edits each audio file's tag with jaudiotagger and sends
 * every committed path to the media scanner. It then waits on releaseLock until onScanCompleted
 * has counted the pending scans down to zero. Subclasses supply image state, search text, download
 * and save actions.
 */
package com.draravel.play;

import unnamed.R;
import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppLog;
import unnamed.AppUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import unnamed.ExtSdUtils;
import unnamed.ListDialog;
import org.jaudiotagger.audio.mp3.MP3File;
import unnamed.ProgressTask;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.FieldKey;
import unnamed.ThreadPools;

public abstract class TagImageActivity extends TagActivity
		implements MediaScannerConnection.MediaScannerConnectionClient, View.OnClickListener {
	protected ImageView imageView;

	protected Bitmap coverBitmap;

	protected boolean imageUnsaved;

	/**
	 * Starts at 600 and is replaced in setupContent by the screen's shorter side clamped to
	 * 600..1000; it is both the decode target and the largest square edge saveSquareJpeg writes.
	 */
	private int maxImageSize = 600;

	/**
	 * Created in setupContent; writeTags connects it at its start and disconnects it at its end.
	 */
	private MediaScannerConnection scanner;

	/**
	 * Paths committed before the scanner finished connecting; onMediaScannerConnected replays
	 * them, and both sides lock on this list.
	 */
	private final List<String> scanning = new ArrayList<>();

	/**
	 * Committed files whose scan has not completed yet; incremented in writeTags and decremented
	 * in onScanCompleted, always under releaseLock.
	 */
	private int totalCount = 0;

	/**
	 * Set only after writeTags has finished its file loop, so onScanCompleted notifies only when
	 * the writer may be waiting.
	 */
	private boolean released = false;

	private final Object releaseLock = new Object();

	/**
	 * The dialog indexes shift by one depending on hasWebSearch, so the order of choices built in
	 * onClick(View) must match the index checks in onClick(DialogInterface).
	 */
	class ImageOptionsListener implements DialogInterface.OnClickListener, View.OnClickListener, View.OnLongClickListener {

		private final boolean hasWebSearch;

		private ImageOptionsListener() {
			// Computed once so the menu that is built and the index mapping that reads it always
			// agree.
			hasWebSearch = AppUtils.canHandleAction(TagImageActivity.this, Intent.ACTION_WEB_SEARCH);
		}

		private void launchImagePicker() {
			try {
				// Above KitKat the media-store picker is preferred; on older versions, or when no
				// app resolves it, the code falls back to GET_CONTENT.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					if (AppUtils.isIntentResolvable(TagImageActivity.this, intent)) {
						// Request code 102 is the one onActivityResult checks for.
						startActivityForResult(intent, 102);
						return;
					}
				}

				// if the above code failed to resolve, try the old way
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, 102);
			} catch (Throwable e) {
				AppUtils.showErrorById(TagImageActivity.this, R.string.operation_failed, e, true);
			}
		}

		private void downloadFromInternet() {
			new ProgressTask<Void, Object>(TagImageActivity.this, true) {

				@Override
				protected Object doInBackground(Void... params) {
					try {
						// Failures are returned as the result instead of thrown, so applyResult
						// can report them from onResult.
						return downloadImage();
					} catch (Throwable t) {
						return t;
					}
				}

				@Override
				protected void onResult(Object result) {
					applyResult(result);
				}
			}.executeOnExecutor(ThreadPools.serialExecutor);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// With web search, which == 2 downloads; without it, which == 2 removes the image.
			// Remove is listed only if hasImage() was true when the menu was built.
			if (hasWebSearch) {
				if (which == 0) {
					Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);

					intent.putExtra(SearchManager.QUERY, getSearchText());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					try {
						startActivity(intent);
					} catch (Throwable e) {
						AppUtils.showErrorById(TagImageActivity.this, R.string.operation_failed, e, true);
					}
				} else if (which == 1) {
					launchImagePicker();
				} else if (which == 2) {
					downloadFromInternet();
				} else if (which == 3) {
					onRemoveImage();
				}
			} else {
				if (which == 0) {
					launchImagePicker();
				} else if (which == 1) {
					downloadFromInternet();
				} else if (which == 2) {
					onRemoveImage();
				}
			}
		}

		@Override
		public void onClick(View v) {
			List<String> menuChoices = new ArrayList<>();

			if (hasWebSearch) {
				menuChoices.add(getString(R.string.google_search));
			}
			menuChoices.add(getString(R.string.choose_gallery));
			menuChoices.add(getString(R.string.download_internet));
			if (hasImage()) {
				menuChoices.add(getString(R.string.remove));
			}

			new ListDialog(TagImageActivity.this, R.string.change_image,
					menuChoices.toArray(new String[menuChoices.size()]), this)
					.show();
		}

		@Override
		public boolean onLongClick(View v) {
			onClick(v);
			// A long press behaves like a tap; returning true consumes the event.
			return true;
		}
	}

	protected abstract boolean hasImage();

	protected abstract void onRemoveImage();

	protected abstract String getSearchText();

	protected abstract void onSaveRequested();

	protected abstract void onImageUpdated();

	protected abstract Bitmap downloadImage() throws IOException;

	/**
	 * A Bitmap replaces the cover and clears imageUnsaved. Anything else shows an error, passing
	 * the Throwable when there is one, e.g. a null from a failed decode.
	 */
	private void applyResult(Object result) {
		if (result instanceof Bitmap) {
			coverBitmap = (Bitmap) result;
			imageView.setImageBitmap(coverBitmap);
			imageUnsaved = false;

			onImageUpdated();
		} else {
			AppUtils.showErrorById(TagImageActivity.this, R.string.operation_failed
					, result instanceof Throwable ? ((Throwable) result) : null, false);
		}
	}

	/**
	 * Halves the shorter side, then doubles sampleSize while the halved size still exceeds
	 * reqSize, so the decoded shorter side stays above reqSize. For a shorter side of 3000 and
	 * reqSize 600: 1500>600 gives 2, 750>600 gives 4, 375 stops, so the result is 4 and the
	 * decoded side is 750. A shorter side at or below reqSize gives 1.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options, int reqSize) {
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;

		int sampleSize = 1;

		int imageSize = Math.min(imageHeight, imageWidth);

		if (imageSize > reqSize) {
			int parameter = imageSize / 2;
			while ((parameter / sampleSize) > reqSize) {
				sampleSize *= 2;
			}
		}

		return sampleSize;
	}

	protected final String pickNonEmpty(String value1, String value2) {
		// Returns value2 when it has text; when it is empty, returns null if value1 is also empty
		// and value2 otherwise.
		return TextUtils.isEmpty(value2) ? (TextUtils.isEmpty(value1) ? null : value2) : value2;
	}

	/**
	 * Per field, null means no value seen yet and "" means the files disagree. For years null,
	 * "2001", "2001", "1999": the first file leaves null, the second sets 2001, the third matches,
	 * and the fourth turns it into "". Only fields with text reach the map.
	 */
	protected final Map<String, String> getCommonTags(List<String> files) {
		String albumArtist = null;
		String year = null;
		String genre = null;

		for (String path : files) {
			String anotherAlbumArtist = null;
			String anotherYear = null;
			String anotherGenre = null;

			try {
				AudioFile f = AudioFileIO.read(new File(path));
				Tag tag = f.getTag();

				if (tag != null) {
					if (tag.hasField(FieldKey.YEAR)) {
						anotherYear = tag.getFirst(FieldKey.YEAR);
					}

					if (tag.hasField(FieldKey.GENRE)) {
						anotherGenre = tag.getFirst(FieldKey.GENRE);
					}

					if (tag.hasField(FieldKey.ALBUM_ARTIST)) {
						anotherAlbumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
					}
				}
			} catch (Throwable e) {
				// handled by following logic
			}

			if (year == null) {
				year = anotherYear;
			} else if (!TextUtils.equals(year, anotherYear)) {
				year = "";
			}

			if (genre == null) {
				genre = anotherGenre;
			} else if (!TextUtils.equals(genre, anotherGenre)) {
				genre = "";
			}

			if (albumArtist == null) {
				albumArtist = anotherAlbumArtist;
			} else if (!TextUtils.equals(albumArtist, anotherAlbumArtist)) {
				albumArtist = "";
			}

			// Once all three fields disagree, no later file can change the outcome, so the scan
			// stops early.
			if ("".equals(year) && "".equals(genre) && "".equals(albumArtist)) {
				break;
			}
		}

		Map<String, String> map = new HashMap<>();

		if (!TextUtils.isEmpty(year)) {
			map.put("YEAR", year);
		}

		if (!TextUtils.isEmpty(genre)) {
			map.put("GENRE", genre);
		}

		if (!TextUtils.isEmpty(albumArtist)) {
			map.put("ALBUM_ARTIST", albumArtist);
		}

		return map;
	}

	/**
	 * Center-crops to a square of the shorter side and scales it down to maxImageSize when larger,
	 * then writes JPEG at quality 80. Example with maxImageSize 600: an 800-wide, 1200-high image
	 * has size 800 and ratio 0.75. The crop starts at y=200, and the 800x800 square is scaled to
	 * 600x600.
	 */
	protected final void saveSquareJpeg(Bitmap bitmap, File target) throws IOException {
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		int size = Math.min(height, width);

		Bitmap squareBitmap;

		if (size > maxImageSize) {
			float ratio = maxImageSize / (size + 0.0F);

			if (height == width) {
				// Adding 0.5F rounds to the nearest pixel instead of truncating.
				int length = (int) ((width * ratio) + 0.5F);
				squareBitmap = Bitmap.createScaledBitmap(bitmap, length, length, true);
			} else {
				Matrix m = new Matrix();
				m.postScale(ratio, ratio);

				if (height > width) {
					squareBitmap = Bitmap.createBitmap(bitmap, 0, (int) (((height - width) / 2.0F) + 0.5F), width, width,
							m, true);
				} else {
					squareBitmap = Bitmap.createBitmap(bitmap, (int) (((width - height) / 2.0F) + 0.5F), 0, height, height,
							m, true);
				}
			}
		} else {
			if (height != width) {
				if (height > width) {
					squareBitmap = Bitmap.createBitmap(bitmap, 0, (int) (((height - width) / 2.0F) + 0.5F), width, width);
				} else {
					squareBitmap = Bitmap.createBitmap(bitmap, (int) (((width - height) / 2.0F) + 0.5F), 0, height, height);
				}
			} else {
				// Already square and small enough, so the input is written as is.
				squareBitmap = bitmap;
			}
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(target);
			// A false from compress becomes an IOException; the stream is closed in every case.
			if (!squareBitmap.compress(CompressFormat.JPEG, 80, fos)) {
				throw new IOException("Compressing bitmap error.");
			}
		} finally {
			ExtSdUtils.closeQuietly(fos);
		}
	}

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState);

		setContentView(R.layout.tag_image);
		imageView = (ImageView) findViewById(R.id.image);

		ImageOptionsListener listener = new ImageOptionsListener();

		imageView.setOnClickListener(listener);
		imageView.setOnLongClickListener(listener);

		saveButton = (FloatingActionButton) findViewById(R.id.fab);
		saveButton.setOnClickListener(this);

		scanner = new MediaScannerConnection(this, this);

		// Examples: a shorter screen side of 480 gives 600, 800 gives 800, and 1440 gives 1000.
		int screenSize = AppUtils.getScreenMinSize(this);

		if (screenSize < 600) {
			maxImageSize = 600;
		} else if (screenSize >= 600 && screenSize <= 1000) {
			maxImageSize = screenSize;
		} else {
			maxImageSize = 1000;
		}
	}

	private void setTagIfPresent(Tag tag, FieldKey field, String raw) throws TagException {
		// A null leaves the field untouched, while an empty string is still written.
		if (raw != null) {
			writeTag(tag, field, raw);
		}
	}

	/**
	 * Resets the scan bookkeeping and connects the scanner before the loop, because scans are
	 * requested as each file commits. After the loop it waits for the scans, then throws one
	 * IllegalStateException listing every failed path.
	 */
	protected final void writeTags(List<String> files, String album, String artist, String year, String genre, String albumArtist) {
		scanning.clear();
		totalCount = 0;
		released = false;
		scanner.connect();
		String mountPoint = AppUtils.getStoragePath(this);
		Throwable failed = null;
		boolean extSdError = false;
		List<String> failedFiles = new ArrayList<>();

		boolean firstTime = true;
		for (String path : files) {
			try {
				// URI strings are resolved to a file path when possible; otherwise the raw string
				// is used as the path.
				if (path.contains("://")) {
					String resolved = AppUtils.getPathFromUri(this, Uri.parse(path));
					if (!TextUtils.isEmpty(resolved)) {
						path = resolved;
					}
				}
				AudioFile f = AudioFileIO.read(new File(path));

				Tag tag = f.getTag();
				if (tag == null) {
					tag = f.createDefaultTag();
					f.setTag(tag);
				} else {
					// An MP3 carrying an ID3v1Tag has it cleared and replaced with a newly
					// created tag before fields are set.
					if (f instanceof MP3File && (tag instanceof ID3v1Tag)) {
						((MP3File) f).setID3v1Tag((ID3v1Tag) null);

						tag = f.createDefaultTag();
						f.setTag(tag);
					}
				}

				setTagIfPresent(tag, FieldKey.ALBUM, album);
				setTagIfPresent(tag, FieldKey.ARTIST, artist);
				setTagIfPresent(tag, FieldKey.YEAR, year);
				setTagIfPresent(tag, FieldKey.GENRE, genre);
				setTagIfPresent(tag, FieldKey.ALBUM_ARTIST, albumArtist);

				try {
					f.commit();
				} catch (CannotWriteException e) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (firstTime) {
							firstTime = false;
							if (!ExtSdUtils.moveFileToExtSd(TagImageActivity.this, f, true)) {
								throw e;
							}
						} else {
							// try again
							if (!ExtSdUtils.moveFileToExtSd(TagImageActivity.this, f, false)) {
								throw e;
							}
						}
					} else {
						throw e;
					}
				}

				// The count rises before the scan is requested, so a fast onScanCompleted cannot
				// take this file's count below zero.
				synchronized (releaseLock) {
					totalCount++;
				}

				synchronized (scanning) {
					if (scanner.isConnected()) {
						scanner.scanFile(path, null);
					} else {
						// Not connected yet, so the path waits here for onMediaScannerConnected.
						scanning.add(path);
					}
				}
			} catch (Throwable t) {
				// On KitKat, failures under the storage path are flagged as external SD errors and
				// their throwable is not kept; for other failures only the first throwable is kept
				// for logging.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !TextUtils.isEmpty(mountPoint)
						&& path.startsWith(mountPoint)) {
					extSdError = true;
				} else if (failed == null) {
					failed = t;
				}

				failedFiles.add(path);
			}
		}

		// Setting released and waiting under the same lock means onScanCompleted cannot notify in
		// between. With no pending scans there is no wait, and an interrupt ends the wait early.
		synchronized (releaseLock) {
			released = true;

			if (totalCount > 0) {
				try {
					releaseLock.wait();
				} catch (InterruptedException e) {
					// interrupted, just ignore
				}
			}
		}

		scanner.disconnect();

		if (!failedFiles.isEmpty()) {
			StringBuilder builder = new StringBuilder();

			if (extSdError) {
				builder.append("Error when saving tags to following files. External SD card is not writable on Android KitKat(4.4) due to system limitation. \n\n");
			} else {
				builder.append("Error when saving tags to following files: \n\n");
			}

			for (String failedFile : failedFiles) {
				builder.append(failedFile).append("\n");
			}

			String message = builder.toString();
			// The cause is logged only when a throwable was kept.
			if (failed != null) {
				AppLog.logException(new IOException(message, failed));
			}

			throw new IllegalStateException(message);
		}
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Acts only on the picker's request code with an OK result and a data URI.
		if (requestCode == 102 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {

			new ProgressTask<Void, Object>(this) {

				@Override
				protected Object doInBackground(Void... params) {
					Object result;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A bounds-only pass reads the dimensions to pick a sample size; the stream is
					// then reopened, because the first pass consumed it.
					options.inJustDecodeBounds = true;

					InputStream is = null;
					try {
						is = getContentResolver().openInputStream(data.getData());
						BitmapFactory.decodeStream(is, null, options);
					} catch (Throwable e) {
						return e;
					} finally {
						ExtSdUtils.closeQuietly(is);
					}

					try {
						options.inSampleSize = calculateSampleSize(options, maxImageSize);
						options.inJustDecodeBounds = false;
						is = getContentResolver().openInputStream(data.getData());
						result = BitmapFactory.decodeStream(is, null, options);

					} catch (Throwable e) {
						result = e;
						// Out of memory is returned as the result like any other failure, after
						// requesting a collection.
						if (e instanceof OutOfMemoryError) {
							// try to force gc
							System.gc();
						}
					} finally {
						ExtSdUtils.closeQuietly(is);
					}

					return result;
				}

				@Override
				protected void onResult(Object result) {
					applyResult(result);
				}

			}.executeOnExecutor(ThreadPools.serialExecutor);
		}
	}

	@Override
	public final void onClick(View view) {
		// Bound to the floating save button in setupContent.
		onSaveRequested();
	}

	@Override
	public final void onMediaScannerConnected() {
		// Replays the parked paths. The list is not cleared here; writeTags clears it when it next
		// starts.
		synchronized (scanning) {
			if (!scanning.isEmpty()) {
				for (int i = 0; i < scanning.size(); i++) {
					if (scanner.isConnected()) {
						scanner.scanFile(scanning.get(i), null);
					}
				}
			}
		}
	}

	@Override
	public final void onScanCompleted(String path, Uri uri) {
		// Each finished scan lowers the count, and the waiting writeTags is woken only once every
		// scan is done and the loop has finished.
		synchronized (releaseLock) {
			totalCount--;

			if (totalCount == 0 && released) {
				releaseLock.notify();
			}
		}
	}
}
