/*
 * A genre record with its album and song counts, parcelled field by field.
 */
package com.draravel.play.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Genre implements Parcelable {
	public long id;
	public String name;
	public int albumCount;
	public int songCount;

	public Genre() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in the same order as createFromParcel's reads (long, string, int, int); a
		// mismatch garbles every following field.
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeInt(albumCount);
		dest.writeInt(songCount);
	}

	public static final Creator<Genre> CREATOR = new Creator<Genre>() {
		@Override
		public Genre createFromParcel(Parcel in) {
			Genre genre = new Genre();
			genre.id = in.readLong();
			genre.name = in.readString();
			genre.albumCount = in.readInt();
			genre.songCount = in.readInt();
			return genre;
		}

		@Override
		public Genre[] newArray(int size) {
			return new Genre[size];
		}
	};
}
