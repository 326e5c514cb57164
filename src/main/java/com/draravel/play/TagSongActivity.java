/*
 * Lets the user edit the text tags of one song file and save them back to disk. setupContent reads
 * the Song from the launching intent and wires up the form. initViews then reads the file with
 * jaudiotagger on the serial executor and, 200 ms after the result arrives, fills the fields from
 * its tag and starts watching edits. The save button copies every field into the tag and commits
 * the file on a worker. That worker then waits until the media scanner reports the path rescanned;
 * scanLock and scanned are shared between the scanner callback and the worker. On success the
 * activity returns RESULT_OK and closes; on failure it shows an error.
 */
package com.draravel.play;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.play.model.Song;

import java.io.File;
import java.io.IOException;

import unnamed.AppLog;
import unnamed.R;
import unnamed.AppUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import unnamed.EventTracker;
import unnamed.ExtSdUtils;
import unnamed.GenreList;
import org.jaudiotagger.audio.mp3.MP3File;
import unnamed.ProgressTask;
import unnamed.QueueController;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.FieldKey;
import unnamed.ThreadPools;

/**
 * Edits song tag info including title, album name, artist name, etc.
 */
public class TagSongActivity extends TagActivity implements View.OnClickListener, TextWatcher {

	/**
	 * Form fields, one per tag key; each is filled from and saved to the FieldKey paired with it
	 * in initViews and onClick.
	 */
	private EditText titleField;
	private EditText artistField;
	private EditText albumField;
	private EditText yearField;
	private EditText trackField;
	private EditText commentField;
	private EditText albumArtistField;
	private AutoCompleteTextView genreField;

	private Song song;
	/**
	 * Set only once the background read succeeds; onClick does nothing while it is null, so
	 * nothing can be saved before the file is loaded.
	 */
	private AudioFile audioFile;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it run on
	 * the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * onScanCompleted sets scanned and the save worker waits for it, both under scanLock; the
	 * worker resets it to false before each scan request.
	 */
	private MediaScannerConnection mediaScanner;
	private final Object scanLock = new Object();
	private boolean scanned;

	/**
	 * Copies the first value of a key into the field only when the tag holds that key, so a
	 * missing key leaves the text already there, such as the title preloaded from the Song. An
	 * error on one key is logged and does not stop the others.
	 */
	private void showTagField(TextView field, Tag tagData, FieldKey tagField) {
		try {
			if (tagData.hasField(tagField))
				field.setText(tagData.getFirst(tagField));
		} catch (Throwable t) {
			AppLog.logException(t);
		}
	}

