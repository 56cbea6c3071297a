/*
 * Holds one announcement's fields as strings: the date in epoch seconds for formatDate, an HTML
 * description, a page url and an image url. AnnouncementAdapter treats the literal text "null" in
 * description, url or image url as absent.
 */
package com.solrivex.acesse.announcement;

public class AnnouncementItem {
    String date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    String title;
    String description;
    String url;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    String imageUrl;
}
