package com.miretro.minxcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The root of the list_menu layout; list screens set its background colour.
 */
public class MCRelativeLayout extends RelativeLayout {

    public MCRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
