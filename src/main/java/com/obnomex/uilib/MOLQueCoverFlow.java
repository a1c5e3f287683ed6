/*
 * A custom Android view that draws item views from a controller as a queue seen in depth: the
 * selected item fills a front rectangle, and the items after it shrink, move toward a back
 * rectangle and fade as they recede. One float offset, 100 units per item, holds the scroll
 * position. Drags and flings move it, and onDraw turns it into the selected index and the place,
 * size and alpha of each visible item, while a Scroller animates it to rest on a whole item. Item
 * views are built by the controller, laid out against a detached FrameLayout and drawn from their
 * drawing-cache bitmaps, which are kept in a small cache. recalc must run after a controller is
 * set and the view is measured, before items can be drawn; selection and move callbacks reach the
 * controller through posted runnables.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.LinkedList;

public class MOLQueCoverFlow extends View implements GestureDetector.OnGestureListener {
	protected static final String TAG = "QueCover";
	protected static final boolean DBG = false;
	/**
	 * Scroll distance between neighbouring items: item i rests at offset i * 100, so offset 250
	 * lies halfway between items 2 and 3.
	 */
	protected static final float Z_OFFS_PER_ITEM = 100;
	/**
	 * Delay in milliseconds between the animation frames that postNextAnimRedraw requests.
	 */
	protected static final int MIN_FRAME_INTERVAL = 20;
	protected int mWidth, mHeight;
	protected int mItemWidth, mItemHeight;
	/**
	 * Set on every measure pass from the device orientation; it picks vertical or horizontal
	 * gestures and the portrait or landscape layout values.
	 */
	protected MODE mMode;
	public enum MODE {PORTRAIT, LANDSCAPE};
	/**
	 * AT_MOST specs for the front item size, built in recalc and applied to every item view the
	 * cache measures.
	 */
	protected int mItemWidthMeasureSpec, mItemHeightMeasureSpec;
	/**
	 * Front item index, derived again from mZOffs on each draw and kept at 0 or above; stabilize
	 * and taps use the value from the last draw.
	 */
	protected int mSelected = 0;

	/**
	 * Keys that recalc passes to the controller's getFloatAttr or getIntAttr; FLOAT_ keys are read
	 * as floats and INT_ keys as ints, with the current field value as the default.
	 */
	public static enum ATTR {
		FLOAT_PADDING_PORT_LEFT, FLOAT_PADDING_PORT_TOP, FLOAT_PADDING_PORT_RIGHT, FLOAT_PADDING_PORT_BOTTOM,
		FLOAT_PADDING_LAND_LEFT, FLOAT_PADDING_LAND_TOP, FLOAT_PADDING_LAND_RIGHT, FLOAT_PADDING_LAND_BOTTOM,
		FLOAT_FRONT_SIZE_W_PORT, FLOAT_FRONT_SIZE_H_PORT, FLOAT_FRONT_SIZE_W_LAND,
		FLOAT_FRONT_SIZE_H_LAND, FLOAT_BACK_SCALE_PORT, FLOAT_BACK_SCALE_LAND,
		FLOAT_BACK_ALPHA, INT_MAX_VISIBLE_ITEMS_COUNT, INT_MAX_VISIBLE_NAV_ITEMS_COUNT, FLOAT_SCROLL_SPEED_MULT
	};
	/**
	 * Detached container created in recalc; it is passed to getView as the parent, and its bounds,
	 * centred in this view, become the layout bounds of every item view.
	 */
	protected FrameLayout mItemParent = null;
	protected QueCoverController mCtrl;
	protected RectF mDrawRect = new RectF();
	protected Rect mDrawSrcRect = new Rect();
	protected Paint mPaint = new Paint();
	/**
	 * mZOffs is the scroll position in offset units; mMoveDelta keeps the last reported move so
	 * fireMoveStarted reports only changes of direction, and it is reset to 0 when a selection
	 * settles.
	 */
	protected float mZOffs = 0, mMoveDelta = 0;
	/**
	 * Number of items drawn behind the selected one, set in recalc to MAX_VISIBLE_ITEMS_COUNT - 1.
	 */
	protected int mFirstDrawnOffsetStatic;
	protected int mFirstDrawnOffsetTrans;
	/**
	 * The front and back rectangles mark where the selected item and the farthest visible item are
	 * drawn; mBox is the view area inside the padding.
	 */
	protected RectF mFrontRect = new RectF(), mBackRect = new RectF(), mBox = new RectF();
	protected Matrix mFrontRectTranslateMatrix = new Matrix();
	protected Matrix mFrontRectReverseTranslateMatrix = new Matrix();

	/**
	 * Rounded percentage of val, e.g. getPerc(200, 15) = round(15 * 200 / 100) = 30.
	 */
	protected static int getPerc(int val, float perc) {
		return Math.round(perc * val / 100);
	}

	protected static int getPerc(int val, float perc, int unused) {
		return Math.round(perc * val / 100);
	}
	
	/**
	 * Scroller duration in ms: a delta of up to one item span (100) animates in 500 ms, and a
	 * larger one in 1500 ms.
	 */
	protected int getAutoScrollInterval(int delta) {
		if (delta <= Z_OFFS_PER_ITEM) {
			return 500;
		} else {
			return 1500;
		}
	}

	/**
	 * Largest scroll offset, set in recalc to 30 units past the last item's rest position.
	 */
	protected float mMaxOffs;

	/**
	 * this offset is used to set the max overscrolling distance
	 */
	protected float mMinOffs;

	protected GestureDetector mGest = null;
	protected Scroller mScroll;
	/**
	 * True while the Scroller, not the finger, drives mZOffs; onDraw reads the Scroller only then.
	 */
	protected boolean mIsAutoScroll;

	protected ViewStore mViewStore;
	/**
	 * Bounded cache of item views keyed by item index; each view has a built drawing cache that
	 * onDraw paints as a bitmap.
	 */
	class ViewStore {
		protected LinkedList<CachedView> views = new LinkedList<MOLQueCoverFlow.CachedView>();
		protected int capacity;

		ViewStore(int capacity) {
			this.capacity = capacity;
		}

		/**
		 * Returns the cached view for id if there is one. Otherwise it builds a new view while the
		 * cache is below capacity, or recycles the entry whose id is farthest from selected by
		 * passing its view to getView as convertView. Each new or recycled view is measured to the
		 * item specs, laid out to mItemParent's bounds and given a fresh drawing cache. It returns
		 * null only when the cache is empty and has no capacity, as happens with zero items.
		 */
		public synchronized View obtainView(int selected, int id) {
			CachedView cv = null;
			for (CachedView cached : views) {
				if (cached.id == id) {
					cv = cached;
					return cv.view;
				}
			}

			View res = null;
			if (views.size() < capacity) {
				res = mCtrl.getView(id, mMode, selected == id, null, mItemParent);
				res.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
				res.layout(mItemParent.getLeft(), mItemParent.getTop(),
						mItemParent.getRight(), mItemParent.getBottom());
				res.setDrawingCacheBackgroundColor(0);
				res.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
				res.buildDrawingCache();

				cv = new CachedView(res, id);
				views.add(cv);

			} else {
				// reuse the cached view farthest from the selection
				for (CachedView cached : views) {
					// The strict comparison keeps the first of equally distant entries: with
					// selected 5 and cached ids 2, 4, 8 in that order, 2 and 8 tie at distance 3,
					// so 2 is reused.
					if (cv == null || Math.abs(cached.id - selected) > Math.abs(cv.id - selected)) {
						cv = cached;
					}
				}

				if (cv == null) {
					return null;
				}

				// The old bitmap still shows the previous item, so it is dropped before the view
				// is bound to a new id.
				cv.view.destroyDrawingCache();

				res = mCtrl.getView(id, mMode, selected == id,
						cv.view, mItemParent);
				cv.view = res;
				res.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
				res.layout(mItemParent.getLeft(), mItemParent.getTop(),
						mItemParent.getRight(), mItemParent.getBottom());
				res.setDrawingCacheBackgroundColor(0);
				res.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
				res.buildDrawingCache();

				cv.id = id;
			}

			return res;
		}

		/**
		 * Drops the drawing cache of the entry that holds id, so onDraw builds it again; with
		 * regain, the controller first binds the view again and it is measured and laid out anew.
		 * Does nothing if id is not cached.
		 */
		public synchronized void refreshView(final int id, boolean regain) {
			for (CachedView cached : views) {
				if (cached.id == id) {
					cached.view.destroyDrawingCache();
					if (regain) {
						cached.view = mCtrl.getView(id, mMode,
								mSelected == id, cached.view, mItemParent);
						cached.view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
						cached.view.layout(mItemParent.getLeft(), mItemParent.getTop(),
								mItemParent.getRight(), mItemParent.getBottom());
					}
					postInvalidate();
					break;
				}
			}
		}
	}

	/**
	 * Pairs a cached view with the item index it currently shows; both change when the entry is
	 * recycled.
	 */
	class CachedView {
		View view;
		int id;
		CachedView(View view, int id) {
			this.view = view;
			this.id = id;
		}
	}

	public MOLQueCoverFlow(Context context) {
		this(context, null);
	}

	public MOLQueCoverFlow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MOLQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The layout editor preview gets no gesture detector.
		mGest = isInEditMode() ? null : new GestureDetector(getContext(), this);
		mScroll = new Scroller(getContext());
	}

	/**
	 * Sends a tap into an item view, with x and y in parent's coordinates. Child groups are
	 * searched first, recursively, with the point shifted by each child's left and top. Then the
	 * first visible, clickable, enabled direct child whose bounds strictly contain the point gets
	 * performClick. Returns whether a click was performed.
	 */
	public boolean checkClickableViews(ViewGroup parent, float x, float y) {
		for (int i = 0; i < parent.getChildCount(); ++i) {
			View v = parent.getChildAt(i);
			if (v instanceof ViewGroup) {
				boolean ok = checkClickableViews((ViewGroup) v, x - v.getLeft(), y - v.getTop()); 
				if (ok) {
					return true;
				}
				
				continue;
			}
		}
		
		for (int i = 0; i < parent.getChildCount(); ++i) {
			View v = parent.getChildAt(i);
			if (v.getVisibility() == View.VISIBLE) {
				boolean ok = v.isClickable() && v.isEnabled() && v.getLeft() < x && v.getRight() > x && v.getTop() < y && v.getBottom() > y;
				if (ok) {
					v.performClick();
					
					// yield to the first hit child only
					return true;
				}
				
			}
		}
		
		return false;
	}

	protected ViewStore createViewStore(int cacheSize) {
		return new ViewStore(cacheSize);
	}

	/**
	 * Clamps offs to [mMinOffs, mMaxOffs]; with 5 items that is [-40, 430].
	 */
	protected float ensureOffsBounds(float offs) {
		if (offs < mMinOffs) {
			offs = mMinOffs;
		} else if (offs > mMaxOffs) {
			offs = mMaxOffs;
		}

		return offs;
	}

	/**
	 * Linear blend: left = 0 gives startVal, left = len gives endVal, and values outside 0..len
	 * extrapolate. Example: interpolation(150, 300, 1, 0.56) = 0.56 + 150 * 0.44 / 300 = 0.78.
	 */
	protected float interpolation(float left, float len, float startVal, float endVal) {
		return endVal + (len - left) * (startVal - endVal) / len;
	}
	
	/**
	 * Posts the controller callback to the UI thread; a settled selection (noAnim) also clears
	 * mMoveDelta, so the next drag reports its direction again.
	 */
	protected synchronized void fireOnSelectionChanded(int sel, boolean noAnim) {
		if (noAnim) {
			mMoveDelta = 0;
		}

		post(new SelectionChangedRunnable(sel, noAnim));
	}

	/**
	 * Reports a move only when its sign differs from the last reported one, so a drag in one
	 * direction notifies the controller once; a zero mMoveDelta lets either sign through.
	 */
	protected synchronized void fireMoveStarted(float delta) {
		if (mMoveDelta < 0 && delta < 0) {
			return;
		}
		
		if (mMoveDelta > 0 && delta > 0) {
			return;
		}

		this.mMoveDelta = delta;
		post(new MoveStartedRunnable(delta));
	}
	
	public QueCoverController getController() {
		return mCtrl;
	}
	
	protected int getSelected() {
		return mSelected;
	}

	Paint debugPaint = new Paint();

	protected void postNextAnimRedraw() {
		postInvalidateDelayed(MIN_FRAME_INTERVAL);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// There is no view store until recalc has run; in that case the layout editor shows the
		// box, back and front rectangles as outlines.
		if (mViewStore == null) {
			if (isInEditMode()) {
				debugPaint.setStyle(Paint.Style.STROKE);
				debugPaint.setStrokeWidth(3);
				debugPaint.setColor(Color.GREEN);
				canvas.drawRect(mBox, debugPaint);
				debugPaint.setStrokeWidth(2);
				debugPaint.setColor(Color.BLUE);
				canvas.drawRect(mBackRect, debugPaint);
				debugPaint.setColor(Color.RED);
				canvas.drawRect(mFrontRect, debugPaint);
			}

			return;
		}

		// True when the offset rests exactly on an item, e.g. 300 but not 330.
		boolean noAnim = (Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f);

		if (mIsAutoScroll) {
			// Advances the Scroller to the current time; while it still runs, another frame is
			// scheduled.
			boolean anim = mScroll.computeScrollOffset();
			if (anim) {
				postNextAnimRedraw();
			}

			mZOffs = mScroll.getCurrX();
			mZOffs = ensureOffsBounds(mZOffs);

			// A fling can stop between items; stabilize then animates to the nearest one, which it
			// can do because mIsAutoScroll was just cleared.
			if (mScroll.isFinished()) {
				mIsAutoScroll = false;
				// the scroll has ended: noAnim is where it ended, not the previous frame
				noAnim = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;
				if (noAnim) {
					fireOnSelectionChanded(mSelected, noAnim);
				} else {
					stabilize();
				}
			}
		}

		mZOffs = ensureOffsBounds(mZOffs);

		// Splits the offset into an index and a fraction, rounding to the nearest item: offset 260
		// gives rCur 2.6, lCur 0.6 and iCur 3, while offset 240 gives iCur 2.
		float rCur = mZOffs / Z_OFFS_PER_ITEM;
		float iFlo = (float) Math.floor(rCur);

		float lCur = rCur - iFlo;
		int iCur = (int) (iFlo + (lCur > 0.5 ? 1 : 0));
		// Offset span from the front to the back rectangle: with 4 visible items, 300 units.
		float wZoomLen = (this.MAX_VISIBLE_ITEMS_COUNT - 1) * Z_OFFS_PER_ITEM;
		
		if (mSelected != iCur) {
			fireOnSelectionChanded(iCur, noAnim);
		}
		
		mSelected = iCur;
		if (mSelected < 0) {
			mSelected = 0;
		}
		
		// Farthest item drawn, clamped to the last item.
		int startItem = iCur + mFirstDrawnOffsetStatic;
		if (startItem >= mCtrl.getItemCount()) {
			startItem = mCtrl.getItemCount() - 1;
		}

		// draw from the back item to the front one
		for (int i = startItem; i >= iCur; --i) {
			View v = mViewStore.obtainView(mSelected, i);
			if (v == null) {
				continue;
			}

			// Alpha falls linearly from 255 at the front to BACK_ALPHA * 255 at wZoomLen units
			// behind.
			float alpha = interpolation((float) (i * Z_OFFS_PER_ITEM - mZOffs), wZoomLen, 255, BACK_ALPHA * 255);
			// The farthest item fades in once the fraction passes one half: with BACK_ALPHA 0.8
			// and lCur 0.75, its alpha is 204 * 0.25 / 0.5 = 102. The front item, once the offset
			// has moved past it, extrapolates above 255 and instead fades from 255 at lCur 0 to 0
			// at lCur 0.5; lCur 0.2 gives 153.
			if (i == startItem && startItem - iCur >= (this.MAX_VISIBLE_ITEMS_COUNT - 1) && lCur >= 0.5f) {
				alpha = BACK_ALPHA * 255 * (lCur - 0.5f) / 0.5f;
			} else if (i == iCur && Math.round(alpha) > 255) {
				alpha = interpolation(lCur, 0.5f, 255, 0);
			}
			mPaint.setAlpha(Math.round(alpha));

			// Scale and position follow the same distance: the scale goes from 1 at the front to
			// the mode's back scale, and the top-left corner moves from mFrontRect's to
			// mBackRect's.
			float sc = 1f * interpolation((float) (i * Z_OFFS_PER_ITEM - mZOffs), wZoomLen, 1f, this.mMode == MODE.PORTRAIT ? this.BACK_SCALE_PORT : this.BACK_SCALE_LAND);
			// offsetTo takes x first, so rectTop, blended from the left edges, is the x position
			// and rectLeft is the y position.
			float rectTop = interpolation((float) (i * Z_OFFS_PER_ITEM - mZOffs), wZoomLen, mFrontRect.left, mBackRect.left);
			float rectLeft = interpolation((float) (i * Z_OFFS_PER_ITEM - mZOffs), wZoomLen, mFrontRect.top, mBackRect.top);
			mDrawRect.set(mFrontRect);
			// Multiplying all four edges scales the width and height by sc; offsetTo then sets the
			// position.
			mDrawRect.left *= sc;
			mDrawRect.top *= sc;
			mDrawRect.right *= sc;
			mDrawRect.bottom *= sc;
			mDrawRect.offsetTo(rectTop, rectLeft);

			// The cache may have been dropped by refreshView or recycled, so it is built again
			// before drawing.
			if (v.getDrawingCache() == null
					|| v.getDrawingCache().isRecycled()) {
				v.buildDrawingCache();
			}

			Bitmap bm = v.getDrawingCache();

			// The full bitmap is scaled into mDrawRect, whatever size the view was measured to.
			mDrawSrcRect.set(0, 0, bm.getWidth(), bm.getHeight());
			canvas.drawBitmap(v.getDrawingCache(), mDrawSrcRect, mDrawRect, mPaint);
		}
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (this.mMode == MODE.PORTRAIT) {
			int speedY = Math.round(velocityY * this.SCROLL_SPEED_MULT);
			int minY = Math.round(ensureOffsBounds(-Integer.MAX_VALUE));
			int maxY = Math.round(ensureOffsBounds(Integer.MAX_VALUE));

			int y = Math.round(mZOffs);

			mScroll.fling(y, 0, speedY, 0, minY, maxY, 0, 0);

		} else {
			int speedX = Math.round(velocityX * this.SCROLL_SPEED_MULT);
			int minX = Math.round(ensureOffsBounds(-Integer.MAX_VALUE));
			int maxX = Math.round(ensureOffsBounds(Integer.MAX_VALUE));

			int x = Math.round(mZOffs);

			mScroll.fling(x, 0, speedX, 0, minX, maxX, 0, 0);
		}

		mIsAutoScroll = true;

		postInvalidate();

		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (changed || mItemParent == null) {
			recalc();
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mMode = MODE.LANDSCAPE;
			this.MAX_VISIBLE_ITEMS_COUNT = 6;
		} else {
			mMode = MODE.PORTRAIT;
			this.MAX_VISIBLE_ITEMS_COUNT = 4;
		}
	}
	
	/**
	 * Paddings and front sizes are fractions of the view and box sizes; e.g. PADDING_PORT_LEFT 0.1
	 * in a 1080-pixel-wide view puts the box's left edge at 108.
	 */
	protected float PADDING_PORT_LEFT = 0.00f, PADDING_PORT_TOP = 0.00f, PADDING_PORT_RIGHT = 0.00f, PADDING_PORT_BOTTOM = 0.00f;
	protected float PADDING_LAND_LEFT = 0.00f, PADDING_LAND_TOP = 0.00f, PADDING_LAND_RIGHT = 0.00f, PADDING_LAND_BOTTOM = 0.00f;
	protected float FRONT_SIZE_W_PORT = 1f, FRONT_SIZE_H_PORT = 0.94f, FRONT_SIZE_W_LAND = 0.65f, FRONT_SIZE_H_LAND = 1f;
	/**
	 * Back scale is the size of the farthest visible item relative to the front item; BACK_ALPHA
	 * is its opacity as a fraction of full.
	 */
	protected float BACK_SCALE_PORT = 0.56f, BACK_SCALE_LAND = 0.4f;
	protected float BACK_ALPHA = 0.8f;
	
	protected float SCROLL_SPEED_MULT = 0.5f;
	
	/**
	 * Items in view at once, front included; the cache holds up to twice this many.
	 */
	protected int MAX_VISIBLE_ITEMS_COUNT = 4;
	protected int MAX_VISIBLE_NAV_ITEMS_COUNT = 20;
	
	/**
	 * Reads every tunable from the controller, with the current values as defaults, then sets the
	 * offset range, a fresh view cache and the rectangles for the mode. Portrait example: a 1080 x
	 * 1920 view with no padding and default values gives a 1080 x 1805 front rect running from y
	 * 115 to the bottom, and a 604.8 x 1010.8 back rect at x 237.6, y 0.
	 */
	protected void recalc() {
		if (mCtrl == null) {
			return;
		}

		PADDING_PORT_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_LEFT, PADDING_PORT_LEFT);
		PADDING_PORT_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_TOP, PADDING_PORT_TOP);
		PADDING_PORT_RIGHT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_RIGHT, PADDING_PORT_RIGHT);
		PADDING_PORT_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_BOTTOM, PADDING_PORT_BOTTOM);
		PADDING_LAND_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_LEFT, PADDING_LAND_LEFT);
		PADDING_LAND_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_TOP, PADDING_LAND_TOP);
		PADDING_LAND_RIGHT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_RIGHT, PADDING_LAND_RIGHT);
		PADDING_LAND_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_BOTTOM, PADDING_LAND_BOTTOM);
		FRONT_SIZE_W_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_PORT, FRONT_SIZE_W_PORT);
		FRONT_SIZE_H_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_PORT, FRONT_SIZE_H_PORT);
		FRONT_SIZE_W_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_LAND, FRONT_SIZE_W_LAND);
		FRONT_SIZE_H_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_LAND, FRONT_SIZE_H_LAND);
		BACK_SCALE_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_PORT, BACK_SCALE_PORT);
		BACK_SCALE_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_LAND, BACK_SCALE_LAND);
		BACK_ALPHA = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_ALPHA, BACK_ALPHA);
		
		SCROLL_SPEED_MULT = mCtrl.getFloatAttr(ATTR.FLOAT_SCROLL_SPEED_MULT, SCROLL_SPEED_MULT);
		
		MAX_VISIBLE_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_ITEMS_COUNT, MAX_VISIBLE_ITEMS_COUNT);
		MAX_VISIBLE_NAV_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_NAV_ITEMS_COUNT, MAX_VISIBLE_NAV_ITEMS_COUNT);

		// Overscroll margins of 30 units past the last item and 40 before the first; with 5 items
		// the range is -40 to 430.
		mMaxOffs = ((mCtrl.getItemCount() + 0.3f - 1f) * Z_OFFS_PER_ITEM);
		mMinOffs = (-1 * Z_OFFS_PER_ITEM * 0.4f);
		
		// A new store drops every cached view, so views are built again for the new geometry.
		mViewStore = new ViewStore(Math.min(this.MAX_VISIBLE_ITEMS_COUNT * 2, mCtrl.getItemCount()));
		
		this.mFirstDrawnOffsetTrans = this.MAX_VISIBLE_ITEMS_COUNT;
		this.mFirstDrawnOffsetStatic = this.mFirstDrawnOffsetTrans - 1;
		mItemParent = new FrameLayout(getContext());

		switch (mMode) {
		case PORTRAIT:
			mBox.left = mWidth * (PADDING_PORT_LEFT);
			mBox.right = mWidth * (1 - PADDING_PORT_RIGHT);
			mBox.top = mHeight * (PADDING_PORT_TOP);
			mBox.bottom = mHeight * (1 - PADDING_PORT_BOTTOM);

			mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
			mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);
			
			mFrontRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.left *= BACK_SCALE_PORT;
			mBackRect.top *= BACK_SCALE_PORT;
			mBackRect.right *= BACK_SCALE_PORT;
			mBackRect.bottom *= BACK_SCALE_PORT;

			// align to bottom
			mFrontRect.offsetTo(mBox.left + (mBox.width() - mFrontRect.width()) / 2, mBox.bottom - mFrontRect.height());
			mBackRect.offsetTo(mBox.left + (mBox.width() - mBackRect.width()) / 2, mBox.top);
			
			break;

		case LANDSCAPE:
			mBox.left = mWidth * (PADDING_LAND_LEFT);
			mBox.right = mWidth * (1 - PADDING_LAND_RIGHT);
			mBox.top = mHeight * (PADDING_LAND_TOP);
			mBox.bottom = mHeight * (1 - PADDING_LAND_BOTTOM);

			mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_LAND);
			mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_LAND);
			
			mFrontRect.set(0, 0, mItemWidth, mItemHeight);

			mBackRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.left *= BACK_SCALE_LAND;
			mBackRect.top *= BACK_SCALE_LAND;
			mBackRect.right *= BACK_SCALE_LAND;
			mBackRect.bottom *= BACK_SCALE_LAND;

		    // align to right side
			mFrontRect.offsetTo(mBox.right - mFrontRect.width(), mBox.top + (mBox.height() - mFrontRect.height()) / 2);
			mBackRect.offsetTo(mBox.left, mBox.top + (mBox.height() - mBackRect.height()) / 2);
			break;

		default:
			throw new IllegalStateException();
		}

		// AT_MOST caps each item view at the front item size.
		mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
		mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);

		mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);

		// The item parent is centred in this view, and every item view is laid out to these
		// bounds.
		int l = (mWidth - mItemWidth) / 2;
		int t = (mHeight - mItemHeight) / 2;
		mItemParent.layout(l, t, l + mItemWidth, t + mItemHeight);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		mIsAutoScroll = false;

		float oldZOffs = mZOffs;
		float newZOffs;
		if (this.mMode == MODE.PORTRAIT) {
			mZOffs = ensureOffsBounds(mZOffs - distanceY * SCROLL_SPEED_MULT);
			newZOffs = mZOffs;
		} else {
			mZOffs = ensureOffsBounds(mZOffs - distanceX * SCROLL_SPEED_MULT);
			newZOffs = mZOffs;
		}

		if (oldZOffs != newZOffs) {
			fireMoveStarted(newZOffs - oldZOffs);
			postInvalidate();
		}

		return true;
	}

	/**
	 * Links the controller back to this view and resets the selection to the first item; a
	 * controller set after layout gets its views from recalc here.
	 */
	public void setController(QueCoverController cntrl) {
		mCtrl = cntrl;
		mCtrl.mQueCoverFlow = this;

		// mMode stays null until the first measure; onLayout then runs recalc.
		if (mMode != null) {
			recalc();
		}
		setSelected(0);
	}

	/**
	 * Jumps to sel without animation by placing the offset at its rest position.
	 */
	protected void setSelected(int sel) {
		mSelected = sel;
		mZOffs = sel * Z_OFFS_PER_ITEM;

		postInvalidate();
	}

	/**
	 * Adapter that supplies the item count, item views and tunables, and receives selection, move
	 * and click callbacks; its delegating methods work only after setController has linked it to a
	 * view.
	 */
	public abstract static class QueCoverController {
		protected MOLQueCoverFlow mQueCoverFlow;
		
		public abstract int getItemCount();
		/**
		 * convertView is null for a new cache slot; otherwise it is the recycled view of a farther
		 * item, to be bound to index.
		 */
		public abstract View getView(int index, MODE mode, boolean selected, View convertView,
				ViewGroup parent);
		
		public void onSelectionChanged(int selection, boolean noAnim) {

		}
		
		public void onMoveStarted(float delta) {

		}
		
		protected void onClickSelected() {

		}
		
		public void invalidate() {
			mQueCoverFlow.postInvalidate();
		}
		
		/**
		 * Queues a drop of item id's drawing cache on the UI thread; the WithRegain form also asks
		 * getView to bind the view again.
		 */
		public void invalidateView(final int id) {
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateViewRunnable(id));
		}

		public void invalidateViewWithRegain(final int id) {
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateViewRunnable(id, true));
		}
		
		/**
		 * Returns the default unchanged; overriding it tunes the layout per ATTR key.
		 */
		public float getFloatAttr(final ATTR attr, float defVal) {
			return defVal;
		}
		
		public int getIntAttr(final ATTR attr, int defVal) {
			return defVal;
		}
		
		public int getSelected() {
			return mQueCoverFlow.getSelected();
		}
		
		public void setSelected(int selected) {
			mQueCoverFlow.setSelected(selected);
		}
		
		public boolean smoothScrollTo(int selected) {
			return mQueCoverFlow.smoothScrollTo(selected);
		}
	};

	/**
	 * Animates toward item sel over the getAutoScrollInterval time. Returns false without doing
	 * anything while an animation runs or when sel is outside 0..count-1. When the offset already
	 * rounds to the target, it snaps and returns false.
	 */
	protected boolean smoothScrollTo(int sel) {
		if (mIsAutoScroll) {
			return false;
		}

		if (sel >= mCtrl.getItemCount() || sel < 0) {
			return false;
		}

		int fromY = Math.round(mZOffs);
		int toY = (int) (sel * Z_OFFS_PER_ITEM);
		int dY = toY - fromY;
		
		if (dY == 0) {
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();

			return false;
		}
		
		mScroll.startScroll(fromY, 0, dY, 0, getAutoScrollInterval(dY));
		mIsAutoScroll = true;

		postInvalidate();

		return true;
	}
	
	/**
	 * Animates the offset back onto the selected item after a drag or a fling that stops between
	 * items; e.g. offset 237 with item 2 selected scrolls by -37 over 500 ms. Skipped while an
	 * animation runs.
	 */
	protected void stabilize() {
		if (mIsAutoScroll) {
			return;
		}

		int fromY = Math.round(mZOffs);
		int toY = (int) (mSelected * Z_OFFS_PER_ITEM);
		int dY = toY - fromY;
		
		if (dY == 0) {
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();

			return;
		}
		
		mScroll.startScroll(fromY, 0, dY, 0, getAutoScrollInterval(dY));
		mIsAutoScroll = true;

		postInvalidate();
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mFrontRect.contains(e.getX(), e.getY())) {
			if (mCtrl != null) {
				if (mViewStore != null) {
					int sel = mSelected;
					View item = mViewStore.obtainView(sel, sel);
					ViewGroup cv = item instanceof ViewGroup ? (ViewGroup) item : null;
					if (cv != null) {
						boolean ok = checkClickableViews(cv, e.getX() - mFrontRect.left, e.getY() - mFrontRect.top);
						if (ok) {
							return true;
						}
					}
				}
				
				mCtrl.onClickSelected();
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first, so a fling started on ACTION_UP has already set mIsAutoScroll
		// when stabilize checks it, and stabilize leaves it running.
		boolean res = mGest.onTouchEvent(event);

		//
		// stabilize the view offset in case there is only one finger in view
		if (event.getPointerCount() == 1) {
			int act = event.getActionMasked();
			if (act == MotionEvent.ACTION_UP 
					|| act == MotionEvent.ACTION_CANCEL 
					|| act == MotionEvent.ACTION_OUTSIDE) {
				stabilize();
			}
		}

		return res;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Runs ViewStore.refreshView on the UI thread; any exception, such as one before recalc has
	 * created the store, is discarded.
	 */
	class InvalidateViewRunnable implements Runnable {
		private int id;
		private boolean regainView = false;
		
		public InvalidateViewRunnable(int id) {
			super();
			this.id = id;
		}

		public InvalidateViewRunnable(int id, boolean regainView) {
			super();
			this.id = id;
			this.regainView = regainView;
		}

		@Override
		public void run() {
			try {
				mViewStore.refreshView(id, regainView);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Delivers onSelectionChanged on the UI thread and discards any exception the controller
	 * throws.
	 */
	class SelectionChangedRunnable implements Runnable {
		private int sel;
		private boolean noAnim;
		
		public SelectionChangedRunnable(int sel, boolean noAnim) {
			super();
			this.sel = sel;
			this.noAnim = noAnim;
		}

		@Override
		public void run() {
			try {
				mCtrl.onSelectionChanged(sel, noAnim);
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * Delivers onMoveStarted on the UI thread and discards any exception the controller throws.
	 */
	class MoveStartedRunnable implements Runnable {
		private float delta;
		
		public MoveStartedRunnable(float delta) {
			super();
			this.delta = delta;
		}

		@Override
		public void run() {
			try {
				mCtrl.onMoveStarted(delta);
			} catch (Throwable t) {
			}
		}
	}

}
