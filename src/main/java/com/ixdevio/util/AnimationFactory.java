package com.ixdevio.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * View transitions used by the screens.
 */
public class AnimationFactory {

    /** Length of a whole flip; each side turns for half of it. */
    private static final long FLIP_DURATION = 500;

    /**
     * LEFT_RIGHT turns the card from left to right and shows the next child, RIGHT_LEFT turns it
     * the other way and shows the previous child.
     */
    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    /**
     * Flips the animator over to its next or previous child like a card: the shown child turns
     * edge-on, then the other child turns in from edge-on. The animator shows the other child as
     * soon as this returns.
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction) {
        long half = FLIP_DURATION / 2;
        float turn = (direction == FlipDirection.LEFT_RIGHT) ? 90f : -90f;

        Animation out = new FlipAnimation(0f, turn);
        out.setDuration(half);
        out.setInterpolator(new AccelerateInterpolator());

        // The incoming child waits edge-on (fill before) until the outgoing one is edge-on.
        Animation in = new FlipAnimation(-turn, 0f);
        in.setDuration(half);
        in.setStartOffset(half);
        in.setInterpolator(new DecelerateInterpolator());

        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);

        if (direction == FlipDirection.LEFT_RIGHT) {
            viewAnimator.showNext();
        } else {
            viewAnimator.showPrevious();
        }
    }

    /**
     * Turns a view about its vertical centre line, with perspective.
     */
    private static class FlipAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private float centerX;
        private float centerY;
        private Camera camera;

        FlipAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            centerX = width / 2f;
            centerY = height / 2f;
            camera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();

            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();

            // Rotate about the view's centre rather than its top-left corner.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
