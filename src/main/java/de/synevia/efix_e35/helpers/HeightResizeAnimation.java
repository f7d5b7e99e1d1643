/*
 * Animation that grows or shrinks a view's height from its current pixel height to a target given
 * in dp, writing the layout height on each frame.
 */
package de.synevia.efix_e35.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightResizeAnimation extends Animation {
    final int targetHeight;
    View view;
    final int startHeight;

    public HeightResizeAnimation(View view, int targetHeightDp) {
        this.view = view;
        this.targetHeight = (int) SizeHelpers.convertDpToPixel(targetHeightDp, view.getContext());
        // Taken at construction, so a view not yet laid out starts from 0.
        this.startHeight = view.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in the interpolated time: from 100 px to 300 px, 0.5 gives 200 px.
        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
