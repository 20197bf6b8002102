/*
 * A Button that carries an SKU, a type and a request code for its owner, and shows its enabled and
 * pressed states by tinting its background. Every background passed to setBackground is wrapped in
 * a single-layer LayerDrawable that reacts to drawable state changes. Pressed while enabled
 * darkens the background with a light gray lighting filter, and disabled fades it to partial
 * opacity.
 */
package com.calritec.uyaniktvlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class StatefulButton extends Button {

    private String mSKU;
    private Integer mType;
    private Integer mRequestCode;

    public StatefulButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Integer getRequestCode() {
        return mRequestCode;
    }

    public String getSKU() {
        return mSKU;
    }

    public Integer getType() {
        return mType;
    }

    @Override
    public void setBackground(Drawable drawable) {
        // Wrapping here means the caller never has to build the stateful drawable itself.
        super.setBackground(new StatefulButtonBackgroundDrawable(drawable));
    }

    public void setRequestCode(Integer code) {
        mRequestCode = code;
    }

    public void setSKU(String sku) {
        mSKU = sku;
    }

    public void setType(Integer type) {
        mType = type;
    }

    protected class StatefulButtonBackgroundDrawable extends LayerDrawable {

        /**
         * An alpha of 100 out of 255 leaves a disabled background at about 39% opacity.
         */
        protected int _disabledAlpha = 100;
        protected int _fullAlpha = 255;
        protected ColorFilter _pressedFilter = new LightingColorFilter(Color.LTGRAY, 1);

        public StatefulButtonBackgroundDrawable(Drawable d) {
            super(new Drawable[] {
                d
            });
        }

        /**
         * Returning true makes the view pass its state changes to onStateChange.
         */
        public boolean isStateful() {
            return true;
        }

        protected boolean onStateChange(int[] states) {
            boolean enabled = false;
            boolean pressed = false;
            for (int state : states)
            {
                if (state == android.R.attr.state_enabled) {
                    enabled = true;
                }
                else if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }

            // mutate lets this drawable change its filter and alpha without affecting other
            // drawables loaded from the same resource.
            mutate();
            // The pressed branch does not set alpha, so it keeps the last alpha set, which is full
            // alpha when the view was enabled before.
            if (enabled && pressed) {
                setColorFilter(_pressedFilter);
            } else {
                setColorFilter(null);
                setAlpha(enabled ? _fullAlpha : _disabledAlpha);
            }
            invalidateSelf();

            // The parent call forwards the state set to the wrapped layer and reports whether that
            // layer changed.
            return super.onStateChange(states);
        }
    }
}
