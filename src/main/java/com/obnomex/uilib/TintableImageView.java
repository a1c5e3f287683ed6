/*
 * Image view that recolors its drawable from a ColorStateList given in XML, so the color follows
 * view state such as pressed or activated. The list is read once in the constructors and applied
 * as a color filter whenever the drawable state changes.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obnomex.p4plib.R;

public class TintableImageView extends AppCompatImageView {
    private ColorStateList tintColorStateList;

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful never sets a filter; for a stateful list, a state with no
        // matching entry gets color 0.
        if (tintColorStateList != null && tintColorStateList.isStateful()) {
            setColorFilter(tintColorStateList.getColorForState(getDrawableState(), 0));
        }
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, 0, 0);
        tintColorStateList = a.getColorStateList(R.styleable.TintableImageView_tintColorStateList);
        // The TypedArray has to be recycled once the value is read.
        a.recycle();
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyleAttr, 0);
        tintColorStateList = a.getColorStateList(R.styleable.TintableImageView_tintColorStateList);
        a.recycle();
    }

    /**
     * Created from code there is no list, so drawableStateChanged never tints.
     */
    public TintableImageView(Context context) {
        super(context);
    }
}
