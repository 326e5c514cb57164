/*
 * Holds one album's library data and carries it between components as a Parcelable, for example as
 * the "album" extra of an intent.
 */
package com.draravel.play.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Album implements Parcelable {
	public long id;
	public long artistId;
	public String name;
	public String artist;
	public int songCount;
	public String albumArt;
	public String artworkUrl;
	public String subtitle;

	public Album() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is the wire format: CREATOR reads two longs, two strings, an int and
		// three strings in exactly this sequence, so a new field must be added at the same place
		// in both.
		dest.writeLong(id);
		dest.writeLong(artistId);
		dest.writeString(name);
		dest.writeString(artist);
		dest.writeInt(songCount);
		dest.writeString(albumArt);
		dest.writeString(artworkUrl);
		dest.writeString(subtitle);
	}

	public static final Creator<Album> CREATOR = new Creator<Album>() {
		@Override
		public Album createFromParcel(Parcel in) {
			Album album = new Album();
			album.id = in.readLong();
			album.artistId = in.readLong();
			album.name = in.readString();
			album.artist = in.readString();
			album.songCount = in.readInt();
			album.albumArt = in.readString();
			album.artworkUrl = in.readString();
			album.subtitle = in.readString();
			return album;
		}

		@Override
		public Album[] newArray(int size) {
			return new Album[size];
		}
	};
}
