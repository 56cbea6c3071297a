/*
 * Holds one support ticket as strings plus a list of reply texts. The adapter compares status with
 * "0" and checks whether closed contains "true" or "false". The search filter matches the query
 * against the id, content, date, name and each reply.
 */
package com.solrivex.acesse.tickets2;

import java.util.ArrayList;

public class TicketItem {

    String id, content, name, date, closed, status, contact;
    /**
     * Each reply is matched by substring in the adapter's search filter.
     */
    ArrayList<String> replies;

    public ArrayList<String> getReplies() {
        return replies;
    }

    public void setReplies(ArrayList<String> replies) {
        this.replies = replies;
    }

    public TicketItem() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getContact() {
        return contact;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setClosed(String closed) {
        this.closed = closed;
    }

    public String getClosed() {
        return closed;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
