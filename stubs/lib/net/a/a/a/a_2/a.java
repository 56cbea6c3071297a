/*
 * Stand-in for net.a.a.a.a_2.a, a class of an SDK that can't be identified: a plain stand-in of
 * the two static methods the app calls.
 */
package net.a.a.a.a_2;

import android.app.Application;

public class a {

    private static Application application;

    public static void a(Application app) {
        application = app;
    }

    public static void a(b_2 option) {
    }
}
