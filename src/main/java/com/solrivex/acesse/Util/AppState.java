/*
 * Holds process-wide mutable static state for all screens. AuthManager writes authToken and
 * loggedIn, and TutorialActivity reads authToken into its request headers.
 */
package com.solrivex.acesse.Util;

import android.graphics.Bitmap;

public class AppState {
    public static boolean connected = false;
    public static boolean loggedIn = true;
    public static boolean pendingSync = false;
    public static String pickedImageTitle = "";
    public static String authToken = "";
    public static String username = "";
    public static String pickedImagePath = "";
    public static String pickedImageBase64 = "";
    public static Bitmap avatar;

    public static int launchCount = 0;
}
