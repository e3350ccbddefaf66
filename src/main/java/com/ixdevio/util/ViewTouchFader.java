package com.ixdevio.util;

import android.view.MotionEvent;
import android.view.View;

import java.util.WeakHashMap;

/**
 * Dims a view while a finger is on it, as press feedback for views that have no pressed state of
 * their own. The touch listener returns false, so the view's own click and long-click handling
 * still runs.
 */
public class ViewTouchFader {

    /** The fader set on each view, so removeFader can restore a view let go mid-press. */
    private static final WeakHashMap<View, Fader> faders = new WeakHashMap<View, Fader>();

    /**
     * Sets the view to the given alpha while pressed and back to its earlier alpha on release or
     * cancel. Calling it again on the same view replaces the earlier fader.
     */
    public static void fadeViewOnTouch(View view, float alpha) {
        Fader fader = new Fader(alpha);
        faders.put(view, fader);
        view.setOnTouchListener(fader);
    }

    /**
     * Takes the touch listener off the view, undoing a fade in progress.
     */
    public static void removeFader(View view) {
        Fader fader = faders.remove(view);
        view.setOnTouchListener(null);
        if (fader != null) {
            fader.restore(view);
        }
    }

    private static class Fader implements View.OnTouchListener {
        private final float pressedAlpha;
        private float restoreAlpha;
        private boolean faded = false;

        Fader(float pressedAlpha) {
            this.pressedAlpha = pressedAlpha;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A view that does not take the gesture would never see the UP or CANCEL that
                    // undoes the fade, so only clickable views are dimmed.
                    if (!faded && (v.isClickable() || v.isLongClickable())) {
                        restoreAlpha = v.getAlpha();
                        v.setAlpha(pressedAlpha);
                        faded = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    restore(v);
                    break;
                default:
                    break;
            }
            return false;
        }

        void restore(View v) {
            if (faded) {
                v.setAlpha(restoreAlpha);
                faded = false;
            }
        }
    }
}
