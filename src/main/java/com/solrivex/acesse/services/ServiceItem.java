package com.solrivex.acesse.services;

/**
 * One service entry. AgendaAdapter shows imageUrl and name, and CardAdapter shows cardImageUrl and
 * name. Neither adapter reads description.
 */
public class ServiceItem{
    String imageUrl;
    String name;
    String description;
    String cardImageUrl;

    /**
     * @return the imageUrl
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @param imageUrl the imageUrl to set
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the cardImageUrl
     */
    public String getCardImageUrl() {
        return cardImageUrl;
    }

    /**
     * @param cardImageUrl the cardImageUrl to set
     */
    public void setCardImageUrl(String cardImageUrl) {
        this.cardImageUrl = cardImageUrl;
    }
}
