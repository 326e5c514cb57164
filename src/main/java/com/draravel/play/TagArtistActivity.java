/*
 * Edits the tags of every song by one artist, and that artist's thumbnail image. setupContent
 * reads the artist from the intent, sets up genre suggestions and shows the current name and
 * image. initViews loads tags shared by the artist's songs in the background, fills the inputs,
 * then starts listening for edits and snapshots the loaded values. Text edits and image changes go
 * through onImageUpdated, which enables saving. onSaveRequested writes tags to all of the artist's
 * songs, looks the artist up again, then stores or removes the thumbnail, and passes either a
 * Throwable or the resulting Artist to onResult.
 */
package com.draravel.play;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.draravel.play.model.Artist;
import com.draravel.play.model.Song;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import unnamed.EventTracker;
import unnamed.AppLog;
import unnamed.ThreadPools;
import unnamed.ExtSdUtils;
import unnamed.ProgressTask;
import unnamed.GenreList;
import unnamed.AppUtils;
import unnamed.MediaLibrary;
import unnamed.ArtistThumbnailDao;
import unnamed.R;
import unnamed.QueueController;
import android.support.v4.view.ViewCompat;

public class TagArtistActivity extends TagImageActivity implements TextWatcher {

	/**
	 * Set from the intent's "artist" extra; the save, search and image methods all read it, so
	 * setupContent finishes the activity when it is missing.
	 */
	private Artist artist;
	/**
	 * Set by any text change once listeners are attached; it decides whether tags are written on
	 * save.
	 */
	private boolean edited;

	// inputs
	private EditText artistInput;
	private EditText yearInput;
	private AutoCompleteTextView genreInput;
	private EditText albumArtistInput;

	// original tags
	private String artistName;
	/**
	 * These originals stay null until the delayed runnable in initViews fills them, and
	 * onSaveRequested pairs each with its edited value in pickNonEmpty.
	 */
	private String year;
	private String genre;
	private String albumArtist;

