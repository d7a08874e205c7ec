/*
 * Holds one note: author and note ids, title, content, type, picture and video lists, a position,
 * praise, collect and comment counts, and linked products wrapped in NoteGoodsProduct. The fields
 * are public and also have getters and setters, so both routes read and write the same values.
 */
package com.bririlin.app.model;

import java.util.ArrayList;

public class NoteBean{
    public String createUid;
    public String noteId;
    public String noteContent;
    public String noteTitle;
    public String noteType;
    /**
     * The lists start null until they are set, and the getters return the stored list itself, not
     * a copy.
     */
    public ArrayList<String> pics;//图片数组
    public NotePoiItem pos;// 位置信息
    public ArrayList<String> shortVideos; //视频数组
    /**
     * The counts default to 0 when they are not set.
     */
    public int praiseNumber;//点赞数
    public int collectNumber;//收藏
    public int allCommentNumber;//总评论数
    /**
     * Each element holds one GoodsProduct in its marketProductDetail field.
     */
    public ArrayList <NoteGoodsProduct> marketProductNoteRelations;//产品数组


    public String getNoteId() {
        return noteId;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    public String getCreateUid() {
        return createUid;
    }

    public void setCreateUid(String createUid) {
        this.createUid = createUid;
    }

    public String getNoteContent() {
        return noteContent;
    }

    public void setNoteContent(String noteContent) {
        this.noteContent = noteContent;
    }

    public String getNoteTitle() {
        return noteTitle;
    }

    public void setNoteTitle(String noteTitle) {
        this.noteTitle = noteTitle;
    }

    public String getNoteType() {
        return noteType;
    }

    public void setNoteType(String noteType) {
        this.noteType = noteType;
    }

    public ArrayList<String> getPics() {
        return pics;
    }

    public void setPics(ArrayList<String> pics) {
        this.pics = pics;
    }

    public NotePoiItem getPos() {
        return pos;
    }

    public void setPos(NotePoiItem pos) {
        this.pos = pos;
    }

    public ArrayList<String> getShortVideos() {
        return shortVideos;
    }

    public void setShortVideos(ArrayList<String> shortVideos) {
        this.shortVideos = shortVideos;
    }

    public ArrayList<NoteGoodsProduct> getMarketProductNoteRelations() {
        return marketProductNoteRelations;
    }

    public void setMarketProductNoteRelations(ArrayList<NoteGoodsProduct> marketProductNoteRelations) {
        this.marketProductNoteRelations = marketProductNoteRelations;
    }

    public int getPraiseNumber() {
        return praiseNumber;
    }

    public void setPraiseNumber(int praiseNumber) {
        this.praiseNumber = praiseNumber;
    }

    public int getCollectNumber() {
        return collectNumber;
    }

    public void setCollectNumber(int collectNumber) {
        this.collectNumber = collectNumber;
    }

    public int getAllCommentNumber() {
        return allCommentNumber;
    }

    public void setAllCommentNumber(int allCommentNumber) {
        this.allCommentNumber = allCommentNumber;
    }
}
