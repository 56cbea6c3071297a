/*
 * Holds one notification as plain strings set field by field. The adapter reads title, body, image
 * URL and unread, and treats unread as text, comparing it with "false" rather than parsing a
 * boolean.
 */
package com.solrivex.acesse.notifications;

public class NotificationItem {
    String id, title, body, unread, imageUrl, timestamp;

    public String getUnread() {
        return unread;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setUnread(String unread) {
        this.unread = unread;
    }

    public String getBody() {
        return body;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
