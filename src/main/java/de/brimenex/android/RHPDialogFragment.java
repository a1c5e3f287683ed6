/*
 * Dialog fragment base with no frame that lets callers set position, gravity, width and height
 * before it is shown. It applies them to the dialog window in onResume, where outside touches also
 * cancel it. On tablets a cancel also dismisses it. Each bound uses Integer.MIN_VALUE to mean "not
 * set", so only values that were set replace the window's defaults.
 */
package de.brimenex.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.obnomex.p4p.P4PDialogFragment;

public class RHPDialogFragment extends P4PDialogFragment
{
    /**
     * Integer.MIN_VALUE is the "not set" marker for every bound below, so it cannot be used as a
     * real coordinate or size.
     */
    private int positionX = Integer.MIN_VALUE, positionY = Integer.MIN_VALUE;
    private int gravity = Integer.MIN_VALUE;
    private int width = Integer.MIN_VALUE, height = Integer.MIN_VALUE;

    public MainActivity getMainActivity()
    {
        return (MainActivity) getActivity();
    }

    public boolean isSmartphone()
    {
        return RHPApp.get().isSmartphone();
    }

    public boolean isTablet()
    {
        return RHPApp.get().isTablet();
    }

    public boolean handleBackPressed()
    {
        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // On tablets a cancel, such as a touch outside, also dismisses the fragment.
        super.onCancel(dialog);
        //dismiss the dialog on tablets
        if (isTablet())
            dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Style 0 leaves the default theme; only the frame is removed.
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //set bounds
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.setCanceledOnTouchOutside(true);
            // The window is touched only when at least one bound was set; otherwise it keeps the
            // layout chosen by the theme.
            if (positionX != Integer.MIN_VALUE || positionY != Integer.MIN_VALUE || gravity != Integer.MIN_VALUE ||
                    width != Integer.MIN_VALUE || height != Integer.MIN_VALUE)
            {
                //apply position
                final Window window = getDialog().getWindow();
                if (gravity != Integer.MIN_VALUE)
                    window.setGravity(gravity);
                else
                    window.setGravity(Gravity.LEFT | Gravity.TOP);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Each field keeps the window's current value when its setter was never called.
                layoutParams.x = positionX == Integer.MIN_VALUE ? layoutParams.x : positionX;
                layoutParams.y = positionY == Integer.MIN_VALUE ? layoutParams.y : positionY;
                layoutParams.width = width == Integer.MIN_VALUE ? layoutParams.width : width;
                layoutParams.height = height == Integer.MIN_VALUE ? layoutParams.height : height;
                window.setAttributes(layoutParams);
            }
        }
    }

    public void setGravity(int gravity)
    {
        this.gravity = gravity;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setPosition(int x, int y, int gravity)
    {
        positionX = x;
        positionY = y;
        this.gravity = gravity;
    }

    public void setPosition(int x, int y)
    {
        // Sets gravity back to "not set", so the position is later treated as a top-left offset.
        setPosition(x, y, Integer.MIN_VALUE);
    }

    public void setPositionX(int positionX)
    {
        this.positionX = positionX;
    }

    public void setPositionY(int positionY)
    {
        this.positionY = positionY;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }
}
