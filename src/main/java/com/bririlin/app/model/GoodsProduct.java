/*
 * Holds one market product and can travel through a Parcel. The protected constructor reads the
 * fields in exactly the order writeToParcel writes them, and Android rebuilds objects through
 * CREATOR. Identity rests on productId alone, so a product's place in a HashSet or as a HashMap
 * key depends on that field. Every field has a plain getter and setter.
 */
package com.bririlin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class GoodsProduct implements Parcelable {
    private String productId;//商品id
    private long createTime;//创建时间
    private String createUid;//创建者id
    /**
     * These four flags are ints rather than booleans and pass through the Parcel unchanged with
     * writeInt and readInt.
     */
    private int hasAfterSalesWorryFree;//是否售后无忧
    private int hasCertified;//是否品质验货
    private int hasTenForOneLeave;
    private int isDelete;//是否删除
    private long modifyTime;//商品修改时间
    private String productContent;//商品描述
    private String productName;//商品名称
    private String sendGoodsPos;//发货地
    private String subType;//分类
    private String productScoreRange;//商品评分
    private String productMarkdown;//商品价格
    private int saledNumber;//商品出售数量
    private int allNoteNumber; //笔记总数
    /**
     * Goes through the Parcel with writeStringList and createStringArrayList, so null comes back
     * as null and a list comes back as a new ArrayList.
     */
    private List<String> pics;//商品图片

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getCreateUid() {
        return createUid;
    }

    public void setCreateUid(String createUid) {
        this.createUid = createUid;
    }

    public int getHasAfterSalesWorryFree() {
        return hasAfterSalesWorryFree;
    }

    public void setHasAfterSalesWorryFree(int hasAfterSalesWorryFree) {
        this.hasAfterSalesWorryFree = hasAfterSalesWorryFree;
    }

    public int getHasCertified() {
        return hasCertified;
    }

    public void setHasCertified(int hasCertified) {
        this.hasCertified = hasCertified;
    }

    public int getHasTenForOneLeave() {
        return hasTenForOneLeave;
    }

    public void setHasTenForOneLeave(int hasTenForOneLeave) {
        this.hasTenForOneLeave = hasTenForOneLeave;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getProductContent() {
        return productContent;
    }

    public void setProductContent(String productContent) {
        this.productContent = productContent;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getSendGoodsPos() {
        return sendGoodsPos;
    }

    public void setSendGoodsPos(String sendGoodsPos) {
        this.sendGoodsPos = sendGoodsPos;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getProductScoreRange() {
        return productScoreRange;
    }

    public void setProductScoreRange(String productScoreRange) {
        this.productScoreRange = productScoreRange;
    }

    public String getProductMarkdown() {
        return productMarkdown;
    }

    public void setProductMarkdown(String productMarkdown) {
        this.productMarkdown = productMarkdown;
    }

    public int getSaledNumber() {
        return saledNumber;
    }

    public void setSaledNumber(int saledNumber) {
        this.saledNumber = saledNumber;
    }

    public List<String> getPics() {
        // Returns the stored list itself, so a caller's changes to it change this product.
        return pics;
    }

    public void setPics(List<String> pics) {
        this.pics = pics;
    }

    public int getAllNoteNumber() {
        return allNoteNumber;
    }

    public void setAllNoteNumber(int allNoteNumber) {
        this.allNoteNumber = allNoteNumber;
    }

    /**
     * The read order must match writeToParcel: String, long, String, four ints, long, six Strings,
     * two ints, then the list. If a field is added or moved in only one of the two methods, every
     * later read shifts onto the wrong value.
     */
    protected GoodsProduct(Parcel in) {
       this.productId = in.readString();
       this.createTime = in.readLong();
       this.createUid = in.readString();
       this.hasAfterSalesWorryFree = in.readInt();
       this.hasCertified = in.readInt();
       this.hasTenForOneLeave = in.readInt();
       this.isDelete = in.readInt();
       this.modifyTime = in.readLong();
       this.productContent = in.readString();
       this.productName = in.readString();
       this.sendGoodsPos = in.readString();
       this.subType = in.readString();
       this.productScoreRange = in.readString();
       this.productMarkdown = in.readString();
       this.saledNumber = in.readInt();
       this.allNoteNumber = in.readInt();
       this.pics =  in.createStringArrayList();

    }

    /**
     * Android finds this field by reflection, so it must stay public static final and keep the
     * name CREATOR.
     */
    public static final Creator<GoodsProduct> CREATOR = new Creator<GoodsProduct>() {
        @Override
        public GoodsProduct createFromParcel(Parcel in) {
            return new GoodsProduct(in);
        }

        @Override
        public GoodsProduct[] newArray(int size) {
            // Returns an array of nulls of the requested size, which Parcel fills when it reads
            // typed arrays.
            return new GoodsProduct[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productId);
        dest.writeLong(this.createTime);
        dest.writeString(this.createUid);
        dest.writeInt(this.hasAfterSalesWorryFree);
        dest.writeInt(this.hasCertified);
        dest.writeInt(this.hasTenForOneLeave);
        dest.writeInt(this.isDelete);
        dest.writeLong(this.modifyTime);
        dest.writeString(this.productContent);
        dest.writeString(this.productName);
        dest.writeString(this.sendGoodsPos);
        dest.writeString(this.subType);
        dest.writeString(this.productScoreRange);
        dest.writeString(this.productMarkdown);
        dest.writeInt(this.saledNumber);
        dest.writeInt(this.allNoteNumber);
        dest.writeStringList(this.pics);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Two products are equal when their productId values match, whatever the other fields hold;
     * the hash code is the productId's, to agree with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain GoodsProduct, even if
        // both have the same productId.
        if (o == null || getClass() != o.getClass()) return false;
        GoodsProduct that = (GoodsProduct) o;
        // Requires this.productId to be non-null; if the other product's id is null, the result is
        // false.
        return this.productId.equals(that.productId);
    }

    @Override
    public int hashCode() {
        // Requires a non-null productId. Changing productId while the product sits in a hashed
        // collection leaves it stored under its old hash.
        return this.productId.hashCode();
    }
}