	/**
	 * Used to post the delayed tag fill-in from the tag-loading task.
	 */
	private Handler handler = new Handler();

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState);

		// Nothing can be edited without an artist, so return before any later line dereferences
		// it.
		artist = getIntent().getParcelableExtra("artist");
		if (artist == null) {
			finish();
			return;
		}
		// Tinted placeholder, used below only when no cached artist bitmap exists.
		Drawable d = AppUtils.tintDrawable(this, R.drawable.ve_artist, AppUtils.getThemeAttrData(this, R.attr.lightTextSecondary));
		findViewById(R.id.album_panel).setVisibility(View.GONE);

		artistInput = findViewById(R.id.artist);
		yearInput = findViewById(R.id.year);
		genreInput = findViewById(R.id.genre);
		albumArtistInput = findViewById(R.id.album_artist);

		genreInput.setAdapter(new ArrayAdapter<String>(this, R.layout.suggest_item, GenreList.GENRES));
		// Focusing the genre field opens the suggestion list; the attached check and the catch
		// keep popup failures from crashing, and they are only logged.
		genreInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					if (ViewCompat.isAttachedToWindow(genreInput) && hasFocus && !genreInput.isPopupShowing())
						genreInput.showDropDown();
				} catch (Throwable ex) {
					AppLog.logException(ex);
				}
			}
		});

		genreInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (ViewCompat.isAttachedToWindow(genreInput) && !genreInput.isPopupShowing() && genreInput.isFocused()) {
						genreInput.showDropDown();
					}
				} catch (Throwable ex) {
					AppLog.logException(ex);
				}
				// Returning false lets the field's normal touch handling, such as focus and cursor
				// placement, still run.
				return false;
			}
		});

		int popupBg = AppUtils.getThemeAttrResId(this, R.attr.popupBackground);
		// A zero result is treated as no resource, so the default drop-down background stays.
		if (popupBg != 0) {
			genreInput.setDropDownBackgroundResource(popupBg);
		}

		// The "<unknown>" placeholder shows as an empty field, which onImageUpdated treats as
		// invalid, so saving stays off until a name is typed.
		artistInput.setText("<unknown>".equals(artist.name) ? "" : artist.name);

		// A cached bitmap, when present, serves as the placeholder while the artist image loads.
		Bitmap thumb = imageLoader.getArtistBitmap(artist, true);
		Drawable td = thumb != null ? new BitmapDrawable(getResources(), thumb) : d;
		imageLoader.loadArtist(artist, null, imageView, td, false, false);
	}

	@Override
	protected void onSaveRequested() {
		// The serial executor runs tasks one at a time, so this save cannot overlap the
		// tag-loading task started in initViews.
		new ProgressTask<Void, Object>(this) {
			@Override
			protected Object doInBackground(Void... params) {
				return runInBackground((Void[]) params);
			}

			// Void----指定了第一个参数的类型

			protected Object runInBackground(Void... params) {
				Object reuslt = null;
				// Starts as the artist being edited and is replaced only if the re-query below
				// succeeds.
				Artist a = artist;
				// When only the image changed, tag writing is skipped.
				if (edited) {
					try {
						// Write tag first, update image later
						String artistName = artistInput.getText().toString();
						String year = yearInput.getText().toString();
						String genre = genreInput.getText().toString();
						String albumArtist = albumArtistInput.getText().toString();

						List<String> songs = MediaLibrary.querySongPathsByArtist(getContentResolver(), artist);
						if (songs.size() > 0) {
							writeTags(songs, null, pickNonEmpty(TagArtistActivity.this.artistName, artistName), 
									pickNonEmpty(TagArtistActivity.this.year, year), 
									pickNonEmpty(TagArtistActivity.this.genre, genre), 
									pickNonEmpty(TagArtistActivity.this.albumArtist, albumArtist));
							// use the first song to get the new artist id.
							Song showingSong = MediaLibrary.querySongByPath(getContentResolver(), songs.get(0));
							if (showingSong != null) {
								Artist nextArtist = MediaLibrary.queryArtistById(TagArtistActivity.this, showingSong.artistId);
								if (nextArtist != null) {
									a = nextArtist;
								}
							}
						}
					} catch (Throwable ex) {
						// A tag failure returns at once and skips the thumbnail step.
						return ex;
					}
				}

				// save thumbnail
				if (coverBitmap != null) {
					// set
					try {
						// The file is named after the current time in milliseconds, under
						// "albumthumbs" on external storage.
						String imagePath = Environment.getExternalStorageDirectory() + "/albumthumbs/" + String.valueOf(System.currentTimeMillis());
						File out = new File(imagePath);
						if (!ExtSdUtils.ensureFileExists(out)) {
							throw new IOException("Can not create thumbnail file on device.");
						}
						saveSquareJpeg(coverBitmap, out);

						a.thumbnail = imagePath;
						ArtistThumbnailDao.saveThumbnail(getDatabaseHelper(), a);
					} catch (Throwable ex) {
						// The error is kept and, at the return below, takes precedence over the
						// artist.
						reuslt = ex;
						AppLog.logException(ex);
						if (ex instanceof OutOfMemoryError) {
							System.gc();
						}
					}
				} else if (imageUnsaved && !TextUtils.isEmpty(a.thumbnail)) {
					// remove
					int deleted = ArtistThumbnailDao.deleteThumbnail(getDatabaseHelper(), a);
					// The image file is deleted only when a database row was actually removed.
					if (deleted > 0) {
						try {
							new File(a.thumbnail).delete();
						} catch (Throwable ex) {
							// ignore
						}
					}
					// Cleared even when no row was deleted, so the returned artist shows no
					// thumbnail.
					a.thumbnail = null;
				}

				// onResult tells failure from success by whether this is a Throwable.
				return reuslt != null ? reuslt : a;
			}

			@Override
			protected void onResult(Object result) {
				if (result instanceof Throwable) {
					AppUtils.showErrorById(TagArtistActivity.this, R.string.operation_failed, (Throwable) result, false);
					EventTracker.track("tag", "edit artist tag", "failure");
				} else {
					Intent intent = new Intent();
					// The caller gets the possibly re-queried artist under the same "artist" key
					// it passed in.
					intent.putExtra("artist", result instanceof Artist ? (Artist) result : artist);
					setResult(Activity.RESULT_OK, intent);

					QueueController controller = getPlayer();
					if (controller != null) {
						controller.fastForward();
					}

					EventTracker.track("tag", "edit artist tag", "success");
					finish();
				}
			}
		}.executeOnExecutor(ThreadPools.serialExecutor, new Void[0]);
	}

	@Override
	protected void onRemoveImage() {
		// Marks a pending removal so the next save deletes the stored thumbnail.
		imageUnsaved = true;
		Drawable d = AppUtils.tintDrawable(this, R.drawable.ve_artist, AppUtils.getThemeAttrData(this, R.attr.lightTextSecondary));
		imageView.setImageDrawable(d);
		onImageUpdated();
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		if (artist != null) {
			if (toolbar != null) {
				toolbar.setSubtitle(artist.name);
			}

			// Reading tags from the artist's songs happens off the main thread.
			new ProgressTask(this) {
				@Override
				protected Object doInBackground(Object[] params) {
					return loadTags((Void[]) params);
				}
				protected Map<String, String> loadTags(Void... params) {
					List<String> songs = MediaLibrary.querySongPathsByArtist(getContentResolver(), artist);
					return getCommonTags(songs);
				}

				@Override
				protected void onResult(Object result) {
					applyTags((Map<String, String>) result);
				}

				protected void applyTags(final Map<String, String> tags) {
					// The inputs are filled 200 ms later on the handler's thread.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Listeners are attached only after these setText calls, so filling
							// the form does not set edited.
							if (tags != null) {
								if (tags.containsKey("YEAR")) {
									yearInput.setText(tags.get("YEAR"));
								}
								if (tags.containsKey("GENRE")) {
									genreInput.setText(tags.get("GENRE"));
								}
								if (tags.containsKey("ALBUM_ARTIST")) {
									albumArtistInput.setText(tags.get("ALBUM_ARTIST"));
								}
							}

							// Listen to input changes
							artistInput.addTextChangedListener(TagArtistActivity.this);
							yearInput.addTextChangedListener(TagArtistActivity.this);
							genreInput.addTextChangedListener(TagArtistActivity.this);
							albumArtistInput.addTextChangedListener(TagArtistActivity.this);

							// save original tags
							artistName = artistInput.getText().toString();
							year = yearInput.getText().toString();
							genre = genreInput.getText().toString();
							albumArtist = albumArtistInput.getText().toString();
						}
					}, 200);
				}
			}.executeOnExecutor(ThreadPools.serialExecutor, new Void[0]);
		}
	}

	// Input changed.
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any change counts, even one that restores the original text.
		edited = true;
		onImageUpdated();
	}

	@Override
	protected String getSearchText() {
		// For an artist named Foo this yields "Foo" including the double quotes.
		return MessageFormat.format("\"{0}\"", artist.name);
	}

	@Override
	protected Bitmap downloadImage() throws IOException {
		return imageLoader.decodeArtistArtwork(artist);
	}

	@Override
	protected boolean hasImage() {
		return artist != null && !TextUtils.isEmpty(artist.thumbnail);
	}

	@Override
	protected void onImageUpdated() {
		boolean valid = true;
		// Saving needs a non-blank name plus some change, meaning edited text, a pending image
		// removal or a new cover; otherwise updateNetworkState runs instead of showSaveButton.
		if (TextUtils.isEmpty(artistInput.getText().toString().trim())) {
			valid = false;
		} else if (!edited && !imageUnsaved && this.coverBitmap == null) {
			valid = false;
		}
		if (valid) {
			// save enabled
			showSaveButton();
		} else {
			// save disabled
			updateNetworkState();
		}
	}
}
