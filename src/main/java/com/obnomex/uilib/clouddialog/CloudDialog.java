/*
 * Popover-style dialog that hosts a stack of view containers and places its window next to an
 * anchor view, with an arrow background chosen from Gravity flags. The constructor inflates the
 * layout through the overridable initInternalLayout and then pushes the root container onto the
 * NavigationViewContainer with id CloudDialog_ViewFlipper, so any override must inflate a layout
 * that contains it. showFromAnchor turns the anchor's on-screen location into window x and y
 * offsets for the chosen gravity and shows the dialog. A back press pops to the root container
 * before it closes the dialog.
 */
package com.obnomex.uilib.clouddialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obnomex.p4plib.R;

public class CloudDialog extends Dialog {

    protected NavigationViewContainer viewFlipper;
    /**
     * Read as bit flags: TOP, BOTTOM, LEFT and RIGHT choose the arrow background and how x and y
     * are computed.
     */
    protected int anchor = 0; // Each of defined in Gravity class
    protected Object anchorTag;

    /**
     * Height in pixels forced onto the main layout; -1 leaves the inflated height unchanged.
     */
    protected int fixedContentHeight = 0;
    /**
     * CloudDialog itself never reads this; FloatingCloudDialog applies it to the layout and uses
     * it as the dialog width when positioning.
     */
    protected int fixedContentWidth = -1; //默认为-1，即不固定宽度

    public CloudDialog(Context context, ViewContainter rootViewContainter, int anchor, int fixedContentHeight, int fixedContentWidth) {
        super(context, R.style.PopupWindowTheme);

        this.fixedContentHeight = fixedContentHeight;
        this.fixedContentWidth = fixedContentWidth;
        this.anchorTag = null;

        this.anchor = anchor;
        // The fields must be set first because initInternalLayout reads them. The flipper lookup
        // must come after it, because the view exists only after setContentView.
        this.initInternalLayout();

        this.viewFlipper = (NavigationViewContainer) this.findViewById(R.id.CloudDialog_ViewFlipper);
        this.viewFlipper.pushViewController(rootViewContainter, false);
    }

    /**
     * fixedHeightPixels is passed as the content height; the width is passed as -1.
     */
    public CloudDialog(Context context, ViewContainter rootViewContainter, int anchor, int fixedHeightPixels) {
        this(context, rootViewContainter, anchor, fixedHeightPixels, -1);
    }

    public CloudDialog(Context context, ViewContainter rootViewContainter, int anchor) {
        // A height of -1 means no fixed height.
        this(context, rootViewContainter, anchor, -1);
    }

    /**
     * Return the tag for the last view that the dialog is anchored to
     * @return Tag of view anchored to, or null if no anchor or no tag
     */
    public Object getAnchorTag() {
        return this.anchorTag;
    }

