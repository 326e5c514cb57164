/*
 * A song's library record, carried between components as a Parcelable; copy gives an independent
 * Song object with the same field values.
 */
package com.draravel.play.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Song implements Parcelable {
	public long id;
	public long artistId;
	public long albumId;
	public long duration;
	public String title;
	public String artist;
	public String album;
	public String path;
	/**
	 * Starts true, so a Song built with the default constructor counts as in the library until set
	 * otherwise.
	 */
	public boolean inLibrary = true;
	public long dateModified;

	public Song() {
	}

	/**
	 * Each field is copied; the strings are shared references, being immutable, while the
	 * primitives are copied by value.
	 */
	public Song copy() {
		Song song = new Song();
		song.id = id;
		song.artistId = artistId;
		song.albumId = albumId;
		song.duration = duration;
		song.title = title;
		song.artist = artist;
		song.album = album;
		song.path = path;
		song.inLibrary = inLibrary;
		song.dateModified = dateModified;
		return song;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(artistId);
		dest.writeLong(albumId);
		dest.writeLong(duration);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(path);
		// The flag travels as an int, 1 or 0, and is read back as true for any nonzero value.
		dest.writeInt(inLibrary ? 1 : 0);
		dest.writeLong(dateModified);
	}

	public static final Creator<Song> CREATOR = new Creator<Song>() {
		@Override
		public Song createFromParcel(Parcel in) {
			Song song = new Song();
			song.id = in.readLong();
			song.artistId = in.readLong();
			song.albumId = in.readLong();
			song.duration = in.readLong();
			song.title = in.readString();
			song.artist = in.readString();
			song.album = in.readString();
			song.path = in.readString();
			song.inLibrary = in.readInt() != 0;
			song.dateModified = in.readLong();
			return song;
		}

		@Override
		public Song[] newArray(int size) {
			return new Song[size];
		}
	};
}
