/*
 * Builds API URLs by joining strings: the base URL, a country segment, then a fixed path. The
 * country argument is used exactly as given. For example, TutorialActivity's "jp" produces the
 * base followed by "jp/tutorials".
 */
package com.solrivex.acesse.Util;

public class ApiEndpoints {

    /**
     * Public and non-final. Reassigning it changes every URL built afterwards, including
     * AuthManager's login address, which appends to it directly.
     */
    public static String baseUrl = "https://api.service.example/";

    /**
     * The only builder here without a country segment.
     */
    public static String logoutUrl() {
        return baseUrl + "auth/logout";
    }

    public static String loginUrl(String country) {
        return baseUrl + country + "/auth/login";
    }


    public static String memberUrl(String country) {
        return baseUrl + country + "/member";
    }

    public static String eventsUrl(String country) {
        return baseUrl + country + "/events";
    }

    /**
     * Ends with a slash, so anything appended becomes a further path segment.
     */
    public static String eventUrl(String country) {
        return baseUrl + country + "/events/event/";
    }

    public static String myEventsUrl(String country) {
        return baseUrl + country + "/events/my/";
    }

    public static String dailyStatisticsUrl(String country) {
        return baseUrl + country + "/statistics/daily";
    }

    public static String promoUrl(String country) {
        return baseUrl + country + "/member/promo";
    }

    public static String miningSubscriptionUrl(String country) {
        return baseUrl + country + "/subscriptions/mining";
    }

    public static String miningInfoUrl(String country) {
        return baseUrl + country + "/subscriptions/mining/info";
    }

    public static String gameInfoUrl(String country) {
        return baseUrl + country + "/subscriptions/game/info";
    }

    public static String gameSubscriptionUrl(String country) {
        return baseUrl + country + "/subscriptions/game";
    }

    public static String commonSubscriptionUrl(String country) {
        return baseUrl + country + "/subscriptions/common";
    }

    public static String tutorialsUrl(String country) {
        return baseUrl + country + "/tutorials";
    }

}
