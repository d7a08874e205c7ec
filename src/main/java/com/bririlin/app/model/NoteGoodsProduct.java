/*
 * Wraps one GoodsProduct for a note's product list; the field is public and also has a getter and
 * setter.
 */
package com.bririlin.app.model;

public class NoteGoodsProduct {

    public GoodsProduct marketProductDetail;

    public GoodsProduct getMarketProductDetail() {
        return marketProductDetail;
    }

    public void setMarketProductDetail(GoodsProduct marketProductDetail) {
        this.marketProductDetail = marketProductDetail;
    }
}