    protected void initInternalLayout() {
        this.setContentView(R.layout.cloud_dialog);
        FrameLayout contentLayout = (FrameLayout) this.findViewById(R.id.CloudDialog_ContentLayout);

        // Bottom-right is tested before top-right and top. Any other combination, including 0 or
        // LEFT alone, gets the bottom arrow.
        if ((this.anchor & Gravity.BOTTOM) == Gravity.BOTTOM && (this.anchor & Gravity.RIGHT) == Gravity.RIGHT) {
            contentLayout.setBackgroundResource(R.drawable.popover_arrow_bottom_right);
        } else if ((this.anchor & Gravity.TOP) == Gravity.TOP && (this.anchor & Gravity.RIGHT) == Gravity.RIGHT) {
            contentLayout.setBackgroundResource(R.drawable.popover_arrow_top_right);
        } else if ((this.anchor & Gravity.TOP) == Gravity.TOP) {
            contentLayout.setBackgroundResource(R.drawable.popover_arrow_top);
        } else {
            contentLayout.setBackgroundResource(R.drawable.popover_arrow_bottom);
        }

        if(this.fixedContentHeight == -1) {
            // Do nothing
        }
        else {
            // A fixed height pins the main layout's height and aligns the content to its top or
            // bottom edge, depending on the anchor.
            View mainLayout = this.findViewById(R.id.CloudDialog_MainLayout);
            ViewGroup.LayoutParams mainLayoutParams = mainLayout.getLayoutParams();
            if(mainLayoutParams == null)
                mainLayoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            mainLayoutParams.height = this.fixedContentHeight;
            mainLayout.setLayoutParams(mainLayoutParams);

            RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            if(contentLayoutParams == null)
                contentLayoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

            if ((this.anchor & Gravity.TOP) == Gravity.TOP) {
                // Keep it on top of the screen
                contentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                contentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            contentLayout.setLayoutParams(contentLayoutParams);
        }
    }

    @Override
    public void onBackPressed() {
        // With more than one container stacked, back returns to the root in one step instead of
        // closing the dialog.
        if (this.viewFlipper.getViewControllers().size() > 1)
            this.viewFlipper.popToRootViewController(true);
        else
            super.onBackPressed();
    }

    /**
     * Show dialog anchored from given view, if it's plugin of primary-screen content.
     * @param anchoredView
     *
     * See also: showFromAnchor(View, Object, int)
     */
    public void showFromAnchor(View anchoredView, Object parentObj) {
        this.showFromAnchor(anchoredView, parentObj, -1);
    }

    /**
     * @param anchorPointCoord 点击的view
     * @param parentObj        父组件，如果是Dialog，则以其窗口位置作为显示的参照
     * @param arrowOffsetY     箭头的偏移量，传-1使用默认值
     */
    @SuppressLint("NewApi")
    public void showFromAnchor(View anchorPointCoord, Object parentObj, int arrowOffsetY) {

        // The tag is stored before positioning, so getAnchorTag reflects the most recent call.
        this.anchorTag = anchorPointCoord.getTag();

        int[] anchorPointCoordIntArray = new int[2];
        anchorPointCoord.getLocationInWindow(anchorPointCoordIntArray);

        // Inside a parent dialog, getLocationInWindow is relative to that dialog's window, so the
        // dialog's screen position is added to get screen coordinates.
        if (parentObj instanceof Dialog) {
            Dialog pDialog = (Dialog) parentObj;
            pDialog.onWindowAttributesChanged(pDialog.getWindow().getAttributes());
            View pDecorView = pDialog.getWindow().getDecorView();
            if (pDecorView != null) {
                int[] pDecorViewIntArray = new int[2];
                pDecorView.getLocationOnScreen(pDecorViewIntArray);
                anchorPointCoordIntArray[0] += pDecorViewIntArray[0];
                anchorPointCoordIntArray[1] += pDecorViewIntArray[1];
            }
        }

        Rect showDlgViewRect = new Rect();
        anchorPointCoord.getWindowVisibleDisplayFrame(showDlgViewRect);
        // Right and bottom edges of the visible display frame, the area not covered by system
        // decorations.
        int displayRightBound = showDlgViewRect.width() + showDlgViewRect.left;
        int displayBottomBound = showDlgViewRect.height() + showDlgViewRect.top;

        // With gravity set, params.x and params.y are offsets from the gravity edge; for BOTTOM, y
        // is measured up from the bottom of the screen.
        this.getWindow().setGravity(this.anchor);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();

        // 开始显示位置算法
        if (arrowOffsetY == -1) { // Use default arrow offset
            arrowOffsetY = (int) this.getContext().getResources().getDimension(R.dimen.cloud_dialog_arrow_offset_y);
        }
        if ((this.anchor & Gravity.BOTTOM) == Gravity.BOTTOM) {
            // With a bottom bound of 1800, an anchor top at 1500 and an arrow offset of 20, y =
            // 1800 - 1500 + 20 = 320. The dialog's bottom then sits 320 pixels above the bound,
            // and y is clamped to 0..displayBottomBound.
            params.y = displayBottomBound - anchorPointCoordIntArray[1] + arrowOffsetY; //（目标底边-原点顶部坐标）+箭头尖长度
            if (params.y < 0) {
                params.y = 0;
            } else if (params.y > displayBottomBound) {
                params.y = displayBottomBound;
            }
            // ignore x for now
        } else if ((this.anchor & Gravity.TOP) == Gravity.TOP) {
            // For TOP, y is the anchor's bottom edge minus the arrow offset, measured down from
            // the top.
            params.y = anchorPointCoordIntArray[1] + anchorPointCoord.getHeight() - arrowOffsetY;
            if (params.y < 0) {
                params.y = 0;
            } else if (params.y > displayBottomBound) {
                params.y = displayBottomBound;
            }
            // ignore x for now
        } else { // else implies center
            // Centered gravity makes y an offset from the middle, clamped to plus or minus (bound
            // - height) / 2. For example, with bound 1800, fixed height 600 and anchor top 200, y
            // = 200 - 900 - 300 = -1000, which is clamped to 300 - 900 = -600.
            int dHeight = this.fixedContentHeight > 0 ? this.fixedContentHeight : 0;
            params.y = anchorPointCoordIntArray[1] - (displayBottomBound / 2) - dHeight / 2;
            if (params.y < dHeight / 2 - displayBottomBound / 2) { // Need to fix top
                params.y = dHeight / 2 - displayBottomBound / 2;
            } else if (params.y > displayBottomBound / 2 - dHeight / 2) {
                params.y = displayBottomBound / 2 - dHeight / 2;
            }
        }

        if ((this.anchor & Gravity.RIGHT) == Gravity.RIGHT) {
            // For RIGHT, x is the distance from the display's right edge to the anchor's
            // horizontal center, minus the horizontal arrow offset.
            params.x = displayRightBound - anchorPointCoordIntArray[0] - (anchorPointCoord.getWidth() / 2) - (int) this.getContext().getResources().getDimension(R.dimen.cloud_dialog_arrow_offset_x);
            if (params.x < 0) {
                params.x = 0;
            } else if (params.x > displayRightBound) {
                params.x = displayRightBound;
            }
        } else if ((this.anchor & Gravity.LEFT) == Gravity.LEFT) {
            // LEFT uses the anchor's left edge directly.
            params.x = anchorPointCoordIntArray[0];
            if (params.x < 0) {
                params.x = 0;
            } else if (params.x > displayRightBound) {
                params.x = displayRightBound;
            }
        } else {
            // Otherwise x is an offset from the center that lines the dialog center up with the
            // anchor center. With bound 1080, anchor left 40 and anchor width 100, x = 40 - 540 +
            // 50 = -450, which lies inside the clamp range -490..490.
            params.x = anchorPointCoordIntArray[0] - (displayRightBound / 2) + (anchorPointCoord.getWidth() / 2);
            if (params.x < anchorPointCoord.getWidth() / 2 - displayRightBound / 2) { // Need to fix left
                params.x = anchorPointCoord.getWidth() / 2 - displayRightBound / 2;
            } else if (params.x > displayRightBound / 2 - anchorPointCoord.getWidth() / 2) {
                params.x = displayRightBound / 2 - anchorPointCoord.getWidth() / 2;
            }
        }

        this.getWindow().setAttributes(params);
        // ADJUST_PAN pans the window when the keyboard appears instead of resizing it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.show();
    }

    public interface OnActionFinishedListener {
        public void onCloudActionFinished();
    }
}
