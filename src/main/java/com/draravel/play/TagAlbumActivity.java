/*
 * Edits the album-wide tags and the cover art of every song in one album. setupContent reads the
 * album, wires the genre suggestions and fills in artist and title. initViews reads the tags
 * common to the album's songs in the background, fills year, genre and album artist, then attaches
 * the text watchers and records the starting values. Typing sets edited, and onImageUpdated then
 * re-evaluates the save button. onSaveRequested writes the tags, re-reads the album from its first
 * song and replaces or removes its album-art row in the media store. It returns the Album or the
 * Throwable, and success closes the screen with the album as its result.
 */
package com.draravel.play;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import com.draravel.play.model.Album;
import com.draravel.play.model.Song;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.EventTracker;
import unnamed.AppLog;
import unnamed.ExtSdUtils;
import unnamed.GenreList;
import unnamed.ProgressTask;
import unnamed.QueueController;
import unnamed.R;
import unnamed.MediaLibrary;
import unnamed.ThreadPools;
import android.support.v4.view.ViewCompat;

public class TagAlbumActivity extends TagImageActivity implements TextWatcher {

    /**
     * Parcelable "album" intent extra; the activity finishes in setupContent when it is missing.
     */
    private Album album;
    private EditText artistEdit, albumEdit, yearEdit, albumArtistEdit;
    private AutoCompleteTextView genreEdit;
    /**
     * Field values captured once the fields are filled, before any typing; each is paired with the
     * current text in the pickNonEmpty calls at save time.
     */
    private String artistText, albumText, yearText, genreText, albumArtistText;
    /**
     * Set by the first text change after the watchers are attached; only then does saving rewrite
     * the song tags.
     */
    private boolean edited;

    /**
     * Created with the activity, so the delayed runnable in initViews runs on the main thread and
     * may touch the views.
     */
    private Handler handler = new Handler();

    @Override
    protected void onRemoveImage() {
        // Removal is only marked and shown here; the media-store row and file are dropped at save
        // time by the imageUnsaved branch of saveAlbumTags.
        imageUnsaved = true;

        Drawable drawable = AppUtils.tintDrawable(this, R.drawable.ve_album, AppUtils.getThemeAttrData(this, R.attr.lightTextSecondary));
        imageView.setImageDrawable(drawable);

        // Refreshes the save button, since a pending image removal counts as a change.
        onImageUpdated();
    }

