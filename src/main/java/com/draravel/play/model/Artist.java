/*
 * Holds one artist's library data, with album and song counts and image references, parcelled so
 * screens can pass it as the "artist" intent extra.
 */
package com.draravel.play.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Artist implements Parcelable {
	public long id;
	public String name;
	public int albumCount;
	public int songCount;
	public String thumbnail;
	public String imageUrl;

	public Artist() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads these six values back in this same order; adding or moving a
		// field here without the reader shifts every later value.
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeInt(albumCount);
		dest.writeInt(songCount);
		dest.writeString(thumbnail);
		dest.writeString(imageUrl);
	}

	public static final Creator<Artist> CREATOR = new Creator<Artist>() {
		@Override
		public Artist createFromParcel(Parcel in) {
			Artist artist = new Artist();
			artist.id = in.readLong();
			artist.name = in.readString();
			artist.albumCount = in.readInt();
			artist.songCount = in.readInt();
			artist.thumbnail = in.readString();
			artist.imageUrl = in.readString();
			return artist;
		}

		@Override
		public Artist[] newArray(int size) {
			return new Artist[size];
		}
	};
}
