/*
 * Hosts a stack of embedded activities in one window, each shown as a child view of a ViewAnimator
 * that slides screens sideways. pushActivity and startActivity start an embedded activity under a
 * fresh id, record its intent, and add its decor view as the top child. popActivity slides back to
 * the child below; when the out animation ends, RemoveActivityListener destroys the popped
 * activity and removes its view. backStack, intentsById and the animator's children are kept in
 * step, so the stack top is shown at child index size - 1. The group also stores the image picker
 * result in AppState and, on the back key at its root, resets the profile and announcements groups
 * to their root screens.
 */
package com.solrivex.acesse.ActivityGroupTabs;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import com.solrivex.acesse.Main.MainActivityNavigation;
import com.solrivex.acesse.Main.Profile;
import com.solrivex.acesse.Util.AppState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class AnimatedActivity extends ActivityGroup {
    /**
     * Manages the embedded activities under the string ids kept in backStack.
     */
    public LocalActivityManager activityManager;
    public String tag = "";
    /**
     * Maps each stack id to the intent that started it; the remove listener reads the component
     * class name from it.
     */
    public Map<String, Intent> intentsById;
    /**
     * Counter behind the ids "id0", "id1" and so on; it only grows, so an id is not reused within
     * this group even after pops.
     */
    public int nextId;
    /**
     * Ids of the stacked screens with the root at the bottom; its order matches the animator's
     * child order.
     */
    public Stack<String> backStack;
    /**
     * Slide length in milliseconds, set to 200 in onCreate.
     */
    public int animationDuration;
    /**
     * Builds one of four horizontal slides, with offsets in multiples of the view's own width.
     * Going forward, the incoming view moves from 1 to 0 (enters from the right) and the outgoing
     * one from 0 to -1 (leaves to the left). Going back mirrors this: incoming from -1 to 0,
     * outgoing from 0 to 1. Vertical offsets stay 0.
     */
    protected Animation createSlideAnimation(Intent intent, boolean goingForwards, boolean incoming) {
        Animation animation;
        if (goingForwards) {
            if (incoming) {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f);
            } else {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f);
            }
        } else {
            if (incoming) {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f);
            } else {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f);
            }

        }
        animation.setDuration(animationDuration);
        return animation;
    }

    /**
     * Holds one decor view per stacked screen; the displayed child is the screen the user sees.
     */
    public ViewAnimator animator;

    /**
     * Set only by startActivity, to the id it just used.
     */
    String lastActivityId;
    /**
     * Class name of the last screen removed after a back slide.
     */
    String lastClassName;

    /**
     * Last intent pushed by pushActivity; a push of the same intent again is skipped.
     */
    Intent currentIntent;

    /**
     * Decor view most recently added or destroyed.
     */
    View currentView;

    public String getUriTitle(Intent intent) {

        final Context context = getApplicationContext();
        String title = null;
        final Uri contentUri = intent.getData();

        final String scheme = contentUri.getScheme();
        if (scheme.equals("file")) {
            title = contentUri.getLastPathSegment();
        }
        else if (scheme.equals("content")) {
            final String[] proj = { MediaStore.Images.Media.TITLE };
            final Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
                cursor.moveToFirst();
                title = cursor.getString(columnIndex);
            }
            // Closed whether or not a row was read.
            if (cursor != null) cursor.close();
        }

        return title;
    }

    /**
     * Compresses the bitmap as JPEG at quality 100 and returns the bytes as Base64; the DEFAULT
     * flag wraps the output into lines.
     */
    public String encodeBitmap(Bitmap bitmap)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * The root screen is never popped: with one entry left, nothing happens.
     */
    public void popActivity() {

        try{System.gc();}catch(Exception e){}

        if (backStack.size() > 1) {
            // The popped id's view stays in the animator until the out animation ends, so that it
            // can slide away.
            String poppedId = backStack.pop();
            Intent intent = intentsById.get(poppedId);

            this.setResult(RESULT_OK);

            // Backward slide: the screen below enters from the left while the popped one leaves to
            // the right.
            animator.setInAnimation(createSlideAnimation(intent, false, true));
            Animation out = createSlideAnimation(intent, false, false);
            out.setAnimationListener(new RemoveActivityListener(poppedId));
            animator.setOutAnimation(out);

            // After the pop the stack is one shorter, so size - 1 is the index of the screen that
            // was below; popping from 3 entries shows child 1.
            animator.setDisplayedChild(backStack.size() - 1);

            animator.invalidate();
        }
    }

    public void pushActivity(String id, Intent intent) {

        try {

            // A repeated push of the intent already on top is ignored, so the same screen is not
            // stacked twice in a row.
            if (!intent.equals(currentIntent)) {

                System.out.println("starting " + intent);
                // With nextId at 2, the key is "id2" and nextId becomes 3.
                String intentId = "id" + this.nextId++;
                backStack.push(intentId);
                intentsById.put(intentId, intent);

                // setFlags replaces any earlier flags. After addFlags below, the intent carries
                // NEW_TASK, CLEAR_TOP and CLEAR_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                System.out.println("adding " + intent);

                // Because the id is new each time, LocalActivityManager creates a fresh embedded
                // activity; its window's decor view becomes the new child.
                currentView = activityManager.startActivity(intentId, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)).getDecorView();

                int size = backStack.size();

                // The first screen (size 1) appears without animation; later ones slide in from
                // the right.
                animator.setInAnimation((size > 1) ? createSlideAnimation(intent, true, true) : null);
                animator.setOutAnimation((size > 1) ? createSlideAnimation(intent, true, false) : null);

                animator.addView(currentView);
                // The new view is the last child, at index size - 1.
                animator.setDisplayedChild(backStack.size() - 1);

                currentIntent = intent;

            }
        }catch(Exception ex){

        }
    }

    /**
     * Stores the picked image's file path in AppState.pickedImagePath. For a content URI the path
     * comes from the DATA column; otherwise it is the URI's own path.
     */
    public void storeChosenPath(Intent intent){
        Uri imageUri = intent.getData();

        Log.d("", "URI = " + imageUri);
        if (imageUri != null && "content".equals(imageUri.getScheme())) {
            Cursor cursor = getContentResolver()
                    .query(imageUri,
                            new String[] { MediaStore.Images.ImageColumns.DATA },
                            null, null, null);

            // A null cursor or zero rows leaves the path null; the cursor is closed even if the read throws.
            String filePath = null;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) filePath = cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }

            AppState.pickedImagePath = filePath;
            Log.d("", "Chosen path = " + filePath);
        }
        else
        {
            AppState.pickedImagePath = imageUri.getPath();
            Log.d("", "Chosen path = " + imageUri.getPath());
        }


    }

    /**
     * Handles only request code 1 with an OK result and a data URI; every other result only
     * reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            Bitmap bitmap = null;

            // Runs before decoding, so the path is stored even when getBitmap throws.
            storeChosenPath(data);

            try {
                // An IOException here leaves AppState's Base64 text, avatar and title unchanged.
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                String text = getUriTitle(data);

                AppState.pickedImageBase64 = encodeBitmap(bitmap);
                AppState.avatar = bitmap;
                AppState.pickedImageTitle = getUriTitle(data);
                System.out.print("Test");

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the stack, the map and the animator before any push; subclasses push their root
     * screen right after calling this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backStack = new Stack<String>();
        intentsById = new HashMap<String, Intent>();

        animator = new ViewAnimator(this);
        // The animator fills the window, so only the displayed embedded screen is visible.
        setContentView(animator);

        activityManager = getLocalActivityManager();

        animationDuration = 200;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds one fixed string entry before the superclass writes its state, so the saved bundle
        // always holds at least one entry.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        //Destroying all activities
        activityManager.removeAllActivities();
        super.onDestroy();
    }

    /**
     * With more than the root on this group's stack, the back key pops one screen and consumes the
     * event. At the root, it first resets the profile and announcements groups when either is
     * deeper than its own root, then lets the default handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(backStack.size()>1) {
                try{System.gc();}catch(Exception ex){

                    if(ProfileActivity.getInstance()!=null && ProfileActivity.getInstance().backStack.size()>1)
                    {
                        ProfileActivity.getInstance().getLocalActivityManager().removeAllActivities();
                        ProfileActivity.getInstance().backStack.clear();
                        ProfileActivity.getInstance().intentsById.clear();
                        ProfileActivity.getInstance().animator.removeAllViews();
                        ProfileActivity.getInstance().pushActivity("CareGroupActivity",  new Intent(ProfileActivity.getInstance(), Profile.class));
                    }
                    if(AnnouncementsActivity.getInstance()!=null && AnnouncementsActivity.getInstance().backStack.size()>1)
                    {
                        AnnouncementsActivity.getInstance().getLocalActivityManager().removeAllActivities();
                        AnnouncementsActivity.getInstance().backStack.clear();
                        AnnouncementsActivity.getInstance().intentsById.clear();
                        AnnouncementsActivity.getInstance().animator.removeAllViews();
                        AnnouncementsActivity.getInstance().pushActivity("AnnouncementsActivity", new Intent(AnnouncementsActivity.getInstance(), MainActivityNavigation.class));
                    }

                }

                this.popActivity();
                return true;
            }
            else
            {
                // Each reset clears the embedded activities, the stack, the intent map and the
                // views, in that order. It then pushes the root screen again as the only entry.
                if(ProfileActivity.getInstance()!=null && ProfileActivity.getInstance().backStack.size()>1)
                {
                    ProfileActivity.getInstance().getLocalActivityManager().removeAllActivities();
                    ProfileActivity.getInstance().backStack.clear();
                    ProfileActivity.getInstance().intentsById.clear();
                    ProfileActivity.getInstance().animator.removeAllViews();
                    ProfileActivity.getInstance().pushActivity("CareGroupActivity",  new Intent(ProfileActivity.getInstance(), Profile.class));
                }
                if(AnnouncementsActivity.getInstance()!=null && AnnouncementsActivity.getInstance().backStack.size()>1)
                {
                    AnnouncementsActivity.getInstance().getLocalActivityManager().removeAllActivities();
                    AnnouncementsActivity.getInstance().backStack.clear();
                    AnnouncementsActivity.getInstance().intentsById.clear();
                    AnnouncementsActivity.getInstance().animator.removeAllViews();
                    AnnouncementsActivity.getInstance().pushActivity("AnnouncementsActivity", new Intent(AnnouncementsActivity.getInstance(), MainActivityNavigation.class));
                 }

            }


        }

        // Reached for other keys and, for back, at the root.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Tied to one popped id; it completes the pop once the outgoing slide ends.
     */
    class RemoveActivityListener implements Animation.AnimationListener {
        String activityId;

        public RemoveActivityListener(String activityId) {
            this.activityId = activityId;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          try {
                // Read before the map entry is removed on the next line.
                lastClassName = intentsById.get(activityId).getComponent().getClassName();
                intentsById.remove(activityId);
                // destroyActivity with finish set to true ends the embedded activity; its decor
                // view is then taken out of the animator.
                currentView = activityManager.destroyActivity(activityId, true).getDecorView();
                animator.removeView(currentView);
            }catch(Exception ex)
          {

              // If any step throws, fresh root screens are pushed onto the profile and
              // announcements groups.
              ProfileActivity.getInstance().pushActivity("ProfileActivity",  new Intent(ProfileActivity.getInstance(), Profile.class));
              AnnouncementsActivity.getInstance().pushActivity("AnnouncementsActivity", new Intent(AnnouncementsActivity.getInstance(), MainActivityNavigation.class));

          }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * An intent started through this group becomes a new top screen, as in pushActivity. Unlike
     * pushActivity, there is no repeat check and currentIntent is not updated.
     */
    @Override
    public void startActivity(Intent intent) {
        System.out.println("starting " + intent);
        String intentId = "id" + this.nextId++;
        backStack.push(intentId);
        intentsById.put(intentId, intent);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        System.out.println("adding " + intent);

        lastActivityId = intentId;
        currentView = activityManager.startActivity(lastActivityId, intent.addFlags(
                                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                                           |Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                           |Intent.FLAG_ACTIVITY_CLEAR_TASK)).getDecorView();

        int size = backStack.size();
        animator.setInAnimation((size > 1) ? createSlideAnimation(intent, true, true) : null);
        animator.setOutAnimation((size > 1) ? createSlideAnimation(intent, true, false) : null);
        animator.addView(currentView);
        animator.setDisplayedChild(backStack.size() - 1);
    }
}
