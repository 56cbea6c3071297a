/*
 * Mutable holder for one child row of the expandable list; the adapter displays its text, and both
 * fields start null.
 */
package com.solrivex.acesse.expandable;

public class ChildItem {
    String text;
    String detail;
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
    public String getDetail() {
        return detail;
    }
    public void setDetail(String detail) {
        this.detail = detail;
    }
}
