/*
 * An ImageButton whose image, rather than its background, is wrapped in a single-layer stateful
 * LayerDrawable so the icon reacts to the button's state. Enabled and pressed applies a light gray
 * lighting filter that darkens the icon. Any other state clears the filter, with full opacity when
 * enabled and partial opacity when disabled.
 */
package com.calritec.uyaniktvlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class StatefulImageButton extends ImageButton {

    public StatefulImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only drawables passed through this method are wrapped.
        super.setImageDrawable(new StatefulImageButtonImageDrawable(drawable));
    }

    protected class StatefulImageButtonImageDrawable extends LayerDrawable {

        protected int _disabledAlpha = 100;
        protected int _fullAlpha = 255;
        /**
         * The lighting filter multiplies each color channel by Color.LTGRAY's channel, so a white
         * icon pixel becomes light gray while pressed.
         */
        protected ColorFilter _pressedFilter = new LightingColorFilter(Color.LTGRAY, 1);

        public StatefulImageButtonImageDrawable(Drawable d) {
            super(new Drawable[] {
                    d
            });
        }

        public boolean isStateful() {
            return true;
        }

        /**
         * Example: a state set holding both enabled and pressed gets the filter. A set without
         * enabled draws the icon at alpha 100 of 255, whether or not pressed is present.
         */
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
            // mutate keeps the filter and alpha changes from reaching other drawables that share
            // this image's resource state.
            mutate();
            if (enabled && pressed) {
                setColorFilter(_pressedFilter);
            } else {
                setColorFilter(null);
                setAlpha(enabled ? _fullAlpha : _disabledAlpha);
            }
            invalidateSelf();
            return super.onStateChange(states);
        }
    }
}
