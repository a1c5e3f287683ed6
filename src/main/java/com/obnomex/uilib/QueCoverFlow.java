/*
 * Renders a depth-ordered stack of item views from a QueCoverController: the centre item is large
 * at the front, and later items shrink and fade toward a back slot. A single float offset, mZOffs,
 * at 100 units per item, drives everything. Drags in onScroll move it directly. Flings and
 * smoothScrollTo animate it through a Scroller that onDraw polls each frame. onDraw then derives
 * the selected index and each item's scale, position and alpha from it. recalc needs the mode from
 * onMeasure and an attached controller; it computes the slot rectangles and rebuilds the view
 * cache, and move and selection callbacks are posted to the UI thread as small Runnable tasks.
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
 * The view is its own gesture listener: onTouchEvent feeds events to mGest, which calls back
 * onScroll, onFling and onSingleTapUp here.
 */
public class QueCoverFlow extends View implements GestureDetector.OnGestureListener {

    /**
     * Pairs a cached item view with the position it currently shows; onDraw rewrites both fields
     * when it recycles the entry for another position.
     */
    class CoverItem {
        View view;
        int position;

        CoverItem(View view, int position) {
            this.view = view;
            this.position = position;
        }
    }

    /**
     * Bounded cache of item views shared by onDraw and refreshView, both of which lock on this
     * store while reading or changing entries. recalc sets capacity to min(2 *
     * MAX_VISIBLE_ITEMS_COUNT, item count), for example 8 with 4 visible and 20 items.
     */
    class ViewStore {
        protected int capacity;
        protected LinkedList<CoverItem> entries = new LinkedList<>();

        ViewStore(int capacity) {
            this.capacity = capacity;
        }

