/*
 * An ImageView whose image is wrapped in a single-layer stateful LayerDrawable that shows enabled,
 * pressed and selected states. onStateChange applies them in priority order. Enabled and pressed
 * gets a light gray lighting filter, and disabled clears the filter and fades to partial opacity.
 * Selected overlays light gray at full opacity, and the plain enabled state clears the filter at
 * full opacity.
 */
package com.calritec.uyaniktvlib;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StatefulImageView extends ImageView {

    public StatefulImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(new StatefulImageViewImageDrawable(drawable));
    }

    protected class StatefulImageViewImageDrawable extends LayerDrawable {

        protected int _disabledAlpha = 100;
        protected int _fullAlpha = 255;
        protected ColorFilter _pressedFilter = new LightingColorFilter(Color.LTGRAY, 1);

        public StatefulImageViewImageDrawable(Drawable d) {
            super(new Drawable[] {
                d
            });
        }

        public boolean isStateful() {
            return true;
        }

        protected boolean onStateChange(int[] states) {
            boolean enabled = false;
            boolean pressed = false;
            boolean selected = false;
            // Only these three states are read and any other entry is ignored. A state set without
            // enabled counts as disabled.
            for (int state : states)
            {
                if (state == android.R.attr.state_enabled)
                    enabled = true;
                else if (state == android.R.attr.state_pressed)
                    pressed = true;
                else if (state == android.R.attr.state_selected)
                    selected = true;
            }
            mutate();
            // Pressed takes priority over selected, so a pressed, selected view shows the lighting
            // filter, not the overlay.
            if (enabled && pressed) {
                setColorFilter(_pressedFilter);
            } else {
                if(!enabled)
                {
                    setColorFilter(null);
                    setAlpha(_disabledAlpha);
                }
                else {
                    if(selected)
                    {
                        // BlendModeColorFilter exists only from API level 29 (Q), so older devices
                        // use the PorterDuff overlay mode for the same tint.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            setColorFilter(Color.LTGRAY, PorterDuff.Mode.OVERLAY);
                        } else {
                            ColorFilter selectFilter = new BlendModeColorFilter(Color.LTGRAY, BlendMode.OVERLAY);
                            setColorFilter(selectFilter);
                        }
                    }
                    else
                        setColorFilter(null);
                    // Alpha is reset here because an earlier disabled state may have left it at
                    // 100.
                    setAlpha(_fullAlpha);
                }
            }
            invalidateSelf();
            // The parent call forwards the state set to the wrapped image and reports whether it
            // changed.
            return super.onStateChange(states);
        }
    }
}
