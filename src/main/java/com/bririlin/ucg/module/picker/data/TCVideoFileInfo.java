/*
 * One media file with fixed path, URI, name, directory, type and date. Only the selected flag
 * changes, and the picking adapter sets it. With no equals override, lists find these objects by
 * identity.
 */
package com.bririlin.ucg.module.picker.data;

import android.net.Uri;

/**
 * One picture or video on the device, as PickerManagerKit reads it from MediaStore.
 */
public class TCVideoFileInfo {
    private final String filePath;
    private final Uri fileUri;
    private final String fileName;
    private final String dirName;
    private final int fileType;//0 视频 1 图片
    /**
     * Seconds since the epoch; PickerManagerKit sorts by it.
     */
    final long dateAdded;
    /**
     * Kept in step with the adapter's ordered pick list by pick and toggle.
     */
    private boolean selected;

    public TCVideoFileInfo(String filePath, Uri fileUri, String fileName, String dirName, int fileType, long dateAdded) {
        this.filePath = filePath;
        this.fileUri = fileUri;
        this.fileName = fileName;
        this.dirName = dirName;
        this.fileType = fileType;
        this.dateAdded = dateAdded;
    }

    public String getFilePath() {
        return filePath;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDirName() {
        return dirName;
    }

    public int getFileType() {
        return fileType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
