/*
 * Places a dialog fragment's window at requested coordinates, gravity and size, and can cap its
 * content to the room left in the visible display frame. Each setter writes both a field and the
 * argument bundle, and onCreate reads the bundle back, so the values survive recreation. The
 * frames measured by setPositionX and setPositionY live only in fields. onResume applies
 * everything to the window's layout params and, for a StrictBoundsRelativeLayout root, limits its
 * measured size.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4plib.R;

public abstract class PositionableDialogFragment extends P4PDialogFragment {

	/**
	 * Integer.MIN_VALUE means not requested; such values leave the window's own attribute in
	 * place.
	 */
	private int requestedX = Integer.MIN_VALUE;
	private int requestedY = Integer.MIN_VALUE;
	/**
	 * Visible display frames captured when a position was set, used in onResume to cap the content
	 * size; they are not kept in the arguments.
	 */
	private Rect visibleFrameX;
	private Rect visibleFrameY;
	private int requestedGravity = Integer.MIN_VALUE;
	private int requestedWidth = Integer.MIN_VALUE;
	private int requestedHeight = Integer.MIN_VALUE;

	public static final String ARG_REQUESTED_X = "REQUESTED_X";
	public static final String ARG_REQUESTED_Y = "REQUESTED_Y";
	public static final String ARG_REQUESTED_WIDTH = "REQUESTED_WIDTH";
	public static final String ARG_REQUESTED_HEIGHT = "REQUESTED_HEIGHT";
	public static final String ARG_REQUESTED_GRAVITY = "REQUESTED_GRAVITY";

	/**
	 * Creates and attaches an empty bundle when none exists, so the setters work on a fresh
	 * fragment.
	 */
	private Bundle ensureArguments() {
		Bundle args = getArguments();

		if (args == null) {
			args = new Bundle();
			setArguments(args);
		}
		return args;
	}

	protected int getStyle() {
		return R.style.PositionableDialogTheme;
	}

	public abstract boolean isSmartphone();

	public boolean isTablet() {
		return !isSmartphone();
	}

	/**
	 * On tablets, a cancel, such as the outside touch enabled in onResume, also dismisses the
	 * fragment.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (isTablet()) {
			dismiss();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs in onCreate so the no-frame style and the theme from getStyle are set before the
		// dialog is built; subclasses change the theme by overriding getStyle.
		setStyle(STYLE_NO_FRAME, getStyle());

		Bundle args = getArguments();

		if (args != null) {
			requestedX = args.getInt(ARG_REQUESTED_X, Integer.MIN_VALUE);
			requestedY = args.getInt(ARG_REQUESTED_Y, Integer.MIN_VALUE);
			requestedWidth = args.getInt(ARG_REQUESTED_WIDTH, Integer.MIN_VALUE);
			requestedHeight = args.getInt(ARG_REQUESTED_HEIGHT, Integer.MIN_VALUE);
			requestedGravity = args.getInt(ARG_REQUESTED_GRAVITY, Integer.MIN_VALUE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Dialog d = getDialog();

		if (d == null) {
			return;
		}
		d.setCanceledOnTouchOutside(true);
		View v = getView();

		// Nothing about the window changes unless at least one value was requested.
		if (requestedX != Integer.MIN_VALUE || requestedY != Integer.MIN_VALUE
				|| requestedGravity != Integer.MIN_VALUE
				|| requestedWidth != Integer.MIN_VALUE
				|| requestedHeight != Integer.MIN_VALUE
				) {
			// the visibleFrame coordinates are unknown (setPositionX/Y not called
			// on this instance), so the dialog cannot be positioned.
			if ((requestedX != Integer.MIN_VALUE || requestedY != Integer.MIN_VALUE)
					&& (visibleFrameX == null || visibleFrameY == null)) {
				dismiss();
				return;
			}
			Window w = getDialog().getWindow();

			if (requestedGravity != Integer.MIN_VALUE) {
				w.setGravity(requestedGravity);
			} else {
				// Without a gravity, TOP|LEFT makes wlp.x and wlp.y offsets from the top-left
				// corner.
				w.setGravity(Gravity.TOP | Gravity.LEFT);
			}
			WindowManager.LayoutParams wlp = w.getAttributes();
			wlp.x = requestedX == Integer.MIN_VALUE ? wlp.x : requestedX;
			wlp.y = requestedY == Integer.MIN_VALUE ? wlp.y : requestedY;
			wlp.width = requestedWidth == Integer.MIN_VALUE ? wlp.width : requestedWidth;
			wlp.height = requestedHeight == Integer.MIN_VALUE ? wlp.height : requestedHeight;
			w.setAttributes(wlp);

			if (v instanceof StrictBoundsRelativeLayout && visibleFrameX != null && visibleFrameY != null) {
				// This is the room left from the offset to the frame's right and bottom edges; for
				// example, a frame from 0 to 1080 wide with x 300 gives 780 as an AT_MOST width.
				int maxStrictWidth = visibleFrameX.right - visibleFrameX.left - wlp.x;
				int maxStrictHeight = visibleFrameY.bottom - visibleFrameY.top - wlp.y;
				StrictBoundsRelativeLayout rl = (StrictBoundsRelativeLayout) v;
				rl.setStrictHeight(MeasureSpec.makeMeasureSpec(maxStrictHeight, MeasureSpec.AT_MOST));
				rl.setStrictWidth(MeasureSpec.makeMeasureSpec(maxStrictWidth, MeasureSpec.AT_MOST));
			}
		}
	}

	public void setGravity(int gravity ) {
		requestedGravity = gravity;
		ensureArguments().putInt(ARG_REQUESTED_GRAVITY, gravity);
	}

	public void setHeight(int height) {
		requestedHeight = height;
		ensureArguments().putInt(ARG_REQUESTED_HEIGHT, height);
	}

	public void setPositionX(int x, @NonNull View v) {

		if (v == null) { throw new IllegalArgumentException(); }
		visibleFrameX = new Rect();
		v.getWindowVisibleDisplayFrame(visibleFrameX);
		Rect globalVisibleRect = new Rect();
		v.getGlobalVisibleRect(globalVisibleRect);

		// When the view lies outside the reported frame, the frame is moved so its top is 0,
		// keeping its left.
		if (!visibleFrameX.contains(globalVisibleRect)) {
			visibleFrameX.offsetTo(visibleFrameX.left, 0);
		}
		// Stored relative to the frame; for example, x 500 with a frame left of 40 gives 460.
		requestedX = x - visibleFrameX.left;
		ensureArguments().putInt(ARG_REQUESTED_X, requestedX );
	}

	public void setPositionY(int y, @NonNull View v) {

		if (v == null) { throw new IllegalArgumentException(); }
		visibleFrameY = new Rect();
		v.getWindowVisibleDisplayFrame(visibleFrameY);
		Rect globalVisibleRect = new Rect();
		v.getGlobalVisibleRect(globalVisibleRect);

		if (!visibleFrameY.contains(globalVisibleRect)) {
			visibleFrameY.offsetTo(visibleFrameY.left, 0);
		}
		// For example, y 400 with a frame top of 63 gives 337; after the shift above the top is 0,
		// so y is kept as given.
		requestedY = y - visibleFrameY.top;
		ensureArguments().putInt(ARG_REQUESTED_Y, requestedY );
	}

	public void setWidth(int width) {
		requestedWidth = width;
		ensureArguments().putInt( ARG_REQUESTED_WIDTH, width);
	}

	public boolean handleBackPressed() {
		return false;
	}
}
