package com.draravel.play.model;

import android.os.Parcel;

/** A playlist filled from the app's own tables: 0 favorites, 1 recently played, 2 most played, 3 newly added. */
public class SmartPlaylist extends Playlist {
	public int type;

	public SmartPlaylist(int type) {
		this.type = type;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		super.writeToParcel(dest, flags);
	}

	public static final Creator<SmartPlaylist> CREATOR = new Creator<SmartPlaylist>() {
		@Override
		public SmartPlaylist createFromParcel(Parcel in) {
			SmartPlaylist playlist = new SmartPlaylist(in.readInt());
			playlist.readFromParcel(in);
			return playlist;
		}

		@Override
		public SmartPlaylist[] newArray(int size) {
			return new SmartPlaylist[size];
		}
	};
}
