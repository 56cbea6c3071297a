/*
 * Menu entry with a string id and name; MenuAdapter maps ids "1" to "8" to icon characters and
 * shows the name.
 */
package com.solrivex.acesse.menu;

public class MenuItem2 {

    String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    String name;

}
