/*
 * Resolves a theme attribute in the context's theme, following references, and returns the
 * resolved TypedValue's raw data int, which is the color when the attribute holds one.
 */
package com.obnomex.audio;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.annotation.AttrRes;

public class Utils {

    public static int getAttrColor(Context context, @AttrRes int attr) {
        final Resources.Theme theme = context.getTheme();
        TypedValue typedColor = new TypedValue();
        theme.resolveAttribute(attr, typedColor, true);
        return typedColor.data;
    }

}
