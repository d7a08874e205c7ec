/*
 * Holds the shared string keys for intent extras, the two note-type values stored under NOTE_TYPE,
 * and a cap of 9 pictures.
 */
package com.bririlin.app.constans;

public class MyConstants {

    /**
     * These two values are what NOTE_TYPE holds.
     */
    public static final String NOTE_TYPE_PICTURE = "Picture";
    public static final String NOTE_TYPE_SHORT_VIDEO = "ShortVideo";
    public static final String FILE_TYPE = "file_type";//文件类型
    public static final String FILE_LIST = "file_list";//文件列表
    public static final String KEY_IS_EDIT_NOTE = "is_edit_note";//是否是编辑
    public static final String SELECTED_COUNT = "selected_count";//选择数目
    public static final String COVER_URL = "cover_url";//视频封面url
    public static final String VIDEO_URL = "video_url";//视频url
    public static final String DATA = "data";
    public static final int MAX_PIC_COUNT = 9;//最大图片数量
    public static final String NOTE_TYPE = "note_type";//笔记类型-Picture/ShortVideo
}