        // 해당 위치의 뷰의 드로잉 캐시를 지우고 다시 그리게 한다.
        // recreate 가 true 이면, 해당 뷰를 컨트롤러에서 새로 가져온다.
        public synchronized void refreshView(int position, boolean recreate) {
            // Only the first entry with a matching position is touched, and a position that is not
            // cached triggers no redraw. The drawing cache is left destroyed here and is rebuilt
            // in onDraw, which calls buildDrawingCache when getDrawingCache returns null.
            for (CoverItem entry : entries) {
                if (entry.position == position) {
                    entry.view.destroyDrawingCache();
                    if (recreate) {
                        // The old view is passed as convertView so the controller can rebind it;
                        // the result is measured and laid out to the same bounds onDraw gives
                        // fresh views.
                        entry.view = mCtrl.getView(position, mMode, mSelected == position, entry.view, mItemParent);
                        entry.view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                        entry.view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
                                mItemParent.getBottom());
                        entry.view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
                        entry.view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                    }
                    postInvalidate();
                    break;
                }
            }
        }
    }

    // 뷰의 가로/세로 방향.
    public enum MODE {
        PORTRAIT, LANDSCAPE
    }

    // 직접 설정 가능한 속성 목록. getFloatAttr 등 메소드 참조
    public enum ATTR {
        /**
         * Keys passed to getFloatAttr and getIntAttr in recalc, one for each tunable field of the
         * view.
         */
        FLOAT_PADDING_PORT_LEFT,
        FLOAT_PADDING_PORT_TOP,
        FLOAT_PADDING_PORT_RIGHT,
        FLOAT_PADDING_PORT_BOTTOM,
        FLOAT_PADDING_LAND_LEFT,
        FLOAT_PADDING_LAND_TOP,
        FLOAT_PADDING_LAND_RIGHT,
        FLOAT_PADDING_LAND_BOTTOM,
        FLOAT_FRONT_SIZE_W_PORT,
        FLOAT_FRONT_SIZE_H_PORT,
        FLOAT_FRONT_SIZE_W_LAND,
        FLOAT_FRONT_SIZE_H_LAND,
        FLOAT_BACK_SCALE_PORT,
        FLOAT_BACK_SCALE_LAND,
        FLOAT_BACK_ALPHA,
        INT_MAX_VISIBLE_ITEMS_COUNT,
        INT_MAX_VISIBLE_NAV_ITEMS_COUNT,
        FLOAT_SCROLL_SPEED_MULT,
    }

    // QueCoverFlow 에 아이템 뷰와 속성 값을 제공하는 컨트롤러
    public abstract static class QueCoverController {
        protected QueCoverFlow mQueCoverFlow;

        // 현재 선택된 아이템 인덱스를 반환
        public int getSelected() {
            return mQueCoverFlow.getSelected();
        }

        // 다시 그리게 만듦. 예) android.view.View.invalidate()
        public void invalidate() {
            mQueCoverFlow.postInvalidate();
        }

        // 해당 뷰를 어댑터에서 새로 가져오지 않고, 기존의 뷰를 갱신함
        public void invalidateView(int position) {
            // Posting runs the refresh later on the view's message queue instead of inside the
            // caller's stack.
            mQueCoverFlow.post(mQueCoverFlow.new InvalidateTask(position));
        }

        // 해당 뷰를 컨트롤러에서 새로 가져옴
        public void invalidateViewWithRegain(int position) {
            mQueCoverFlow.post(mQueCoverFlow.new InvalidateTask(position, true));
        }

        // 해당 페이지를 선택함.. [async]
        public void setSelected(int position) {
            mQueCoverFlow.setSelected(position);
        }

        // 해당 페이지로 자동 스크롤함.. [async]
        public boolean smoothScrollTo(int position) {
            return mQueCoverFlow.smoothScrollTo(position);
        }

        // 드래그로 뷰가 움직이기 시작할 때 호출됨. delta>0 이면 오프셋이 증가하는 방향임.
        public void onMoveStarted(float delta) {

        }

        // 중앙에 가장 가까운 아이템 인덱스가 바뀔 때의 콜백.
        // userAction 은 오프셋이 아이템 위치에 정확히 맞춰져 있을 때 true 이다.
        public void onSelectionChanged(int position, boolean userAction) {
        }

        // 앞쪽(선택된) 아이템을 눌렀을 때 호출됨
        protected void onClickSelected() {
        }

        // position 위치의 뷰를 새로 만들거나 convertView 를 재사용하여 리턴함.
        public abstract View getView(int position, MODE eachSize, boolean selected, View convertView,
                                     ViewGroup parent);

        /**
         * Read each frame by onDraw to cap the last drawn index; recalc also reads it for the
         * scroll range and store capacity, so a new count reaches those only after recalc.
         */
        public abstract int getItemCount();

        // 설정 가능한 속성 값을 override 한다.
        // 없으면 유아이의 값을 사용한다.
        // default scroll speed mult: 0.5f
        // max visible nav items count: 20
        public float getFloatAttr(ATTR a, float defVal) {
            return defVal;
        }

        public int getIntAttr(ATTR a, int defVal) {
            return defVal;
        }

    }

    /**
     * Runs ViewStore.refreshView on the UI thread; any Throwable, including one from the
     * controller's getView, is swallowed so it does not reach the looper.
     */
    class InvalidateTask implements Runnable {
        private int mIndex;
        private boolean mRegain = false;

        public InvalidateTask(int index) {
            mIndex = index;
        }

        public InvalidateTask(int index, boolean regain) {
            mIndex = index;
            mRegain = regain;
        }

        @Override
        public void run() {
            try {
                mViewStore.refreshView(mIndex, mRegain);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Delivers onMoveStarted on the UI thread; anything the controller throws is dropped.
     */
    class MoveStartedTask implements Runnable {
        private float mDelta;

        public MoveStartedTask(float delta) {
            mDelta = delta;
        }

        @Override
        public void run() {
            try {
                mCtrl.onMoveStarted(mDelta);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Delivers onSelectionChanged on the UI thread; anything the controller throws is dropped.
     */
    class SelectionChangedTask implements Runnable {
        private int mIndex;
        private boolean mUserAction;

        public SelectionChangedTask(int index, boolean userAction) {
            mIndex = index;
            mUserAction = userAction;
        }

        @Override
        public void run() {
            try {
                mCtrl.onSelectionChanged(mIndex, mUserAction);
            } catch (Throwable t) {
            }
        }
    }

    protected static final boolean DBG = false;
    protected static final String TAG = "QueCover";
    /**
     * Delay in milliseconds between animation frames while the Scroller is running; see
     * postNextAnimRedraw.
     */
    protected static final int MIN_FRAME_INTERVAL = 20; // 20ms
    /**
     * Offset units per item: item p rests at mZOffs = p * 100, so an offset of 250 lies halfway
     * between items 2 and 3.
     */
    protected static final float Z_OFFS_PER_ITEM = 100; // perc

    /**
     * Reports a drag only when its direction differs from the last reported one. With mMoveDelta
     * at 5, further positive deltas return early, while a delta of -3 is stored and posted.
     * mMoveDelta returns to 0 only when a settled selection fires, so the next drag in either
     * direction is reported again.
     */
    protected void fireMoveStarted(float delta) {
        synchronized (this) {
            if (mMoveDelta < 0 && delta < 0) {
                return;
            }
            if (mMoveDelta > 0 && delta > 0) {
                return;
            }
            mMoveDelta = delta;
            post(new MoveStartedTask(delta));
        }
    }

    /**
     * A userAction selection means the offset rests exactly on an item, which ends the current
     * movement and clears mMoveDelta.
     */
    protected void fireOnSelectionChanded(int selected, boolean userAction) {
        synchronized (this) {
            if (userAction) {
                mMoveDelta = 0f;
            }
            post(new SelectionChangedTask(selected, userAction));
        }
    }

    protected Scroller mScroll;
    protected boolean mIsAutoScroll;
    protected int mWidth, mHeight;
    protected ViewStore mViewStore;

    protected GestureDetector mGest;
    protected MODE mMode;

    /**
     * Returns val percent of base, rounded: getPerc(200, 15) gives 30. The three-argument form
     * computes the same and does not read its last argument.
     */
    protected static int getPerc(int base, float val) {
        return Math.round(val * base / 100.0f);
    }

    protected static int getPerc(int base, float val, int ignored) {
        return Math.round(val * base / 100.0f);
    }

    protected ViewStore createViewStore(int capacity) {
        return new ViewStore(capacity);
    }

    /**
     * Clamps an offset to [mMinOffs, mMaxOffs]; onFling also passes in the Integer extremes to
     * read the bounds back.
     */
    protected float ensureOffsBounds(float val) {
        return val < mMinOffs ? mMinOffs : (val > mMaxOffs ? mMaxOffs : val);
    }

    protected void postNextAnimRedraw() {
        postInvalidateDelayed(MIN_FRAME_INTERVAL);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    /**
     * Duration in ms for a Scroller run. A delta above 100 (more than one item forward) gets 1500;
     * every other delta, including any negative one, gets 500.
     */
    protected int getAutoScrollInterval(int delta) {
        return delta > 100 ? 1500 : 500;
    }

    /**
     * Reused for every bitmap draw; only its alpha changes per item.
     */
    protected Paint mPaint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a store (no controller or no layout yet) nothing is drawn, except that the
        // layout editor preview outlines the box, the back slot and the front slot.
        if (mViewStore == null) {
            if (isInEditMode()) {
                Paint p = new Paint();
                p.setStyle(Paint.Style.STROKE);

                p.setStrokeWidth(3);
                p.setColor(Color.GREEN);
                canvas.drawRect(mBox, p);

                p.setStrokeWidth(2);
                p.setColor(Color.BLUE);
                canvas.drawRect(mBackRect, p);

                p.setColor(Color.RED);
                canvas.drawRect(mFrontRect, p);
            }
            return;
        }
        // mZOffs 가 아이템 위치에 정확히 맞으면 정착 상태임(userAction)
        boolean userAction = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;

        // mZOffs 를 직접 조정하는 경우는 두 가지, 제스쳐나 부드러운 이동인데, 제약조건을 부여한다.
        if (mIsAutoScroll) {
            // computeScrollOffset advances the Scroller and returns true while it is still
            // animating, so another redraw is queued 20 ms later; the final frame queues none.
            if (mScroll.computeScrollOffset()) {
                postNextAnimRedraw();
            }
            mZOffs = mScroll.getCurrX();
            mZOffs = ensureOffsBounds(mZOffs);
            // When the animation ends exactly on an item slot, the selection is announced as
            // settled. Otherwise stabilize starts a second scroll to the mSelected slot, which at
            // this point still holds the previous frame's index. mIsAutoScroll is cleared first
            // because stabilize returns early while it is set.
            if (mScroll.isFinished()) {
                mIsAutoScroll = false;
                // the scroll has ended: userAction is where it ended, not the previous frame
                userAction = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;
                // 스크롤 딱 멈추는 순간에는 정착하라고 딱 붙인다.
                if (userAction) {
                    fireOnSelectionChanded(mSelected, userAction);
                } else {
                    stabilize();
                }
            }
        }
        // Clamped again because drags, setSelected and the animation all write mZOffs, and
        // setSelected does not clamp.
        mZOffs = ensureOffsBounds(mZOffs);

        // 앞쪽 아이템부터 가장 뒤쪽 아이템까지의 오프셋 거리
        int diffPerc100 = (MAX_VISIBLE_ITEMS_COUNT - 1) * 100;

        // View 렌더링을 위한 비율화
        float x100 = mZOffs / 100.0f;
        // Splits the offset into an item index and a fraction. mZOffs 250 gives x100 2.5, floor 2
        // and localDiff 0.5; a tie rounds down, so nearest is 2, while 251 gives 3. With mMinOffs
        // at -40, x100 is at least -0.4, floor is -1, localDiff is 0.6 and nearest comes out 0.
        float xFloor100 = (float) Math.floor(x100);
        float localDiff = x100 - xFloor100;
        // 가까운 쪽으로 정착.
        int nearest = (int) (xFloor100 + (localDiff > 0.5 ? 1 : 0));

        // Fires on every frame where the rounded index changes, mid-drag included, with userAction
        // as computed above for this frame.
        if (mSelected != nearest) {
            fireOnSelectionChanded(nearest, userAction);
        }
        mSelected = nearest;
        // 음수 인덱스는 0 으로 보정
        if (nearest < 0) {
            mSelected = 0;
        }

        // 가장 앞(중앙)에 그려질 아이템
        int bottomMini = nearest;

        // 가장 뒤에 그려질 아이템. 아이템 개수를 넘지 않음
        int maxVisible0 = mFirstDrawnOffsetStatic + nearest;
        // The back index is nearest + MAX_VISIBLE_ITEMS_COUNT - 1, cut to the last item: with 4
        // visible, 10 items and nearest 8, it is 9 rather than 11.
        if (maxVisible0 < mCtrl.getItemCount()) {
        }
        else {
            maxVisible0 = mCtrl.getItemCount() - 1;
        }
        // 뒤쪽 아이템부터 앞쪽으로 그린다.
        for (int position = maxVisible0; position >= bottomMini; position--) {
            // The front item is painted last, so it covers the items drawn behind it.
            View myView = null;

            // Lookup and recycling happen under the store lock, so refreshView, which locks the
            // same object, cannot replace entry.view part way through.
            synchronized (mViewStore) {
                for (CoverItem entry : mViewStore.entries) {
                    if (entry.position == position) {
                        myView = entry.view;
                        break;
                    }
                }

                if (myView == null) {

                    // Ties keep the first entry found because the comparison is strict. With
                    // mSelected 5 and entries at 1, 2, 8 and 9 in that order, the entry for 1 is
                    // reused, not the one for 9.
                    if (!(mViewStore.entries.size() < mViewStore.capacity)) {
                        // 스토어가 가득 차면 선택된 아이템에서 가장 먼 뷰를 재사용한다.
                        CoverItem mostDistantEntry = null;
                        for (CoverItem s : mViewStore.entries) {
                            if (mostDistantEntry == null
                                    || Math.abs(s.position - mSelected) > Math.abs(mostDistantEntry.position
                                    - mSelected)) {
                                mostDistantEntry = s;
                            }
                        }
                        if (mostDistantEntry != null) {

                            View recycleView = mostDistantEntry.view;

                            recycleView.destroyDrawingCache();
                            // The recycled view goes to the controller as convertView; whatever it
                            // returns replaces the entry's view. The cache is destroyed before and
                            // rebuilt after, so the bitmap shows the new content.
                            myView = mCtrl.getView(position, mMode, mSelected == position, recycleView, mItemParent);
                            mostDistantEntry.view = myView;
                            myView.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                            myView.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
                                    mItemParent.getBottom());
                            myView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
                            myView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                            myView.buildDrawingCache();

                            mostDistantEntry.position = position;
                        }
                    } else {

                        // Below capacity a fresh view is requested with no convertView and added
                        // as a new entry; entries leave the store only when recalc replaces the
                        // whole store.
                        myView = mCtrl.getView(position, mMode, mSelected == position, null, mItemParent);
                        myView.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                        myView.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
                                mItemParent.getBottom());
                        myView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
                        myView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                        myView.buildDrawingCache();

                        CoverItem item = new CoverItem(myView, position);
                        mViewStore.entries.add(item);
                    }
                }
            }

            if (myView != null) {
                // relPos - mZOffs is how far behind the front this item sits, in offset units: 0
                // at the front, diffPerc100 (300 with 4 visible) at the back slot, and negative
                // once the item has moved past the front.
                float relPos = position * Z_OFFS_PER_ITEM;
                // Alpha falls linearly from 255 at the front to BACK_ALPHA * 255 at the back slot;
                // with BACK_ALPHA 0.9, an item 150 behind gets round(242.25) = 242.
                int alphaRel = Math.round(interpolation(relPos - mZOffs, diffPerc100, 255f, BACK_ALPHA * 255f));

                // 가장 뒤쪽 뷰는 localDiff 가 0.5 이상일 때 서서히 나타난다.
                if (position == maxVisible0 && maxVisible0 - bottomMini >= MAX_VISIBLE_ITEMS_COUNT - 1 && localDiff >= 0.5f) {
                    // The entering back item, shown only when the window is full and the offset is
                    // at least halfway, fades in from 0: localDiff 0.75 with BACK_ALPHA 0.9 gives
                    // round(229.5 * 0.5) = 115.
                    alphaRel = Math.round(BACK_ALPHA * 255f * (localDiff - 0.5f) / 0.5f);
                }
                // 부드럽게 사라지는 것들
                else if (position == bottomMini && alphaRel > 255) {
                    // 0.5 부터..
                    alphaRel = Math.round(interpolation(localDiff, 0.5f, 255f, 0f));
                }
                // interpolation does not clamp, so an item already past the front gets alpha above
                // 255. The branch above replaces that for the front item, fading it from 255 at
                // localDiff 0 to 0 at 0.5. For mZOffs 220 with 4 visible and BACK_ALPHA 0.9, item
                // 2 would get 257 and gets round(255 * 0.3 / 0.5) = 153 instead.
                mPaint.setAlpha(alphaRel);

                // Scale runs from 1 at the front to the mode's back scale at the back slot.
                // Multiplying all four edges of mFrontRect scales its size. offsetTo then puts its
                // top-left corner at the interpolated point between the two slots, so only the
                // size is kept from the scaling.
                float com = interpolation(relPos - mZOffs, diffPerc100,
                        1f, mMode == MODE.PORTRAIT ? BACK_SCALE_PORT : BACK_SCALE_LAND);
                float ox = interpolation(relPos - mZOffs, diffPerc100, mFrontRect.left, mBackRect.left);
                float oy = interpolation(relPos - mZOffs, diffPerc100, mFrontRect.top, mBackRect.top);
                mDrawRect.set(mFrontRect);
                mDrawRect.left *= com;
                mDrawRect.top *= com;
                mDrawRect.right *= com;
                mDrawRect.bottom *= com;
                mDrawRect.offsetTo(ox, oy);
                // The cache may have been destroyed by refreshView or freed, so it is rebuilt on
                // demand; the source rect covers the whole bitmap, which is stretched into
                // mDrawRect.
                if (myView.getDrawingCache() == null || myView.getDrawingCache().isRecycled()) {
                    myView.buildDrawingCache();
                }
                Bitmap bmp = myView.getDrawingCache();
                mDrawSrcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
                canvas.drawBitmap(myView.getDrawingCache(), mDrawSrcRect, mDrawRect, mPaint);
            }
        }

    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    protected float mZOffs = 0;
    protected float mMinOffs;
    protected float mMaxOffs;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx,
                           float vy) {

        // Portrait flings use vertical velocity only. The fling starts at the rounded offset and
        // is limited to the clamped range, read back by clamping the int extremes; onDraw then
        // polls mScroll.
        if (mMode == MODE.PORTRAIT) {
            int vy2 = Math.round(vy * SCROLL_SPEED_MULT);
            int zOffs = Math.round(mZOffs);
            int minOffs = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
            int maxOffs = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
            mScroll.fling(zOffs, 0, vy2, 0, minOffs, maxOffs, 0, 0);
        } else {
            // Landscape halves vy - vx, which matches the drag mapping in onScroll, where
            // distanceX - distanceY moves the offset, so a swipe left or down raises the offset in
            // both paths.
            int vy2 = Math.round((vy - vx) * SCROLL_SPEED_MULT / 2);
            int zOffs = Math.round(mZOffs);
            int minOffs = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
            int maxOffs = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
            mScroll.fling(zOffs, 0, vy2, 0, minOffs, maxOffs, 0, 0);
        }
        // Set before invalidating so the next onDraw takes its offset from the Scroller. During
        // ACTION_UP it also makes the stabilize call that follows in onTouchEvent return early.
        mIsAutoScroll = true;
        postInvalidate();
        return true;
    }

    protected QueCoverController mCtrl;

    public QueCoverController getController() {
        return mCtrl;
    }

    protected Rect mDrawSrcRect = new Rect();
    protected RectF mDrawRect = new RectF();
    protected RectF mFrontRect = new RectF();
    protected RectF mBackRect = new RectF();
    protected RectF mBox = new RectF();

    /**
     * Fractions of the view's width or height that inset mBox in each mode; recalc may replace
     * them with controller values.
     */
    protected float PADDING_PORT_LEFT = 0.15f;
    protected float PADDING_PORT_TOP = 0.1f;
    protected float PADDING_PORT_RIGHT = 0.15f;
    protected float PADDING_PORT_BOTTOM = 0.12f;
    protected float PADDING_LAND_LEFT = 0.15f;
    protected float PADDING_LAND_TOP = 0.05f;
    protected float PADDING_LAND_RIGHT = 0.10f;
    protected float PADDING_LAND_BOTTOM = 0.05f;

    /**
     * Front item size as a fraction of mBox's width and height.
     */
    protected float FRONT_SIZE_W_PORT = 1f;
    protected float FRONT_SIZE_H_PORT = 0.8f;
    protected float FRONT_SIZE_W_LAND = 0.85f;
    protected float FRONT_SIZE_H_LAND = 0.90f;

    /**
     * Size of the back slot relative to the front item, and the alpha factor applied at the back
     * slot.
     */
    protected float BACK_SCALE_PORT = 0.6f;
    protected float BACK_SCALE_LAND = 0.4f;
    protected float BACK_ALPHA = 0.9f;

    /**
     * Converts touch distance in pixels, or fling velocity in pixels per second, into offset
     * units.
     */
    protected float SCROLL_SPEED_MULT = 0.5f;

    // 동시에 그려지는 아이템의 최대 개수
    protected int MAX_VISIBLE_ITEMS_COUNT = 4;
    protected int MAX_VISIBLE_NAV_ITEMS_COUNT = 20;

    // 현재 선택된 아이템 인덱스
    protected int mSelected = 0;

    /**
     * Number of items behind the front that onDraw draws, MAX_VISIBLE_ITEMS_COUNT - 1, set in
     * recalc.
     */
    protected int mFirstDrawnOffsetStatic;
    protected int mFirstDrawnOffsetTrans;

    protected int mItemWidth, mItemHeight;
    /**
     * AT_MOST specs let item views measure up to, but not beyond, the front slot size computed by
     * recalc.
     */
    protected int mItemWidthMeasureSpec, mItemHeightMeasureSpec;
    /**
     * FrameLayout passed to getView as parent, whose bounds every item view is laid out to; this
     * class never adds it to the view hierarchy.
     */
    protected FrameLayout mItemParent = null;

    /**
     * recalc runs here only if onMeasure has already set mMode; otherwise onLayout runs it later.
     * setSelected(0) then resets the offset to 0 and redraws.
     */
    public void setController(QueCoverController ctrl) {
        // 컨트롤러를 설정한다.
        mCtrl = ctrl;
        mCtrl.mQueCoverFlow = this;

        // 내부 변수를 세팅한다.
        if (mMode != null) {
            recalc();
        }
        setSelected(0);
    }

    protected int getSelected() {
        return mSelected;
    }

    /**
     * Jumps without animation: position 3 sets mZOffs to 300. The value is not range-checked here;
     * onDraw clamps the offset and recomputes mSelected from it.
     */
    protected void setSelected(int selected) {
        mSelected = selected;
        mZOffs = selected * Z_OFFS_PER_ITEM;
        postInvalidate();
    }

    /**
     * Starts an animated scroll and reports whether it did. It refuses while another animation
     * runs, for an index outside [0, item count), and when the rounded offset already equals the
     * target, in which case the offset is snapped onto the mSelected slot. From mZOffs 120 to item
     * 3 the delta is 180, so the run takes 1500 ms.
     */
    protected boolean smoothScrollTo(int selected) {
        if (mIsAutoScroll) {
            return false;
        }
        if (selected >= mCtrl.getItemCount() || selected < 0) {
            return false;
        }
        int orzZOffs = Math.round(mZOffs);
        int orzDiff = (int) (selected * Z_OFFS_PER_ITEM) - orzZOffs;
        if (orzDiff == 0) {
            mZOffs = mSelected * Z_OFFS_PER_ITEM;
            mIsAutoScroll = false;
            postInvalidate();
            return false;
        }
        mScroll.startScroll(orzZOffs, 0, orzDiff, 0, getAutoScrollInterval(orzDiff));
        mIsAutoScroll = true;
        postInvalidate();
        return true;
    }

    /**
     * Scrolls back onto the mSelected slot after a drag or an unfinished animation, unless an
     * animation is still running. If the rounded offset is already there, the fraction is dropped
     * and nothing animates.
     */
    protected void stabilize() {
        if (mIsAutoScroll) {
            return;
        }
        int orzSelected = (int) (mSelected * Z_OFFS_PER_ITEM);
        int orzZOffs = Math.round(mZOffs);
        int orzDiff = orzSelected - orzZOffs;
        if (orzDiff == 0) {
            mZOffs = mSelected * Z_OFFS_PER_ITEM;
            mIsAutoScroll = false;
            postInvalidate();
            return;
        }
        mScroll.startScroll(orzZOffs, 0, orzDiff, 0, getAutoScrollInterval(orzDiff));
        mIsAutoScroll = true;
        postInvalidate();
    }

    /**
     * recalc needs the mode that onMeasure sets before layout; it runs again on size changes and
     * on the first layout.
     */
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || mItemParent == null) {
            recalc();
        }

    }

    /**
     * The mode follows the aspect ratio: wider than tall is LANDSCAPE, and a square view counts as
     * PORTRAIT.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        if (mWidth > mHeight) {
            mMode = MODE.LANDSCAPE;
        } else {
            mMode = MODE.PORTRAIT;
        }

    }

    /**
     * Returns early without a controller. mMode must already be set, because the switch below
     * needs it.
     */
    protected void recalc() {
        if (mCtrl == null) {
            return;
        }

        // Current values are passed as defaults, so controller overrides take effect and anything
        // the controller leaves alone keeps its value across calls.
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

        // 마지막 아이템을 0.3 아이템만큼 넘어서까지 밀 수 있음
        mMaxOffs = (mCtrl.getItemCount() + 0.3f - 1) * Z_OFFS_PER_ITEM;

        // 첫 아이템 앞쪽으로도 조금 밀 수 있음
        mMinOffs = -40f;

        // A new store drops every cached view, so each item is fetched again on the next draw. For
        // the bound above, 5 items give (5 + 0.3 - 1) * 100 = 430.
        mViewStore = new ViewStore(Math.min(MAX_VISIBLE_ITEMS_COUNT * 2, mCtrl.getItemCount()));

        mFirstDrawnOffsetTrans = MAX_VISIBLE_ITEMS_COUNT;
        mFirstDrawnOffsetStatic = mFirstDrawnOffsetTrans - 1;

        mItemParent = new FrameLayout(getContext());
        // Portrait centres both slots horizontally, the front against the bottom of mBox and the
        // back against its top. For a 1000 x 1600 view with defaults, mBox spans 150..850 by
        // 160..1408, the front item is 700 x 998 at (150, 410), and the back slot is 420 x 598.8
        // at (290, 160).
        switch (mMode) {
            case PORTRAIT:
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

                mFrontRect.offsetTo(mBox.left + (mBox.width() - mFrontRect.width()) / 2,
                        mBox.bottom - mFrontRect.height());
                mBackRect.offsetTo(mBox.left + (mBox.width() - mBackRect.width()) / 2, mBox.top);
                break;
            // Landscape puts the front slot at the bottom-left of mBox and the back slot at its
            // top-right, so items travel diagonally.
            case LANDSCAPE:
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

                mFrontRect.offsetTo(mBox.left,
                        mBox.bottom - mFrontRect.height());
                mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top);

                break;
            default:
                throw new IllegalStateException();
        }
        // mItemParent is sized to the item and centred in the view; item views take its bounds in
        // onDraw and refreshView.
        mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
        mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);
        mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
        int l = (mWidth - mItemWidth) / 2;
        int t = (mHeight - mItemHeight) / 2;
        mItemParent.layout(l, t, l + mItemWidth, t + mItemHeight);
    }

    /**
     * Holds the last move delta reported by fireMoveStarted, whose sign alone is compared, or 0
     * after a settled selection.
     */
    protected float mMoveDelta = 0;

    // 두가지 컨스트럭터 모두 super(...) 컨스트럭터를 여기서만 호출한다
    public QueCoverFlow(Context context) {
        this(context, null, 0);
    }

    public QueCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // No gesture detector is created in the layout editor, which only uses the preview branch
        // of onDraw.
        mGest = isInEditMode() ? null : new GestureDetector(getContext(), this);
        mScroll = new Scroller(getContext());
    }

    /**
     * Linear map of current over [0, input]: returns min at current 0 and max at current equal to
     * input, without clamping, so values outside that range extrapolate. interpolation(150, 300,
     * 255, 229.5) gives 242.25.
     */
    protected float interpolation(float current, float input, float min,
                                  float max) {
        return max + (min - max) * (input - current) / input;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // A drag cancels any running animation, so onDraw stops reading the Scroller and uses
        // mZOffs as set here.
        mIsAutoScroll = false;
        if (mMode == MODE.PORTRAIT) {
            float prev = mZOffs;
            // Moving the finger down gives a negative distanceY and raises the offset. Events that
            // leave the clamped offset unchanged, such as pushing past an end, fire nothing.
            mZOffs = ensureOffsBounds(mZOffs - distanceY * SCROLL_SPEED_MULT);
            if (prev != mZOffs) {
                fireMoveStarted(mZOffs - prev);
                postInvalidate();
            }
        } else {
            float prev = mZOffs;
            mZOffs = ensureOffsBounds(mZOffs + (distanceX - distanceY) * SCROLL_SPEED_MULT / 2);
            if (prev != mZOffs) {
                fireMoveStarted(mZOffs - prev);
                postInvalidate();
            }

        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // 앞쪽 아이템을 누르면 컨트롤러에 클릭을 알림
        boolean root = false;
        // Only the static front slot counts, not where the front item is drawn mid-scroll; a tap
        // outside it returns false.
        if (mFrontRect.contains(e.getX(), e.getY())) {
            root = true;
            if (mCtrl != null) {
                mCtrl.onClickSelected();
            }
        }
        return root;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector runs first so that a fling detected on ACTION_UP sets mIsAutoScroll
        // before stabilize, which then leaves the fling alone; a plain release snaps back to the
        // mSelected slot instead. Only single-pointer events trigger it.
        boolean proc = mGest.onTouchEvent(event);
        if (event.getPointerCount() == 1) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    stabilize();
                    break;
            }

        }
        return proc;
    }
}
