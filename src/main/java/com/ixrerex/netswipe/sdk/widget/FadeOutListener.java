/*
 * When a fade-out ends, counts one iteration on the shared GlowEffect and starts the fade-in again
 * while iterations is below repeatCount. It mirrors FadeInListener, so the two animations chain
 * each other.
 */
package com.ixrerex.netswipe.sdk.widget;

import android.view.animation.Animation;

class FadeOutListener implements Animation.AnimationListener {

    final GlowEffect effect;

    FadeOutListener(GlowEffect effect) {
        this.effect = effect;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        effect.iterations++;
        if (effect.iterations < GlowEffect.repeatCount)
            effect.glowView.startAnimation(effect.fadeIn);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

}
