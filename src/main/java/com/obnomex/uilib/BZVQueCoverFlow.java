/*
 * Draws a queue of slides as a pseudo-3D stack: the selected slide sits in a front rectangle, and
 * the slides after it shrink, fade and shift toward a back rectangle. One float offset, 100 units
 * per slide, is moved by drags, flings and Scroller animations. Each onDraw with a cache present
 * clamps that offset, rounds it to the selected index and paints each visible slide, back to
 * front, from its drawing-cache bitmap. Slide views come from a QueCoverController, which also
 * supplies tuning attributes and gets move, selection and click callbacks posted to the view's
 * message queue. setController must come first; onMeasure then picks the orientation, and onLayout
 * calls recalc to build the geometry and view cache that onDraw needs.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

/**
 * 
 * Queue cover flow 
 * 
 */
public class BZVQueCoverFlow extends View implements GestureDetector.OnGestureListener {

	protected static final boolean DBG = false;
	protected static final String TAG = "BZVQueCover";

	/**
	 * Picked in onMeasure from the measured size: wider than tall is LANDSCAPE, anything else
	 * PORTRAIT; recalc also has a layout for INVALID with centred rectangles.
	 */
	public static enum MODE {
		PORTRAIT, LANDSCAPE, INVALID
	}

	/**
	 * Interface to 'get' single item frame View(s) from UI. <br>
	 * User have to implement this interface.
	 */
	public static abstract class QueCoverController {
		/**
		 * Written by BZVQueCoverFlow.setController; it is null until then, and the delegating
		 * helpers would throw a NullPointerException.
		 */
		protected BZVQueCoverFlow mQueCoverFlow;

		/**
		 * Method to retrieve each slide (view).
		 * 
		 * @param index
		 *            index of slide.
		 * @param mode
		 *            params of rotation mode.
		 * @param isSelected
		 *            true if current slate is selected.
		 * @param convertView
		 *            one of stored view.
		 * @param parent
		 *            root view.
		 * @return custom slide view
		 */
		public abstract View getView(int index, MODE mode, boolean isSelected, View convertView, ViewGroup parent);

		/** total slide count */
		public abstract int getItemCount();

		/** selected slide index (passend @ getView(..isSelected..) */
		public int getSelected() {
			return mQueCoverFlow.getSelected();
		}

		/**
		 * invalidate QueCoverFlow (redraw).
		 */
		public void invalidate() {
			mQueCoverFlow.postInvalidate();
		}

		/**
		 * provide to take a hint to update view.
		 * 
		 * @param index
		 *            index of updated slide view
		 */
		public void invalidateView(int index) {
			// Posting defers the refresh to the view's message queue; only a slide currently held
			// in the view cache is affected, and any other slide is fetched anyway when it is next
			// drawn.
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateRunnable(index));
		}

