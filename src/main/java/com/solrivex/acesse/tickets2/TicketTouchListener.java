/*
 * Turns raw touches on a RecyclerView into item taps and long presses for an ItemClickListener.
 * Every intercepted event goes through a GestureDetector. A tap is reported when the detector says
 * the event completed a single tap, and a long press is reported from inside the detector
 * callback. The listener never claims the touch stream, so scrolling and child views still get the
 * events.
 */
package com.solrivex.acesse.tickets2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class TicketTouchListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private ItemClickListener listener;

    public interface ItemClickListener {
        void onClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public TicketTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener) {

        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                Log.d("onclick", "НАЖАЛ");
                // Returning true makes gestureDetector.onTouchEvent return true for the up event,
                // which is what onInterceptTouchEvent checks before calling onClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

                View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (view != null && listener != null) {
                    // The position may be RecyclerView.NO_POSITION when the view is being removed.
                    listener.onItemLongClick(view, recyclerView.getChildAdapterPosition(view));
                }

            }
        });


    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        View view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        if (view != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
            listener.onClick(view, recyclerView.getChildAdapterPosition(view));
        }

        // Returning false keeps the events going to RecyclerView and its children, and means
        // onTouchEvent here is never called.
        return false;
    }

}
