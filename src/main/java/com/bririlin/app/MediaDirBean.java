/*
 * A mutable holder with no checks; MeDiaDirAdapter loads fileUri as a row's cover and shows
 * dirName and count.
 */
package com.bririlin.app;

import android.net.Uri;

/**
 * One directory in the picker's directory list: its cover, name and file count.
 */
public class MediaDirBean {
    private Uri fileUri;
    private String dirName;
    private int count;

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        // Unset fields print as null, and count as 0.
        return "MediaDirBean{dirName=" + dirName + ", count=" + count + ", fileUri=" + fileUri + "}";
    }
}
