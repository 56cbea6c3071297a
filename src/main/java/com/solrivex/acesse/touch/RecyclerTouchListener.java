/*
 * Turns touch events on a RecyclerView into tap and long-press callbacks that pass the row view
 * under the finger and its adapter position. Each intercepted event also goes to a
 * GestureDetector. The detector reports long presses through its own onLongPress, while a tap is
 * reported when the detector returns true for an event. onInterceptTouchEvent always returns
 * false, so the RecyclerView and its children still get every event, and this listener's
 * onTouchEvent is not called.
 */
package com.solrivex.acesse.touch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private ItemEventListener listener;
    private GestureDetector gestureDetector;

    public interface ItemEventListener {
        void onClick(View view, int position);
        void onLongClick(View view, int position);
    }

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemEventListener listener) {
        this.listener = listener;
        // Long presses are reported from the detector's own callback. Taps are reported from
        // onInterceptTouchEvent below, and only once the detector says it handled the
        // event.
        this.gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        Log.d("onclick", "НАЖАЛ");
                        // Returning true makes the detector report the tap's ACTION_UP as handled,
                        // which is the result onInterceptTouchEvent checks.
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (childView != null && listener != null) {
                            // The position can be RecyclerView.NO_POSITION (-1) if the row is
                            // being removed or the adapter changed since layout.
                            listener.onLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                        }
                    }
                });
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // Because && stops early, the detector only sees events over a row while a listener is
        // set; a press that starts outside every row is never detected as a long press.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onClick(childView, rv.getChildAdapterPosition(childView));
        }
        return false;
    }
}
