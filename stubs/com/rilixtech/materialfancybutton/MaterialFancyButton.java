package com.rilixtech.materialfancybutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the MaterialFancyButton library, which no registry here serves: a plain Button that
 * a layout can declare. LoginActivity only calls Button's own members on it (setOnClickListener,
 * setEnabled, setText).
 */
public class MaterialFancyButton extends Button {

    public MaterialFancyButton(Context context) {
        super(context);
    }

    public MaterialFancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
