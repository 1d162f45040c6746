/*
 * Describes a local media file with a mutable resume position and is passed between activities as
 * a Parcelable. The File and parent folder are derived from the path in the constructor. They are
 * not parcelled, so the parcel carries only the four strings and the position.
 */
package com.zenvizo.xtreamproiptv.ndplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/** A media file on the device: "type_video" or "type_audio", with its resume position. */
public class FileModel implements Parcelable {
    private final String id;
    private final String type;
    private final String title;
    private final String path;
    private final File file;
    private final String location;
    private long position;

    public FileModel(String id, String type, String title, String path) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.path = path;
        this.file = new File(path);
        // The parent folder of the path: "/sdcard/Movies/a.mp4" gives "/sdcard/Movies", and a bare
        // name with no separator gives null.
        this.location = file.getParent();
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public String getTitle() { return title; }
    public String getPath() { return path; }
    public File getFile() { return file; }
    public String getLocation() { return location; }
    public long getPosition() { return position; }
    public void setPosition(long position) { this.position = position; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(type);
        out.writeString(title);
        out.writeString(path);
        // createFromParcel reads in this same order (id, type, title, path, position), so adding a
        // field means changing both methods.
        out.writeLong(position);
    }

    public static final Creator<FileModel> CREATOR = new Creator<FileModel>() {
        @Override
        public FileModel createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads match the write order.
            FileModel model = new FileModel(in.readString(), in.readString(), in.readString(), in.readString());
            model.position = in.readLong();
            return model;
        }

        @Override
        public FileModel[] newArray(int size) {
            return new FileModel[size];
        }
    };
}
