/*
 * Alpha animation preset that fades a view fully in or out over 300 ms, with an optional callback
 * run when the animation ends.
 */
package com.norraria.lib.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class FadeAnimation
    extends AlphaAnimation
{

    public interface OnCompletionListener {
        public void animationComplete();
    }

    private static final long DEFAULT_FADE_DURATION = 300;

    private OnCompletionListener mCompletionListener;

    public OnCompletionListener getCompletionListener() {
        return mCompletionListener;
    }

    public void setCompletionListener(OnCompletionListener completionListener) {
        this.mCompletionListener = completionListener;
    }

    public static FadeAnimation createFadeAnimation(boolean fadeIn,
                                                    OnCompletionListener completeListener) {
        // With fadeIn true, alpha runs from 0 to 1; with false, it runs from 1 to 0.
        final FadeAnimation anim = new FadeAnimation(fadeIn ? 0.0f : 1.0f,
            fadeIn ? 1.0f : 0.0f);

        anim.setCompletionListener(completeListener);

        // Animation keeps a single AnimationListener, so a caller setting its own on the result
        // replaces this one and loses the completion callback.
        anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                // The listener is read when the animation ends, so one set later through
                // setCompletionListener is the one called; null calls nothing.
                if(anim.getCompletionListener() != null) {
                    anim.getCompletionListener().animationComplete();
                }
            }

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {}
        });

        anim.setDuration(FadeAnimation.DEFAULT_FADE_DURATION);
        return anim;
    }

    public FadeAnimation(float fromAlpha,
                         float toAlpha)
    {
        super(fromAlpha, toAlpha);
    }
}
