/*
 * Touch listener that lets a horizontal RecyclerView hand a swipe over to its parent once the list
 * is already at its edge. On touch down it stops the parent from intercepting. On each move it
 * compares the new x with the previous one and, as long as the gesture has gone only one way, lets
 * the parent intercept again when the list cannot scroll further that way. It never consumes
 * events, because intercept always returns false.
 */
package de.brimenex.android;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class MainDocSwipeInterceptListener implements RecyclerView.OnItemTouchListener {

	/**
	 * X of the previous down or move event, so dx is measured step by step and not from the
	 * gesture start.
	 */
	private float lastTouchX  = 0.f;
	/**
	 * Set once the gesture has moved towards the end or towards the start of the list; once both
	 * are set, the gesture counts as mixed.
	 */
	private boolean swipedForward;
	private boolean swipedBackward;

	MainDocSwipeInterceptListener(MainDocFragment _mainDocFragment) {}

	@Override
	public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:

				lastTouchX = e.getX();
				swipedForward = false;
				swipedBackward = false;

				// Blocked on every touch down, so the list always gets first chance at a new
				// gesture.
				rv.getParent().requestDisallowInterceptTouchEvent(true);

				break;

			case MotionEvent.ACTION_MOVE:

				// Calculate the distance moved
				float dx = lastTouchX - e.getX();
				// dx > 0 means the finger moved left, towards the end of the list; for example, x
				// going from 300 to 280 gives dx 20, which is checked against
				// canScrollHorizontally(1).
				if(dx > 0 && !swipedForward)
					swipedForward = true;
				else if(dx < 0 && !swipedBackward)
					swipedBackward = true;

				// A gesture that has already changed direction keeps the parent blocked, even at
				// an edge.
				if(swipedForward && swipedBackward)
					;
				else {

					// Swiped towards the end, but the list is already there
					if (dx > 0 && !rv.canScrollHorizontally(1)){
						rv.getParent().requestDisallowInterceptTouchEvent(false);
					}
					// Swiped towards the start, but the list is already there
					else if (dx < 0 && !rv.canScrollHorizontally(-1)){
						rv.getParent().requestDisallowInterceptTouchEvent(false);
					}
				}

				// Update the last touch co-ordinates
				lastTouchX = e.getX();

				break;
		}
		return false;
	}

	@Override public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {}

	@Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
}
