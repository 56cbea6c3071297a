/*
 * Mutable record for one ticket entry, with every value, including type, rating and date, held as
 * a String. TicketAdapter picks the row block from type and the rating label from rating. It takes
 * images from imageUrl plus the ";;"-separated file names in imageUrls. setImageUrl is the only
 * setter that changes its input.
 */
package com.solrivex.acesse.ticket;

public class Ticket {

    String id;
    String category;
    String title;
    String content;
    String description;
    String date;
    String note;
    String type;
    String imageUrl;
    String imageUrls;
    String rating;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getContent() {
        return content;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRating() {
        return rating;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getImageUrls() {
        return imageUrls;
    }

    /**
     * "" and "null" (no attachment) are kept as they are, for the adapter's checks.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl.isEmpty() || imageUrl.equals("null") ? imageUrl : "https:" + imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageUrls(String imageUrls) {
        this.imageUrls = imageUrls;
    }
}
