/*
 * When a fade-in ends, counts one iteration on the shared GlowEffect and starts its fade-out while
 * iterations stays below repeatCount. Together with FadeOutListener this alternates the glow until
 * the limit is reached or stop() sets iterations to it.
 */
package com.ixrerex.netswipe.sdk.widget;

import android.view.animation.Animation;

class FadeInListener implements Animation.AnimationListener {

    final GlowEffect effect;

    FadeInListener(GlowEffect effect) {
        this.effect = effect;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        effect.iterations++;
        if (effect.iterations < GlowEffect.repeatCount)
            effect.glowView.startAnimation(effect.fadeOut);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

}