		/**
		 * provide to take a hint to update view with getView() call again to
		 * regain (might be need when data changed or etc..)
		 * 
		 * @param index
		 *            index of updated slide view
		 */
		public void invalidateViewWithRegain(int index) {
			// Like invalidateView, but the cached view is handed back to getView as convertView
			// and then measured and laid out again.
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateRunnable(index, true));
		}

		/**
		 * set current selection at given index without animation.
		 * 
		 * @param index
		 *            new selected index. (could be beyond min/max range -
		 *            fallback to bound)
		 */
		public void setSelected(int index) {
			// No clamping happens here; onDraw clamps the offset, so index 10 with 5 items gives
			// offset 1000, clamped to 430 and drawn as item 4.
			mQueCoverFlow.setSelected(index);
		}

		/**
		 * set current selection at given index with animation.
		 * 
		 * @param index
		 *            new selected index. (ignored if out of range)
		 * @return true if scroll succeeded
		 */
		public boolean smoothScrollTo(int index) {
			return mQueCoverFlow.smoothScrollTo(index);
		}

		/**
		 * Invoked when state of queue cover moving is changed.
		 * 
		 * @param xOffs
		 *            current movement's x-offset.
		 */
		public void onMoveStarted(float xOffs) {

		}

		/**
		 * Invoked when state of queue cover moving is changed.
		 * 
		 * @param selIndex
		 *            current selected slide's index.
		 * @param isStopped
		 *            true if stopped at the selection.
		 */
		public void onSelectionChanged(int selIndex, boolean isStopped) {

		}

		/**
		 * return attribute values. QueCoverFlow's attribute value could be
		 * changed before passing to view. it can be manipulated by
		 * QueCoverController before queue-cover-flow handles / use.
		 * 
		 * @param attr
		 *            attribute
		 * @param defValue
		 *            default value to override.
		 */
		public float getFloatAttr(ATTR attr, float defValue) {
			// recalc calls this with the view's current field value, so returning defValue leaves
			// that setting unchanged.
			return defValue;
		}

		/**
		 * return attribute values. QueCoverFlow's attribute value could be
		 * changed before passing to view. it can be manipulated by
		 * QueCoverController before queue-cover-flow handles / use.
		 * 
		 * @param attr
		 *            attribute
		 * @param defValue
		 *            default value to override.
		 */
		public int getIntAttr(ATTR attr, int defValue) {
			return defValue;
		}

		/**
		 * Invoked when currently selected slide is being clicked.
		 */
		protected void onClickSelected() {
			// override
		}
	}

	/**
	 * Index of the front slide, recomputed by each onDraw by rounding mZOffs.
	 */
	protected int mSelected = 0;
	protected MODE mMode;

	/**
	 * Keys recalc passes to the controller's getFloatAttr/getIntAttr; each result overwrites the
	 * field with the same name minus the type prefix.
	 */
	public enum ATTR {
		FLOAT_PADDING_PORT_LEFT, FLOAT_PADDING_PORT_TOP, FLOAT_PADDING_PORT_RIGHT, FLOAT_PADDING_PORT_BOTTOM, 
		FLOAT_PADDING_LAND_LEFT, FLOAT_PADDING_LAND_TOP, FLOAT_PADDING_LAND_RIGHT, FLOAT_PADDING_LAND_BOTTOM,
		FLOAT_FRONT_SIZE_W_PORT, FLOAT_FRONT_SIZE_H_PORT, FLOAT_FRONT_SIZE_W_LAND, FLOAT_FRONT_SIZE_H_LAND
		, FLOAT_BACK_SCALE_PORT, FLOAT_BACK_SCALE_LAND, FLOAT_BACK_ALPHA
		, INT_MAX_VISIBLE_ITEMS_COUNT, INT_MAX_VISIBLE_NAV_ITEMS_COUNT, FLOAT_SCROLL_SPEED_MULT
	};
	
	protected QueCoverController mCtrl;

	protected FrameLayout mItemParent = null;
	/**
	 * Item sizes and measure specs are derived in recalc; mWidth and mHeight are the last measured
	 * view size.
	 */
	protected int mItemHeightMeasureSpec, mItemWidthMeasureSpec, mItemWidth, mItemHeight, mHeight, mWidth;
	protected RectF mDrawRect = new RectF();
	protected Rect mDrawSrcRect = new Rect();
	protected Paint mPaint = new Paint();
	/**
	 * mZOffs is the scroll position along the queue in Z_OFFS_PER_ITEM units per slide, clamped to
	 * [mMinOffs, mMaxOffs]; mMoveDelta holds the last direction reported by fireMoveStarted.
	 */
	protected float mZOffs = 0, mMoveDelta = 0, mMinOffs, mMaxOffs;

	/**
	 * Where the selected slide and the slide maxOffs behind it are drawn; positions in between are
	 * interpolated.
	 */
	protected RectF mFrontRect = new RectF(), mBackRect = new RectF();
	protected RectF mBox = new RectF();
	/**
	 * Offset 250 means halfway between slides 2 and 3.
	 */
	protected static final float Z_OFFS_PER_ITEM = 100;

	/**
	 * Paddings are fractions of the view width or height, e.g. 0.005 on the right trims 5 px from
	 * a 1000 px wide view.
	 */
	protected float PADDING_PORT_LEFT = 0f, PADDING_PORT_TOP = 0f, PADDING_PORT_RIGHT = 0.005f, PADDING_PORT_BOTTOM = 0;
	protected float PADDING_LAND_LEFT = 0f, PADDING_LAND_TOP = 0f, PADDING_LAND_RIGHT = 0.005f, PADDING_LAND_BOTTOM = 0;
	/**
	 * Front sizes are fractions of the padded box; back scale and back alpha are the size and
	 * opacity a slide has once it is maxOffs behind the front; SCROLL_SPEED_MULT converts finger
	 * pixels into offset units.
	 */
	protected float FRONT_SIZE_W_PORT = 1f, FRONT_SIZE_H_PORT = 1f, FRONT_SIZE_W_LAND = 1f, FRONT_SIZE_H_LAND = 1f,
			BACK_SCALE_PORT = 0.7f, BACK_SCALE_LAND = 0.7f, BACK_ALPHA = 0.9f, SCROLL_SPEED_MULT = 0.5f;
	/**
	 * MAX_VISIBLE_ITEMS_COUNT sets how many slide steps the front-to-back interpolation spans, the
	 * cache size (twice this, capped at the item count) and how many slides are drawn behind the
	 * selected one.
	 */
	protected int MAX_VISIBLE_ITEMS_COUNT = 1, MAX_VISIBLE_NAV_ITEMS_COUNT = 20;
	
	protected GestureDetector mGest = new GestureDetector(getContext(), this);
	/**
	 * Animates along x only; onDraw reads its position only while mIsAutoScroll is set.
	 */
	protected Scroller mScroll = new Scroller(getContext());

	/**
	 * Created by recalc once a controller is set; while it is null onDraw paints no slides.
	 */
	protected ViewStore mViewStore;

	/**
	 * True while mScroll drives the offset; a touch drag clears it, and stabilize and
	 * smoothScrollTo do nothing while it is set.
	 */
	protected boolean mIsAutoScroll;

	protected static final int MIN_FRAME_INTERVAL = 20; // between animation
														// frames

	protected int mFirstDrawnOffsetTrans, mFirstDrawnOffsetStatic;

	public BZVQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BZVQueCoverFlow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BZVQueCoverFlow(Context context) {
		this(context, null, 0);
	}

	public QueCoverController getController() {
		return mCtrl;
	}

	/**
	 * Returning true claims the gesture, so through onTouchEvent the view keeps getting the events
	 * that follow the down.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * Linear map from a slide's distance behind the front: distance 0 gives maxVal, distance
	 * minZOffs gives minVal, and other distances extrapolate. With minZOffs 100, maxVal 255 and
	 * minVal 229.5, distance 50 gives 242.25 and distance -30 gives 262.65.
	 */
	protected float interpolation(float zOffs, float minZOffs, float maxVal, float minVal) {
		return (minZOffs - zOffs) * (maxVal - minVal) / minZOffs + minVal;
	}

	/**
	 * Posts only when the sign of delta differs from the last reported one: deltas +3 then +5 post
	 * once, and a following -2 posts again. A zero delta matches neither test, so it always posts
	 * and resets the stored direction.
	 */
	protected synchronized void fireMoveStarted(float delta) {
		// notify only once per change of direction

		if ((mMoveDelta < 0 && delta < 0) || (mMoveDelta > 0 && delta > 0))
			return;

		mMoveDelta = delta;
		this.post(new MoveRunnable(delta));
	}

	/**
	 * A stopped selection clears the stored direction so the next drag reports its start again.
	 */
	protected synchronized void fireOnSelectionChanded(int selIndex, boolean isStopped) {
		if (isStopped)
			mMoveDelta = 0;

		this.post(new SelectionRunnable(selIndex, isStopped));
	}

	/**
	 * Carries the move callback onto the view's message queue; any Throwable from the controller
	 * is swallowed there.
	 */
	class MoveRunnable implements Runnable {
		private float delta;

		public MoveRunnable(float delta) {
			this.delta = delta;
		}

		public void run() {
			try {
				mCtrl.onMoveStarted(delta);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Runs the cache refresh on the view's message queue, swallowing any Throwable.
	 */
	class InvalidateRunnable implements Runnable {
		private int index;
		private boolean regainView = false;

		public InvalidateRunnable(int index) {
			this.index = index;
		}

		public InvalidateRunnable(int index, boolean regainView) {
			this.index = index;
			this.regainView = regainView;
		}

		public void run() {
			try {
				mViewStore.refreshView(index, regainView);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Delivers onSelectionChanged on the view's message queue, swallowing any Throwable.
	 */
	class SelectionRunnable implements Runnable {
		private int selIndex;
		private boolean isStopped;

		public SelectionRunnable(int selIndex, boolean isStopped) {
			this.selIndex = selIndex;
			this.isStopped = isStopped;
		}

		public void run() {
			try {
				mCtrl.onSelectionChanged(selIndex, isStopped);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * The min check runs first, so when the max lies below the min, as with zero items (max -70,
	 * min -40), the result is the max.
	 */
	protected float ensureOffsBounds(float zOffs) {
		if (zOffs < mMinOffs)
			zOffs = mMinOffs;
		if (zOffs > mMaxOffs)
			zOffs = mMaxOffs;

		return zOffs;
	}

	/**
	 * Rounds perc percent of max, e.g. getPerc(720, 12.5) is 90.
	 */
	protected static int getPerc(int max, float perc) {
		return Math.round((float) max * perc / 100.0f);
	}

	protected static int getPerc(int max, float perc, int unused) {
		return Math.round((float) max * perc / 100.0f);
	}

	/**
	 * Pairs a slide view with the item index it currently shows; recycling changes position.
	 */
	class CachedView {
		View view;
		int position;

		CachedView(View view, int position) {
			this.view = view;
			this.position = position;
		}
	}

	/**
	 * Holds at most capacity slide views for onDraw to reuse. Its synchronized method locks the
	 * store object, the same monitor onDraw takes with synchronized(mViewStore), so a refresh and
	 * a draw don't walk the list at once.
	 */
	class ViewStore {
		protected LinkedList<CachedView> views = new LinkedList<CachedView>();
		protected int capacity;

		ViewStore(int capacity) {
			this.capacity = capacity;
		}

		/**
		 * Finds the entry for index and drops its bitmap so onDraw rebuilds it; with regainView it
		 * first asks the controller again, passing the old view as convertView. An index that
		 * isn't cached changes nothing.
		 */
		public synchronized void refreshView(int index, boolean regainView) {
			for (CachedView cached : this.views) {
				if (cached.position == index) {
					cached.view.destroyDrawingCache();
					if (regainView) {
						cached.view = mCtrl.getView(index, mMode, mSelected == index, cached.view, mItemParent);
						cached.view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
						cached.view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
								mItemParent.getBottom());
					}

					postInvalidate();
					break;
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mViewStore == null) {
			// no slides.. (loading indicator, for example)
			if (isInEditMode()) {
				// debug drawing for the edit-mode preview
				Paint p = new Paint();
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(3f);
				p.setColor(Color.GREEN);
				canvas.drawRect(mBox, p);
				p.setStrokeWidth(2f);
				p.setColor(Color.BLUE);
				canvas.drawRect(mBackRect, p);
				p.setColor(Color.RED);
				canvas.drawRect(mFrontRect, p);
			}
			return;
		}

		// Stopped means the offset is within 0.001 of a multiple of Z_OFFS_PER_ITEM, i.e. exactly
		// on a slide.
		boolean isStopped = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;

		if (mIsAutoScroll) {
			// Keeps a frame queued every MIN_FRAME_INTERVAL ms while the Scroller still moves.
			if (mScroll.computeScrollOffset())
				postNextAnimRedraw();

			mZOffs = mScroll.getCurrX();
			mZOffs = ensureOffsBounds(mZOffs);

			// mIsAutoScroll is cleared before stabilize, which returns early while it is set, so a
			// fling that ends between slides starts a snap animation.
			if (mScroll.isFinished()) {
				mIsAutoScroll = false;
				// the scroll has ended: stopped is where it ended, not the previous frame
				isStopped = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;
				if (isStopped) {
					fireOnSelectionChanded(mSelected, isStopped);
				} else {
					stabilize();
				}
			}
		}
		mZOffs = ensureOffsBounds(mZOffs);
		// Rounds to the nearest slide, with an exact half going to the lower one: offset 230 gives
		// now 2, fract 0.3, selected 2; offset 260 gives selected 3.
		float original = (mZOffs / Z_OFFS_PER_ITEM);
		float now = (float) Math.floor(original);
		float fract = original - now;
		int selected = (int) (now + ((fract > 0.5) ? 1 : 0));
		
		// Distance in offset units over which a slide travels from the front rectangle to the back
		// one.
		float maxOffs = Z_OFFS_PER_ITEM * MAX_VISIBLE_ITEMS_COUNT;

		// Compared with the previous draw's value, so the callback fires once each time the offset
		// crosses a half-step.
		if ( mSelected != selected )
			fireOnSelectionChanded(selected, isStopped);
		
		
		
		mSelected = selected;

		if (mSelected < 0)
			mSelected = 0;

		// Last slide to draw, capped at the final item; the loop runs from it down to the selected
		// slide so nearer slides are painted over farther ones.
		int drawEndV = Math.min(mFirstDrawnOffsetStatic + selected, mCtrl.getItemCount() - 1);
		View view;
		for (int i = drawEndV; i >= selected; --i) {
			{
				synchronized (mViewStore) {
					view = null;
					for (CachedView cached : mViewStore.views) {
						if (cached.position == i) {
							view = cached.view;
							break;
						}
					}
					// Cache miss: make a new view while below capacity, otherwise recycle the
					// entry farthest from the selection.
					if (view == null) {
						if (mViewStore.views.size() < mViewStore.capacity) {
							// get new view
							view = mCtrl.getView(i, mMode, mSelected == i, null, mItemParent);
							// Measured with AT_MOST specs of the item size and laid out to
							// mItemParent's bounds before its bitmap is built.
							view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
							view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
									mItemParent.getBottom());

							// Transparent background, high-quality cache: the slide is only ever
							// painted through this bitmap.
							view.setDrawingCacheBackgroundColor(0);
							view.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
							view.buildDrawingCache();

							CachedView cached = new CachedView(view, i);
							mViewStore.views.add(cached);
						} else {
							CachedView toRemove = null;

							// calculate farthest view
							for (CachedView cached : mViewStore.views) {
								// Farthest by absolute index distance from mSelected; on a tie the
								// earlier entry in list order is kept.
								if (toRemove == null
										|| Math.abs(cached.position - mSelected) > Math
												.abs(toRemove.position - mSelected))
									toRemove = cached;
							}

							// toRemove is null only when the store has no entries here, which
							// means capacity 0, as with zero items; the slide is then skipped.
							if (toRemove == null)
								view = null;
							else {
								toRemove.view.destroyDrawingCache();
								view = mCtrl.getView(i, mMode, mSelected == i, toRemove.view, mItemParent);
								toRemove.view = view;
								view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
								view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
										mItemParent.getBottom());
								view.setDrawingCacheBackgroundColor(0);
								view.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
								view.buildDrawingCache();

								// The recycled entry now stands for slide i.
								toRemove.position = i;
							}
						}

					}
				}
			}

			if (view == null)
				continue;

			// Opacity falls linearly from 255 at the front to BACK_ALPHA*255 at maxOffs behind;
			// with BACK_ALPHA 0.9 a slide one full step back gets 230.
			int alphaV = Math
					.round(interpolation(Z_OFFS_PER_ITEM * i - mZOffs, maxOffs, 255,
							BACK_ALPHA * 255.0f));
			// Fades the farthest drawn slide in once the queue is past a half-step: fract 0.75
			// gives 255*0.9*0.25/0.5, about 115.
			if ( i == drawEndV && drawEndV - selected >= MAX_VISIBLE_ITEMS_COUNT && fract >= 0.5f)
				alphaV = Math.round((float)(255.0f * BACK_ALPHA * (fract - 0.5f) / 0.5f));
			else if ( i == selected ) {
				// The selected slide exceeds 255 only once it has moved past the front (negative
				// distance); it then fades out over the half-step, e.g. fract 0.3 gives 102.
				if ( alphaV > 255 )
					alphaV = Math.round(interpolation(fract, 0.5f, 255, 0));
			}
			mPaint.setAlpha(alphaV);
			
			
			// Scale and top-left corner use the same distance mapping, so a slide moves from
			// mFrontRect toward mBackRect while shrinking from 1 toward the back scale.
			float scale = interpolation(Z_OFFS_PER_ITEM * i - mZOffs, maxOffs, 1.0f, this.mMode == MODE.PORTRAIT ? BACK_SCALE_PORT : BACK_SCALE_LAND);
			float offsX = interpolation(Z_OFFS_PER_ITEM * i - mZOffs, maxOffs, mFrontRect.left, mBackRect.left);
			float offsY = interpolation(Z_OFFS_PER_ITEM * i - mZOffs, maxOffs, mFrontRect.top, mBackRect.top);
			
			// After scaling all four coordinates, offsetTo keeps only the scaled width and height
			// and moves the rect to the interpolated corner.
			this.mDrawRect.set( mFrontRect );
			mDrawRect.left *= scale;
			mDrawRect.top *= scale;
			mDrawRect.right *= scale;
			mDrawRect.bottom *= scale;
			this.mDrawRect.offsetTo(offsX, offsY);
			
			// refreshView and recycling destroy the cache, so it is rebuilt before the bitmap is
			// read.
			if (view.getDrawingCache() == null || view.getDrawingCache().isRecycled()) { 
				view.buildDrawingCache();
			}
			//we can reuse drawing cache
			{
				Bitmap bmp = view.getDrawingCache();
				// The source is the whole bitmap, which is stretched into mDrawRect.
				this.mDrawSrcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
			}
			
			
			canvas.drawBitmap(view.getDrawingCache(), this.mDrawSrcRect, mDrawRect, mPaint);
		}
		
	}

	protected void postNextAnimRedraw() {
		postInvalidateDelayed(MIN_FRAME_INTERVAL);
	}

	/**
	 * Same direction as onScroll: flinging left or down raises the offset. Clamping the int
	 * extremes yields the rounded bounds, so the fling stays within them.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// velocityX -2000 px/s with multiplier 0.5 gives 500 offset units per second.
		int temp = Math.round((velocityY - velocityX) * SCROLL_SPEED_MULT / 2);
		int minOffs = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
		int maxOffs = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
		int currOffs = Math.round(mZOffs);

		mScroll.fling(currOffs, 0, temp, 0, minOffs, maxOffs, 0, 0);
		mIsAutoScroll = true;
		postInvalidate();
		return true;
	}

	/**
	 * Rebuilds geometry when the size changed or when setController cleared mItemParent.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (changed || mItemParent == null // detached
		) {
			recalc();
		}
	}

	/**
	 * Must run before recalc, which switches on mMode.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();

		if (mWidth > mHeight)
			mMode = MODE.LANDSCAPE;
		else
			mMode = MODE.PORTRAIT;
	}

	public void onLongPress(MotionEvent e) {
	}

	/**
	 * A drag takes over from any running animation by clearing mIsAutoScroll; onDraw then stops
	 * reading the Scroller.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		mIsAutoScroll = false;

		float oldOffs = mZOffs;
		// Moving the finger left or down raises the offset: a 40 px drag left with multiplier 0.5
		// adds 10 units, a tenth of a slide.
		mZOffs += ((distanceX - distanceY) * SCROLL_SPEED_MULT / 2);

		mZOffs = ensureOffsBounds(mZOffs);

		// At a bound the clamp leaves the offset unchanged, so no callback or redraw is issued.
		if (oldOffs != mZOffs) {
			fireMoveStarted(mZOffs - oldOffs);
			postInvalidate();
		}
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Only taps inside the front rectangle count; other taps return false and stay unhandled.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		if (mFrontRect.contains(e.getX(), e.getY())) {
			// selected item tabbed ..
			if (mCtrl != null)
				mCtrl.onClickSelected();
			return true;
		}

		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {

		// The detector runs first so a fling on ACTION_UP sets mIsAutoScroll before stabilize
		// checks it; a plain release snaps to mSelected.
		boolean b = mGest.onTouchEvent(event);

		if (event.getPointerCount() == 1) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
				stabilize();
			}
		}

		return b;
	}

	/**
	 * Reads attribute overrides, sets offset bounds, replaces the view cache, lays out the box and
	 * front and back rectangles for the current mode, then sizes the item parent.
	 */
	protected void recalc() {

		// Without a controller the tuning fields keep their values and no cache is built.
		if (mCtrl != null) {
			// READ ATTRS FROM CTRL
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
			
			
			
			// The queue may overshoot by 0.3 slide past the last item and 0.4 before the first,
			// both under half a step, so with items present rounding stays within 0..count-1; with
			// 5 items the range is -40 to 430.
			mMaxOffs = (mCtrl.getItemCount() + 0.3f - 1) * Z_OFFS_PER_ITEM;
			mMinOffs = -Z_OFFS_PER_ITEM * 0.4f;
			
			// A new store drops every cached view.
			mViewStore = new ViewStore( Math.min(MAX_VISIBLE_ITEMS_COUNT * 2, mCtrl.getItemCount()));
			// mFirstDrawnOffsetTrans gets MAX_VISIBLE_ITEMS_COUNT and mFirstDrawnOffsetStatic one
			// less, the number of slides drawn behind the selected one.
			mFirstDrawnOffsetStatic = (mFirstDrawnOffsetTrans = MAX_VISIBLE_ITEMS_COUNT) - 1;
		}
		// Made fresh on each recalc and not added to any hierarchy here; it serves as getView's
		// parent and as the layout bounds for the slide views.
		mItemParent = new FrameLayout(getContext());

		switch (mMode) {

		case LANDSCAPE:
			// With zero paddings and front sizes 1 on a 1000x600 view, the front is 1000x600 at
			// (0,0) and the back is 700x420 with left 300 and top (600-420)*0.3 = 54.
			mBox.left = mWidth * PADDING_LAND_LEFT;
			mBox.right = mWidth * (1 - PADDING_LAND_RIGHT);
			mBox.top = mHeight * PADDING_LAND_TOP;
			mBox.bottom = mHeight * (1 - PADDING_LAND_BOTTOM);

			mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_LAND);
			mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_LAND);

			mFrontRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.left *= BACK_SCALE_LAND;
			mBackRect.top *= BACK_SCALE_LAND;
			mBackRect.right *= BACK_SCALE_LAND;
			mBackRect.bottom *= BACK_SCALE_LAND;

			// mask rect bound to bottom/right

			mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
			mBackRect.offsetTo(mBox.right - mBackRect.width(),
					mBox.top + (mFrontRect.height() - mBackRect.height()) * 0.3f);
			break;
		case PORTRAIT:

			// Same placement as landscape, using the portrait attributes.
			mBox.left = mWidth * PADDING_PORT_LEFT;
			mBox.right = mWidth * (1 - PADDING_PORT_RIGHT);
			mBox.top = mHeight * PADDING_PORT_TOP;
			mBox.bottom = mHeight * (1 - PADDING_PORT_BOTTOM);

			mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
			mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);

			mFrontRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.left *= BACK_SCALE_PORT;
			mBackRect.top *= BACK_SCALE_PORT;
			mBackRect.right *= BACK_SCALE_PORT;
			mBackRect.bottom *= BACK_SCALE_PORT;

			// mask rect bound to bottom/right

			mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
			mBackRect.offsetTo(mBox.right - mBackRect.width(),
					mBox.top + (mFrontRect.height() - mBackRect.height()) * 0.3f);

			break;
		case INVALID:

			// Uses the portrait attributes but centres both rectangles horizontally and pins the
			// back one to the box top.
			mBox.left = mWidth * PADDING_PORT_LEFT;
			mBox.right = mWidth * (1 - PADDING_PORT_RIGHT);
			mBox.top = mHeight * PADDING_PORT_TOP;
			mBox.bottom = mHeight * (1 - PADDING_PORT_BOTTOM);

			{
				mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
				mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);

				mFrontRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.left *= BACK_SCALE_PORT;
				mBackRect.top *= BACK_SCALE_PORT;
				mBackRect.right *= BACK_SCALE_PORT;
				mBackRect.bottom *= BACK_SCALE_PORT;
				// mask rect bound to bottom/center

				mFrontRect.offsetTo(mBox.left + (mBox.width() - mFrontRect.width()) / 2,
						mBox.bottom - mFrontRect.height());
				mBackRect.offsetTo(mBox.left + (mBox.width() - mBackRect.width()) / 2, mBox.top);
			}
			break;
		default:
			throw new IllegalStateException();
		}

		// AT_MOST lets slide views come out smaller than the item size; the parent is centred in
		// the view.
		mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
		mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);

		mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
		mItemParent.layout((mWidth - mItemWidth) / 2, (mHeight - mItemHeight) / 2, (mWidth - mItemWidth) / 2
				+ mItemWidth, (mHeight - mItemHeight) / 2 + mItemHeight);
	}

	/**
	 * Links the controller back to this view, clears mItemParent so the next onLayout runs recalc,
	 * and resets to the first slide.
	 */
	public void setController(QueCoverController controller) {
		mCtrl = controller;
		mCtrl.mQueCoverFlow = this;
		mItemParent = null; // invalidate!
		requestLayout();
		setSelected(0);
	}

	protected int getSelected() {
		return mSelected;
	}

	/**
	 * mSelected holds the raw index until the next onDraw recomputes it from the clamped offset.
	 */
	protected void setSelected(int index) {
		mSelected = index;
		mZOffs = mSelected * Z_OFFS_PER_ITEM;
		postInvalidate();
	}

	/**
	 * Refused while an animation runs or for an index outside 0..count-1; if the rounded offset
	 * already equals the target, the offset is snapped to mSelected and false is returned.
	 */
	protected boolean smoothScrollTo(int index) {
		if (mIsAutoScroll || index >= mCtrl.getItemCount() || index < 0)
			return false;

		int currOffs = Math.round(mZOffs);
		int newOffs = (int) (Z_OFFS_PER_ITEM * index);
		int diff = newOffs - currOffs;
		float oldZOffs = mZOffs;
		if (diff == 0) {
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();
			return false;
		} else {
			mScroll.startScroll(currOffs, 0, diff, 0, getAutoScrollInterval(diff));
			mIsAutoScroll = true;
			fireMoveStarted(mZOffs - oldZOffs);
			postInvalidate();
			return true;
		}
	}

	/**
	 * distance is signed: forward moves of up to one slide take 500 ms, longer forward moves 1500
	 * ms, and every backward move 500 ms.
	 */
	protected int getAutoScrollInterval(int distance) {
		return (distance <= Z_OFFS_PER_ITEM) ? 500 : 1500; 
	}

	/**
	 * Snaps the offset to the selected slide; offset 230.4 with mSelected 2 rounds to 230 and
	 * starts a 500 ms scroll of -30.
	 */
	protected void stabilize() {

		if (mIsAutoScroll)
			return;

		int desiredOffs = (int) (mSelected * Z_OFFS_PER_ITEM);
		int currOffs = Math.round(mZOffs);

		int diff = desiredOffs - currOffs;

		if (diff == 0) {
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();
		} else {

			mScroll.startScroll(currOffs, 0, diff, 0, getAutoScrollInterval(diff));
			mIsAutoScroll = true;
			postInvalidate();
		}
	}
}
