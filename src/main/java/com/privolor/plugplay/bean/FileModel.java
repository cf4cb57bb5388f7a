/*
 * Describes one file for list display: its name, absolute path, last-modified time, a day string
 * used as its category, a size label and a picture flag. It travels between Android components as
 * a Parcelable, written and read field by field in a fixed order.
 */
package com.privolor.plugplay.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.privolor.plugplay.utils.FileUtil;

import java.io.File;

public class FileModel implements Parcelable {
	private String name;
	private String path;
	private String category;
	private long lastModified;
	private String size;
	private boolean isPicture;

	/**
	 * This constructor leaves isPicture false, so setPicture must be called for the file list to
	 * load a thumbnail.
	 */
	public FileModel(File file) {
		name = file.getName();
		path = file.getAbsolutePath();
		lastModified = file.lastModified();
		category = FileUtil
				.longToFormatString(lastModified, "yyyy-MM-dd");
		// The byte length is divided by 1024 and shown with two decimals: 2048 bytes gives
		// "2.00KB". The decimal separator follows the default locale.
		size = String.format("%.2f",file.length()/1024f)+"KB";
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing one order without
	 * the other corrupts every later field.
	 */
	public FileModel(Parcel p) {
		name = p.readString();
		path = p.readString();
		category = p.readString();
		size = p.readString();
		lastModified = p.readLong();
		isPicture = p.readByte() != 0;
	}

	public String getTimeCategory() {
		return category;
	}

	public String getSize() {
		return size;
	}

	public boolean isPicture() {
		return isPicture;
	}

	public void setPicture(boolean isPicture) {
		this.isPicture = isPicture;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public long getLastmodified() {
		return lastModified;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(path);
		dest.writeString(category);
		dest.writeString(size);
		dest.writeLong(lastModified);
		// The boolean travels as a byte: 1 for true, 0 for false.
		dest.writeByte((byte) (isPicture ? 1 : 0));
	}

	public static final Creator<FileModel> CREATOR = new Creator<FileModel>() {
		@Override
		public FileModel[] newArray(int size) {
			return new FileModel[size];
		}

		@Override
		public FileModel createFromParcel(Parcel source) {
			return new FileModel(source);
		}
	};

}
