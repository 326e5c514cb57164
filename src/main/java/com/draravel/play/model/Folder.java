/*
 * Represents a directory of songs, deriving its display name and its parent-path subtitle from the
 * path it is built with.
 */
package com.draravel.play.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class Folder implements Parcelable {
	public long id;
	public String path;
	public String name;
	public int songCount;

	public Folder(String path) {
		this.path = path;
		// The text after the last separator: "/music/jazz" gives "jazz"; a path with no separator
		// gives lastIndexOf -1, so the whole path.
		this.name = path.substring(path.lastIndexOf(File.separatorChar) + 1);
	}

	public String getPath() {
		return path;
	}

	/** The parent directory, shown under the name. */
	public String getSubtitle() {
		int index = path.lastIndexOf(File.separatorChar);
		// Index 0 is a folder at the root such as "/jazz", which gets an empty subtitle, as does a
		// path without any separator.
		return index > 0 ? path.substring(0, index) : "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Path goes first because createFromParcel needs it for the constructor; the parcelled
		// name then overwrites the derived one.
		dest.writeString(path);
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeInt(songCount);
	}

	public static final Creator<Folder> CREATOR = new Creator<Folder>() {
		@Override
		public Folder createFromParcel(Parcel in) {
			Folder folder = new Folder(in.readString());
			folder.id = in.readLong();
			folder.name = in.readString();
			folder.songCount = in.readInt();
			return folder;
		}

		@Override
		public Folder[] newArray(int size) {
			return new Folder[size];
		}
	};
}
