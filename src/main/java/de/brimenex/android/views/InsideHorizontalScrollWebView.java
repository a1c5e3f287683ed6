package de.brimenex.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * WebView placed inside a scrolling container (e.g. the kiosk's widget row): while a finger is
 * down the parents may not take the gesture over, so the page itself can be scrolled sideways.
 */
public class InsideHorizontalScrollWebView extends WebView {

    public InsideHorizontalScrollWebView(Context context) {
        super(context);
    }

    public InsideHorizontalScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InsideHorizontalScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        if (parent != null) {
            // The masked action, so pointer bits of multi-touch events do not hide DOWN or MOVE.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // ViewGroup clears this request at each new ACTION_DOWN, so it is set again
                    // for every gesture and repeated on moves.
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Released at the end of the gesture, so the parent can scroll again on the
                    // next one. A secondary finger lifting does not release it.
                    parent.requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
        }
        // The WebView still handles every event itself.
        return super.onTouchEvent(event);
    }
}
