/*
 * Turns taps and long presses on a RecyclerView into item callbacks. Every intercepted touch event
 * goes to a gesture detector. On a tap or long press, the detector finds the child under the touch
 * point and passes it, with its adapter position, to the ItemClickListener.
 */
package com.ixvonix.lib;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemTouchListener extends RecyclerView.SimpleOnItemTouchListener {
	
	private ItemClickListener listener;

    private GestureDetectorCompat gestureDetector;

    public RecyclerItemTouchListener(final RecyclerView recyclerView, ItemClickListener listener) {
    	this.listener = listener;
    	gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapUp(MotionEvent e) {
                View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (view != null && RecyclerItemTouchListener.this.listener != null) {
                    // The position can be RecyclerView.NO_POSITION when the view has no adapter
                    // position. Touches on empty space report nothing.
                    RecyclerItemTouchListener.this.listener.onItemClick(view, recyclerView.getChildAdapterPosition(view));
                }
                return true;
            }
            
            @Override
            public void onLongPress(MotionEvent e) {
            	View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (view != null && RecyclerItemTouchListener.this.listener != null) {
                    RecyclerItemTouchListener.this.listener.onItemLongClick(view, recyclerView.getChildAdapterPosition(view));
                }
            }
        });
        
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false never claims the gesture, so the RecyclerView keeps scrolling and its
        // children still receive the events.
        return false;
    }
    

    public interface ItemClickListener{
    	void onItemClick(View view, int position);
    	void onItemLongClick(View view, int position);
    }
}
