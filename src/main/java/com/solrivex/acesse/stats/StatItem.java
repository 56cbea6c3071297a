package com.solrivex.acesse.stats;

/**
 * One stat row. StatsAdapter compares the value with "null" while ignoring letter case, so the
 * value itself must not be null.
 */
public class StatItem {
    String title;
    String value;

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }
}
