/*
 * Moves a view vertically as a spring animates. Each spring update maps the spring's current value
 * onto the range between floor and roof and sets the view's Y position to the result. Every
 * update, rest and end-state change brings the view to the front. When legacyFrameLayout is set,
 * the view also requests a layout and invalidates itself.
 */
package com.renratia.utils;

import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.renratia.Logging;

public class TileAnimationSpring extends SimpleSpringListener {
    private static final String TAG = TileAnimationSpring.class.getSimpleName();
    private View view;
    private int floor;
    private int roof;
    private float factor;
    /**
     * Unboxed in every callback, so it must be non-null.
     */
    private Boolean legacyFrameLayout;

    public TileAnimationSpring(View view, int floor, int roof, Boolean legacyFrameLayout) {
        this.view = view;
        // The bounds are put in order so the arguments can come in either order; factor is the
        // span between them.
        this.floor = Math.min(floor, roof);
        this.roof = Math.max(roof, floor);
        this.factor = this.roof - this.floor;
        Logging.log(TAG, "TileAnimationSpring created");
        this.legacyFrameLayout = legacyFrameLayout;
    }

    public void setStartAndEndY(int start, int end) {
        // A spring value of 0 always maps to the smaller Y, whichever of start and end that is.
        this.floor = Math.min(start, end);
        this.roof = Math.max(start, end);
        this.factor = roof - floor;
    }

    @Override
    public void onSpringActivate(Spring spring) {
        super.onSpringActivate(spring);
    }

    @Override
    public void onSpringAtRest(Spring spring) {
        super.onSpringAtRest(spring);
        view.bringToFront();
        if(this.legacyFrameLayout) {
            view.requestLayout();
            view.invalidate();
        }
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
        super.onSpringEndStateChange(spring);
        view.bringToFront();
        if(this.legacyFrameLayout) {
            view.requestLayout();
            view.invalidate();
        }

    }

    @Override
    public void onSpringUpdate(Spring spring) {
        // Update the location of the view
        float y = (float)(floor + (spring.getCurrentValue() * factor));
        // For example, with floor 100, roof 300 and a spring value of 0.5, Y is 200. A spring that
        // overshoots past 1 moves the view beyond roof.
        view.setY(y);
        view.bringToFront();
        if(this.legacyFrameLayout) {
            view.requestLayout();
            view.invalidate();
        }
    }
}