	/**
	 * Writes the field text as typed, including an empty string. What an empty value does to the
	 * tag is decided by writeTag.
	 */
	private void saveTagField(TextView field, Tag tagData, FieldKey tagField) throws TagException {
		writeTag(tagData, tagField, field.getText().toString());
	}

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState);
		setContentView(R.layout.tag_song);

		song = getIntent().getParcelableExtra("song");
		// Without a path there is no file to read or write, so the screen closes before any view
		// is wired up. initViews repeats this check because it still runs after
		// finish().
		if (song == null || song.path == null) {
			finish();
			return;
		}

		// The floating action button is the save button; its clicks arrive in onClick.
		saveButton = (FloatingActionButton) findViewById(R.id.fab);
		saveButton.setOnClickListener(this);

		titleField = (EditText) findViewById(R.id.title);
		artistField = (EditText) findViewById(R.id.artist);
		albumField = (EditText) findViewById(R.id.album);
		yearField = (EditText) findViewById(R.id.year);
		trackField = (EditText) findViewById(R.id.track);
		genreField = (AutoCompleteTextView) findViewById(R.id.genre);
		albumArtistField = (EditText) findViewById(R.id.album_artist);
		commentField = (EditText) findViewById(R.id.comment);

		// Genre suggestions come from the fixed GenreList.GENRES array.
		genreField.setAdapter(new ArrayAdapter<String>(this, R.layout.suggest_item, GenreList.GENRES));

		// Opening the suggestion list on focus, and again on touch while focused, lets the user
		// pick a genre without typing first.
		genreField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					if (hasFocus && !genreField.isPopupShowing())
						genreField.showDropDown();
				} catch (Throwable t) {
					AppLog.logException(t);
				}
			}
		});

		genreField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (!genreField.isPopupShowing() && genreField.isFocused())
						genreField.showDropDown();
				} catch (Throwable t) {
					AppLog.logException(t);
				}
				// Returning false leaves the touch to the field's own handling, so cursor
				// placement and the keyboard still work.
				return false;
			}
		});

		// A theme without popupBackground yields 0, and then the default drop-down background is
		// kept.
		int listSelectorBackgroundResource = AppUtils.getThemeAttrResId(this, R.attr.popupBackground);
		if (listSelectorBackgroundResource != 0)
			genreField.setDropDownBackgroundResource(listSelectorBackgroundResource);

		// Fields start with the Song's values so the form is not blank while the file is read; tag
		// values may overwrite them later.
		titleField.setText(song.title);
		artistField.setText(song.artist);
		albumField.setText(song.album);

		// The connection is only created here; the save worker connects it. Once connected, the
		// callback scans the path of the file in audioFile. A completed scan wakes the worker
		// waiting on scanLock.
		mediaScanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				mediaScanner.scanFile(audioFile.getFile().getPath(), null);
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				synchronized (scanLock) {
					scanned = true;
					scanLock.notify();
				}
			}
		});
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		if (song == null || song.path == null)
			return;

		if (toolbar != null)
			toolbar.setSubtitle(song.path);

		// Runs on the serial executor, so the read queues behind any other task on that executor.
		new ProgressTask<Void, AudioFile>(this) {
			@Override
			protected AudioFile doInBackground(Void... params) {
				AudioFile audioFile = null;

				try {
					// Uri may be found via MediaStore.
					String path = song.path;

					// A path containing "://" is treated as a URI and resolved to a file path. If
					// resolving yields null or an empty string, the URI text itself is passed to
					// File unchanged.
					if (path.contains("://")) {
						String real = AppUtils.getPathFromUri(TagSongActivity.this,
								Uri.parse(TagSongActivity.this.song.path));
						if (!TextUtils.isEmpty(real))
							path = real;

					}

					audioFile = AudioFileIO.read(new File(path));
				} catch (Throwable t) {
					// After an OutOfMemoryError a collection is requested before logging; the read
					// still counts as failed and null is returned.
					if (t instanceof OutOfMemoryError) {
						System.gc();
					}

					AppLog.logError("Error file format:", t);
				}

				return audioFile;
			}

			@Override
			protected void onResult(AudioFile audioFile) {
				// A null result means the file could not be read, so the screen closes with a
				// message.
				if (audioFile == null) {
					Toast.makeText(TagSongActivity.this,
							R.string.invalid_file, Toast.LENGTH_LONG).show();
					finish();
				} else {
					TagSongActivity.this.audioFile = audioFile;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Tag tagData = TagSongActivity.this.audioFile.getTag();

							// A file with no tag keeps the values taken from the Song. The text
							// watchers are attached only after this filling, so these programmatic
							// setText calls never reach afterTextChanged.
							if (tagData != null) {
								// show tag field
								showTagField(titleField, tagData, FieldKey.TITLE);
								showTagField(artistField, tagData, FieldKey.ARTIST);
								showTagField(albumField, tagData, FieldKey.ALBUM);
								showTagField(yearField, tagData, FieldKey.YEAR);
								showTagField(trackField, tagData, FieldKey.TRACK);
								showTagField(genreField, tagData, FieldKey.GENRE);
								showTagField(commentField, tagData, FieldKey.COMMENT);
								showTagField(albumArtistField, tagData,	FieldKey.ALBUM_ARTIST);
							}

							// register listener to perform validation
							titleField.addTextChangedListener(TagSongActivity.this);
							artistField.addTextChangedListener(TagSongActivity.this);
							albumField.addTextChangedListener(TagSongActivity.this);
							yearField.addTextChangedListener(TagSongActivity.this);
							trackField.addTextChangedListener(TagSongActivity.this);
							genreField.addTextChangedListener(TagSongActivity.this);
							commentField.addTextChangedListener(TagSongActivity.this);
							albumArtistField.addTextChangedListener(TagSongActivity.this);
						}
					}, 200);
				}
			}
		}.executeOnExecutor(ThreadPools.serialExecutor);
	}

	@Override
	public void onClick(final View v) {
		// Nothing to save until the background read has set audioFile.
		if (audioFile == null)
			return;

		try {
			Tag data = audioFile.getTag();
			// A file with no tag gets a fresh empty one to write into. An MP3 whose tag is only an
			// ID3v1Tag has it cleared and replaced by a default tag the same way.
			if (data == null) {
				data = audioFile.createDefaultTag();
				audioFile.setTag(data);
			} else if (audioFile instanceof MP3File && data instanceof ID3v1Tag) {
				((MP3File) audioFile).setID3v1Tag((ID3v1Tag)null);
				data = audioFile.createDefaultTag();
				audioFile.setTag(data);
			}

			// Every field is written, empty ones included. These calls change the tag only in
			// memory; nothing reaches the disk until commit runs on the worker.
			saveTagField(titleField, data, FieldKey.TITLE);
			saveTagField(artistField, data, FieldKey.ARTIST);
			saveTagField(albumField, data, FieldKey.ALBUM);
			saveTagField(yearField, data, FieldKey.YEAR);
			saveTagField(trackField, data, FieldKey.TRACK);
			saveTagField(genreField, data, FieldKey.GENRE);
			saveTagField(commentField, data, FieldKey.COMMENT);
			saveTagField(albumArtistField, data, FieldKey.ALBUM_ARTIST);

			new ProgressTask<Void, Throwable>(this) {
				@Override
				protected Throwable doInBackground(Void... params) {
					try {
						// commit writes the edited tag back into the file on disk.
						TagSongActivity.this.audioFile.commit();
					} catch (CannotWriteException e) {
						// On API 21 and up, a write failure is retried through
						// ExtSdUtils.moveFileToExtSd, and the error is returned only if that
						// reports false. Below 21 the error is returned at once.
						if (Build.VERSION.SDK_INT >= 21) {
							if (!ExtSdUtils.moveFileToExtSd(TagSongActivity.this, audioFile, true)) {
								return e;
							}
						} else {
							return e;
						}
					} catch (Throwable e) {
						// Any other failure is returned rather than thrown, so onResult can report
						// it on the UI thread.
						return e;
					}

					// update MediaStore
					scanned = false;
					// An existing connection scans right away; otherwise connecting triggers
					// onMediaScannerConnected, which scans the same path.
					if (mediaScanner.isConnected())
						mediaScanner.scanFile(audioFile.getFile().getPath(), null);
					else
						mediaScanner.connect();

					// This blocks the worker until onScanCompleted has been called, before or
					// during this wait. The serial executor stays occupied for as long as this task waits.
					synchronized (scanLock) {
						try {
							while (!scanned)
								scanLock.wait();
						} catch (InterruptedException e) {
							// ignore
						}
					}

					// Disconnecting after each save means the next save goes through connect
					// again.
					mediaScanner.disconnect();

					// null tells onResult that the save succeeded.
					return null;
				}

				@Override
				protected void onResult(Throwable result) {
					// On success the player, if there is one, is fast-forwarded; the caller then
					// gets RESULT_OK and the screen closes.
					if (result == null) {
						QueueController player = getPlayer();
						if (player != null)
							player.fastForward();

						setResult(RESULT_OK);

						EventTracker.track("tag", "edit song tag", "success");

						finish();
					} else {
						String path = null; // path of the edited file
						String extSdPath = null;

						// first find the ext sd path
						extSdPath = AppUtils.getStoragePath(TagSongActivity.this);

						if (audioFile.getFile() != null)
							path = audioFile.getFile().getPath();

						String message;
						// On KitKat (API 19), a file under the external SD path gets a fixed
						// explanation instead of the exception text, and is not logged. Example:
						// extSdPath "/storage/sdcard1" and path "/storage/sdcard1/a.mp3" match by
						// prefix.
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !TextUtils.isEmpty(extSdPath)
								&& path != null && path.startsWith(extSdPath)) {
							message = "External SD card is not writable on Android KitKat(4.4) due to system limitation.";
						} else {
							message = result.getLocalizedMessage();
							AppLog.logException(result);
						}
						// Either message is wrapped in an IOException so the same error dialog can
						// show it.
						AppUtils.showErrorById(TagSongActivity.this, R.string.operation_failed,
								new IOException(message), false);

						EventTracker.track("tag", "edit song tag", "failure");
					}
				}
			}.executeOnExecutor(ThreadPools.serialExecutor);
		} catch (Throwable e) {
			// Errors while building the tag in memory, before the worker starts, are shown here
			// directly.
			AppUtils.showErrorById(this, R.string.operation_failed, e, false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every field shares this watcher, so any edit re-checks the title. An empty or
		// whitespace-only title, such as "  ", calls updateNetworkState instead of showing the
		// save button; any other title shows it.
		if (TextUtils.isEmpty(titleField.getText().toString().trim())) {
			updateNetworkState();
		} else {
			showSaveButton();
		}
	}
}
