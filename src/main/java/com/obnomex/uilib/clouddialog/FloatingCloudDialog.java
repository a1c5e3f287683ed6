/*
 * CloudDialog variant that draws a separate arrow image instead of an arrow background. Its layout
 * step reduces the anchor to BOTTOM|LEFT or TOP|LEFT and puts the arrow below or above the
 * content. showFromAnchor centers the dialog horizontally on the anchor, pushes it back inside the
 * display when it overflows, and moves the arrow by the same amount so it still points at the
 * anchor. The arrow margin is applied through afterWindowLayout just before show.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnomex.p4plib.R;

public class FloatingCloudDialog extends CloudDialog {

	private ImageView arrowImageView;
	
	public FloatingCloudDialog(Context context,
			ViewContainter rootViewContainter, int anchor) {
		// No fixed height is given, and the width falls back to -1 through the parent constructor.
		super(context, rootViewContainter, anchor, -1);
	}

	public FloatingCloudDialog(Context context,
			ViewContainter rootViewContainter, int anchor, int fixedWidthPixels, int fixedHeightPixels) {
		// Width comes before height here, but the parent constructor takes height before width.
		super(context, rootViewContainter, anchor, fixedHeightPixels, fixedWidthPixels);
	}
	
	/**
	 * Aligns the arrow to the content's left edge plus the given margin. showFromAnchor calls this
	 * after computing the margin and before show().
	 */
	protected void afterWindowLayout(int arrowMarginLeft){
		RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) arrowImageView.getLayoutParams();
		rllp.addRule(RelativeLayout.ALIGN_LEFT, R.id.CloudDialog_ContentLayout);
		rllp.leftMargin = arrowMarginLeft;
		arrowImageView.setLayoutParams(rllp); 
	}

	@Override
	protected void initInternalLayout() {
	    this.setContentView(R.layout.floating_cloud_dialog);
	    
	    FrameLayout contentLayout = (FrameLayout) this.findViewById(R.id.CloudDialog_ContentLayout);
	    
	    // Width and height are applied independently, and -1 leaves that dimension as inflated.
	    if(this.fixedContentWidth != -1){
	    	View mainLayout = this.findViewById(R.id.CloudDialog_MainLayout);
	    	ViewGroup.LayoutParams mainLayoutParams = mainLayout.getLayoutParams();
	    	if(mainLayoutParams == null) {
	    		mainLayoutParams = new ViewGroup.LayoutParams(
	    				ViewGroup.LayoutParams.WRAP_CONTENT,
	    				ViewGroup.LayoutParams.WRAP_CONTENT);
	    	}
	    	mainLayoutParams.width = this.fixedContentWidth;
	    	mainLayout.setLayoutParams(mainLayoutParams);
	    }
	    if(this.fixedContentHeight != -1){
	    	View mainLayout = this.findViewById(R.id.CloudDialog_MainLayout);
	    	ViewGroup.LayoutParams mainLayoutParams = mainLayout.getLayoutParams();
	    	if(mainLayoutParams == null) {
	    		mainLayoutParams = new ViewGroup.LayoutParams(
	    				ViewGroup.LayoutParams.WRAP_CONTENT,
	    				ViewGroup.LayoutParams.WRAP_CONTENT);
	    	}
	    	
	    	mainLayoutParams.height = this.fixedContentHeight;
	    	mainLayout.setLayoutParams(mainLayoutParams);
	    }
	    
	    // Any bottom anchor becomes BOTTOM|LEFT and everything else, including 0, becomes
	    // TOP|LEFT, so the window gravity set in showFromAnchor is one of these two.
	    if ((this.anchor & Gravity.BOTTOM) == Gravity.BOTTOM) {
	    	this.anchor = Gravity.BOTTOM | Gravity.LEFT;
		} else {
			this.anchor = Gravity.TOP | Gravity.LEFT;
		}
	    
	    this.arrowImageView = (ImageView) this.findViewById(R.id.CloudDialog_ArrowImageView);
	    // For BOTTOM the arrow points down and sits below the content; otherwise it points up and
	    // the content is laid out below it, with the same vertical margin in both cases.
	    if ((this.anchor & Gravity.BOTTOM) == Gravity.BOTTOM) {
			arrowImageView.setImageResource(R.drawable.popover_arrow_down);
			RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) arrowImageView.getLayoutParams();
			rllp.addRule(RelativeLayout.BELOW, R.id.CloudDialog_ContentLayout);
			rllp.topMargin = this.getContext().getResources().getDimensionPixelOffset(R.dimen.floating_cloud_dialog_arrow_margin_vertical);
			arrowImageView.setLayoutParams(rllp);
		} else {
			arrowImageView.setImageResource(R.drawable.popover_arrow_up);
			RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
			rllp.addRule(RelativeLayout.BELOW, R.id.CloudDialog_ArrowImageView);
			rllp.topMargin = this.getContext().getResources().getDimensionPixelOffset(R.dimen.floating_cloud_dialog_arrow_margin_vertical);
			contentLayout.setLayoutParams(rllp);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void showFromAnchor(View anchoredView, Object parentObj, int fixedOffsetX) {
		this.anchorTag = anchoredView.getTag();

		int[] anchorScreenPos = new int[2];
		anchoredView.getLocationInWindow(anchorScreenPos);
		if (parentObj instanceof Dialog) {
			Dialog parentDialog = (Dialog) parentObj;
			parentDialog.onWindowAttributesChanged(parentDialog.getWindow().getAttributes());
			View parentDecorView = parentDialog.getWindow().getDecorView();
			if (parentDecorView != null) {
				int[] dialogPos = new int[2];
				parentDecorView.getLocationOnScreen(dialogPos);
				anchorScreenPos[0] += dialogPos[0];
				anchorScreenPos[1] += dialogPos[1];
			}
		} 

		Rect displayFrame = new Rect();
		anchoredView.getWindowVisibleDisplayFrame(displayFrame);
		int right = displayFrame.width() + displayFrame.left;
		int bottom = displayFrame.height() + displayFrame.top;

		this.getWindow().setGravity(this.anchor);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		// fixedOffsetX is used as the vertical arrow offset, and -1 selects the default dimension.
		int arrowOffsetY = (fixedOffsetX == -1) ? (int) this.getContext().getResources().getDimension(R.dimen.cloud_dialog_arrow_offset_y) : fixedOffsetX;
		// The display frame's top is added here, unlike in CloudDialog, so a frame top of 60 turns
		// an offset of 20 into 80.
		arrowOffsetY += displayFrame.top;
		if ((this.anchor & Gravity.BOTTOM) == Gravity.BOTTOM) {
		  params.y = bottom - anchorScreenPos[1] + arrowOffsetY;
		  if(params.y < 0) {
		    params.y = 0;
		  }else if(params.y > bottom) {
		    params.y = bottom;
		  }
		} else {
		  params.y = anchorScreenPos[1] + anchoredView.getHeight() - arrowOffsetY;
		  if(params.y < 0) {
		    params.y = 0;
		  }else if(params.y > bottom) {
		    params.y = bottom;
		  }
		}
		
		float horizontalPadding = getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_arrow_padding_horizontal);
		int dialogw = this.fixedContentWidth != -1 ? this.fixedContentWidth : (int) this.getContext().getResources().getDimension(R.dimen.cloud_dialog_width);
		int padding = (int) this.getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_margin);
		int arrowWidth = (int) this.getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_arrow_width);
		// Centers the dialog on the anchor: anchor left 900, anchor width 100 and dialog width 400
		// give x = 900 + 50 - 200 = 750.
		int x = anchorScreenPos[0] + anchoredView.getWidth()/2 - dialogw/2;
		// The arrow margin starts at the dialog center, minus half the arrow width and the content
		// padding, measured from the content's left edge.
		int arrowMarginLeft = dialogw / 2 - arrowWidth / 2 - padding;
		// Clamping moves x back inside 0..right and shifts the arrow by the same amount in the
		// other direction relative to the dialog. In the example above, with right at 1080, x
		// becomes 1080 - 400 = 680 and the margin grows by 70.
		if(x < 0){
			arrowMarginLeft += x;
			x = 0;
		}else if(x + dialogw > right){
			arrowMarginLeft += x + dialogw - right;
			x = right - dialogw;
		}
		params.x = x;
		
		this.getWindow().setAttributes(params);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// The arrow's layout params are set before show(), so the first layout already uses the
		// margin.
		this.afterWindowLayout(arrowMarginLeft);
		
		this.show();
	}
}