    @Override
    protected void onSaveRequested() {
        // Runs on the serial executor; doInBackground returns either the resulting Album or the
        // Throwable that stopped the save, and onResult tells them apart.
        new ProgressTask<Void, Object>(this) {

            @Override
            protected Object doInBackground(Void... params) {
                return saveAlbumTags(params);
            }

            @Override
            protected void onResult(Object result) {
                if (result instanceof Throwable) {
                    AppUtils.showErrorById(TagAlbumActivity.this, R.string.operation_failed, (Throwable) result, false);
                    EventTracker.track("tag", "edit album tag", "failure");
                } else {
                    Intent intent = new Intent();
                    // Falls back to the original album if the result is not an Album.
                    intent.putExtra("album", result instanceof Album ? (Album) result : album);
                    setResult(Activity.RESULT_OK, intent);

                    QueueController queueController = getPlayer();
                    if (queueController != null) {
                        queueController.fastForward();
                    }

                    EventTracker.track("tag", "edit album tag", "success");
                    finish();
                }
            }

            private Object saveAlbumTags(Void... params) {
                // Starts as the album that was opened and is replaced only if it can be re-read
                // after the tags are written.
                Album newAlbum = album;

                if (edited) {
                    try {
                        // This local shadows the album field, which is why the path query below
                        // names TagAlbumActivity.this.album.
                        String album = albumEdit.getText().toString();
                        String artist = artistEdit.getText().toString();
                        String year = yearEdit.getText().toString();
                        String genre = genreEdit.getText().toString();
                        String albumArtist = albumArtistEdit.getText().toString();

                        List<String> paths = MediaLibrary.querySongPathsByAlbum(getContentResolver(), TagAlbumActivity.this.album);

                        // An album with no song paths skips tag writing and keeps the original
                        // album.
                        if (paths.size() > 0) {
                            writeTags(paths, pickNonEmpty(albumText, album), pickNonEmpty(artistText, artist), pickNonEmpty(yearText, year), pickNonEmpty(genreText, genre), pickNonEmpty(albumArtistText, albumArtist));

                            // At last, get the new album
                            String first = paths.get(0);
                            // The album is re-read from the first song because the written tags
                            // may change what MediaLibrary.albumOfSong returns.
                            Song song = MediaLibrary.querySongByPath(getContentResolver(), first);
                            if (song != null) {
                                Album newOne = MediaLibrary.albumOfSong(TagAlbumActivity.this, song);
                                if (newOne != null) {
                                    newAlbum = newOne;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // A tag failure returns at once, so the cover art is not touched.
                        return t;
                    }
                }

                if (coverBitmap != null) {
                    try {
                        // The name ends in the current time in milliseconds, so each saved cover
                        // gets a new file.
                        String coverFileName = Environment.getExternalStorageDirectory() + "/albumthumbs/" + String.valueOf(System.currentTimeMillis());

                        File coverFile = new File(coverFileName);
                        if (!ExtSdUtils.ensureFileExists(coverFile)) {
                            // The file could not be touched
                            throw new IOException("Can not create thumbnail file on device.");
                        }

                        saveSquareJpeg(coverBitmap, coverFile);

                        // Replace the album art entry in the media store
                        Uri uri = Uri.parse("content://media/external/audio/albumart");
                        String oldPath = newAlbum.albumArt;
                        String path = coverFile.getPath();
                        // Any existing album-art row for this album id is deleted before the new
                        // one is inserted, leaving one row that points at the new file.
                        getContentResolver().delete(ContentUris.withAppendedId(uri, newAlbum.id), null, null);
                        ContentValues values = new ContentValues();
                        values.put("album_id", newAlbum.id);
                        values.put("_data", path);
                        getContentResolver().insert(uri, values);

                        // The returned album points at the new cover, so the result passed back to
                        // the caller includes it.
                        newAlbum.albumArt = path;

                        // It's saved, and delete previous image when it locates in thumbs folder
                        if (!TextUtils.isEmpty(oldPath)) {
                            String thumbFolder = Environment.getExternalStorageDirectory() + "/albumthumbs/";
                            // Only old covers inside the albumthumbs folder are deleted, so art
                            // files stored elsewhere are never removed.
                            if (oldPath.startsWith(thumbFolder)) {
                                try {
                                    new File(oldPath).delete();
                                } catch (Throwable t) {
                                    // ignore
                                }
                            }
                        }
                    } catch (Throwable t) {
                        AppLog.logException(t);

                        // After an OutOfMemoryError a collection is requested before the error is
                        // returned and shown.
                        if (t instanceof OutOfMemoryError) {
                            System.gc();
                        }

                        return t;
                    }
                } else if (imageUnsaved && !TextUtils.isEmpty(newAlbum.albumArt)) {
                    // delete image, otherwise the thumbnail saved on SD Card would appear
                    Uri uri = Uri.parse("content://media/external/audio/albumart");
                    // The file is deleted only if a media-store row was actually removed and the
                    // path lies in the albumthumbs folder.
                    if (getContentResolver().delete(ContentUris.withAppendedId(uri, newAlbum.id), null, null) > 0) {
                        String thumbFolder = Environment.getExternalStorageDirectory() + "/albumthumbs/";
                        if (newAlbum.albumArt.startsWith(thumbFolder)) {
                            try {
                                new File(newAlbum.albumArt).delete();
                            } catch (Throwable t) {
                                // ignore
                            }
                        }
                    }

                    // Cleared whether or not a row or file was deleted, so the returned album
                    // carries no art.
                    newAlbum.albumArt = null;
                }

                return newAlbum;
            }
        }.executeOnExecutor(ThreadPools.serialExecutor);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        // Without an album nothing can be filled in or saved, so the screen closes before any view
        // is looked up.
        album = getIntent().getParcelableExtra("album");

        if (album == null) {
            finish();
            return;
        }

        Drawable defaultDrawable = AppUtils.tintDrawable(this, R.drawable.ve_album, AppUtils.getThemeAttrData(this, R.attr.lightTextSecondary));

        artistEdit = (EditText) findViewById(R.id.artist);
        albumEdit = (EditText) findViewById(R.id.album);
        yearEdit = (EditText) findViewById(R.id.year);
        genreEdit = (AutoCompleteTextView) findViewById(R.id.genre);
        albumArtistEdit = (EditText) findViewById(R.id.album_artist);

        // Set auto complete genre list
        genreEdit.setAdapter(new ArrayAdapter<>(this, R.layout.suggest_item, GenreList.GENRES));
        // Opening the drop-down on focus and on touch shows genre suggestions without typing;
        // failures are only logged.
        genreEdit.setOnFocusChangeListener(new AutoCompleteTextView.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                try {
                    if (ViewCompat.isAttachedToWindow(genreEdit) && isFocused && !genreEdit.isPopupShowing()) {
                        genreEdit.showDropDown();
                    }
                } catch (Throwable t) {
                    AppLog.logException(t);
                }
            }
        });
        genreEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    if (ViewCompat.isAttachedToWindow(genreEdit) && !genreEdit.isPopupShowing() && genreEdit.isFocused()) {
                        genreEdit.showDropDown();
                    }
                } catch (Throwable t) {
                    AppLog.logException(t);
                }
                // Returning false lets the field handle the touch normally as well.
                return false;
            }
        });
        int background = AppUtils.getThemeAttrResId(this, R.attr.popupBackground);
        // A theme lacking popupBackground yields 0, and the default drop-down background is then
        // kept.
        if (background != 0) {
            genreEdit.setDropDownBackgroundResource(background);
        }

        // The "<unknown>" placeholder artist is shown as an empty field rather than as text.
        artistEdit.setText("<unknown>".equals(album.artist) ? "" : album.artist);
        albumEdit.setText(album.name);

        Bitmap bitmap = imageLoader.getAlbumBitmap(album, true);
        Drawable drawable = bitmap != null ? new BitmapDrawable(getResources(), bitmap) : defaultDrawable;
        this.imageLoader.loadAlbum(album, null, imageView, drawable, false, false);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Text changes mark the tags as edited; onImageUpdated, despite its name, then
        // re-evaluates the save button.
        edited = true;
        onImageUpdated();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // do nothing
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        if (album != null) {
            if (toolbar != null) {
                // The subtitle is the title alone when the artist is empty or "<unknown>",
                // otherwise "title - artist".
                if (TextUtils.isEmpty(album.artist) || "<unknown>".equals(album.artist)) {
                    toolbar.setSubtitle(album.name);
                } else {
                    toolbar.setSubtitle(album.name + " - " + album.artist);
                }

            }

            new ProgressTask<Void, Object>(this) {
                @Override
                protected Map<String, String> doInBackground(Void... params) {
                    List<String> paths = MediaLibrary.querySongPathsByAlbum(getContentResolver(), album);
                    return getCommonTags(paths);
                }

                @Override
                protected void onResult(Object result) {
                    applyTags((Map<String, String>) result);
                }

                protected void applyTags(final Map<String, String> tags) {
                    // Fill in the tag fields first, then start tracking edits
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (tags != null) {
                                // Only keys present in the map are applied; a null map leaves
                                // year, genre and album artist empty.
                                if (tags.containsKey("YEAR")) {
                                    yearEdit.setText(tags.get("YEAR"));
                                }

                                if (tags.containsKey("GENRE")) {
                                    genreEdit.setText(tags.get("GENRE"));
                                }

                                if (tags.containsKey("ALBUM_ARTIST")) {
                                    albumArtistEdit.setText(tags.get("ALBUM_ARTIST"));
                                }
                            }

                            artistEdit.addTextChangedListener(TagAlbumActivity.this);
                            albumEdit.addTextChangedListener(TagAlbumActivity.this);
                            yearEdit.addTextChangedListener(TagAlbumActivity.this);
                            genreEdit.addTextChangedListener(TagAlbumActivity.this);
                            albumArtistEdit.addTextChangedListener(TagAlbumActivity.this);

                            artistText = artistEdit.getText().toString();
                            albumText = albumEdit.getText().toString();
                            yearText = yearEdit.getText().toString();
                            genreText = genreEdit.getText().toString();
                            albumArtistText = albumArtistEdit.getText().toString();
                        }
                    }, 200);
                }
            }.executeOnExecutor(ThreadPools.serialExecutor);
        }

    }

    @Override
    protected String getSearchText() {
        // With a known artist, e.g. artist Foo and title Bar, this gives "Foo" "Bar" with both
        // parts quoted; otherwise it gives only "Bar".
        return !TextUtils.isEmpty(album.artist) && !"<unknown>".equals(album.artist) ? MessageFormat.format("\"{0}\" \"{1}\"", album.artist, album.name) : MessageFormat.format("\"{0}\"", album.name);
    }

    @Override
    protected Bitmap downloadImage() throws IOException {
        return imageLoader.decodeAlbumArtwork(album);
    }

    @Override
    protected boolean hasImage() {
        // False when there is no album or its albumArt path is empty.
        return album != null && !TextUtils.isEmpty(album.albumArt);
    }

    @Override
    protected void onImageUpdated() {
        // If name of album is empty, disable save button
        if (TextUtils.isEmpty(albumEdit.getText().toString().trim())) {
            // A blank album name, including one of only spaces, takes this branch and returns
            // before any edits are checked.
            updateNetworkState();
            return;
        }

        // Any of these three changes (edited tags, an image removal or a new cover bitmap) is
        // enough to show the save button.
        if (edited || imageUnsaved || coverBitmap != null) { // Image is modified or tags are modified.
            showSaveButton();
        } else {
            updateNetworkState();
        }
    }
}
