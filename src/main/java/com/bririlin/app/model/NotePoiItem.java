/*
 * Plain data holder for a note's place, with setters for every field and a getter for the title
 * only. Gson reads the fields directly, so renaming a field changes the JSON key.
 */
package com.bririlin.app.model;

/**
 * A note's place as the server stores it under "pos"; Gson reads and writes the fields by name.
 */
public class NotePoiItem {
    private String adCode;
    private String cityCode;
    private String cityName;
    /**
     * The distance is stored as a whole number. Fractional values cannot be kept here.
     */
    private int distance;
    private double latitude;
    private double longitude;
    private String snippet;
    private String title;

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
