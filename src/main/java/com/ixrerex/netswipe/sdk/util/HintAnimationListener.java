package com.ixrerex.netswipe.sdk.util;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Shows the hint view while its animation runs and hides it when the animation ends.
 */
class HintAnimationListener implements Animation.AnimationListener {

    final ImageView hint;

    HintAnimationListener(ImageView hint) {
        this.hint = hint;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        hint.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        hint.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
