/*
 * Plain data holder for one event; EventAdapter shows its date and description as given and does
 * not display eventId.
 */
package com.solrivex.acesse.event;

public class EventItem {
    private String eventId;
    private String description;
    private String date;


    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
