/*
 * A named playlist with a song count, parcelled so that subclasses can reuse the field reading.
 */
package com.draravel.play.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Playlist implements Parcelable {
	public long id;
	public String name;
	public int songCount;

	public Playlist() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeInt(songCount);
	}

	/**
	 * Package-visible so a subclass's CREATOR can read its own leading values first and then these
	 * three, in writeToParcel's order.
	 */
	void readFromParcel(Parcel in) {
		id = in.readLong();
		name = in.readString();
		songCount = in.readInt();
	}

	public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
		@Override
		public Playlist createFromParcel(Parcel in) {
			Playlist playlist = new Playlist();
			playlist.readFromParcel(in);
			return playlist;
		}

		@Override
		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};
}
