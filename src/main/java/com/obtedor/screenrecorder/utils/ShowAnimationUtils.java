/*
 * Runs paired 100 ms animations that make toView seem to come out of, or go back into, the
 * position of fromView by combining a fade with a translation. animate and unanimate mirror each
 * other: the first moves toView from fromView's offset to its own place while fading in, and the
 * second reverses that and reports the end through the listener it is given.
 */
package com.obtedor.screenrecorder.utils;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class ShowAnimationUtils {
    private static final int ANIM_DURATION = 100;

    public static void animate(View fromView, View toView) {
        AnimationSet animation = new AnimationSet(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(ANIM_DURATION);
        alphaAnimation.setFillAfter(true);

        // getX and getY are relative to each view's parent, so this offset only makes sense when
        // both views share a parent. For example, fromView at x 40 and toView at x 200 give x =
        // -160, so toView starts 160 px to the left of its own position.
        float x = fromView.getX() - toView.getX();
        float y = fromView.getY() - toView.getY();
        TranslateAnimation animate = new TranslateAnimation(x, 0, y, 0);
        animate.setInterpolator(new DecelerateInterpolator());
        animate.setDuration(ANIM_DURATION);
        animate.setFillAfter(true);

        animation.addAnimation(animate);
        animation.addAnimation(alphaAnimation);

        toView.startAnimation(animation);
    }

    public static void unanimate(View fromView, View toView, Animation.AnimationListener animatorListener) {
        AnimationSet animation = new AnimationSet(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(ANIM_DURATION);
        // Fill-after keeps the end state, so once the animation finishes the view is still drawn
        // at alpha 0 until the animation is cleared or replaced.
        alphaAnimation.setFillAfter(true);

        float x = fromView.getX() - toView.getX();
        float y = fromView.getY() - toView.getY();
        // The arguments are (fromX, toX, fromY, toY), so this moves from the view's own place out
        // to fromView's offset.
        TranslateAnimation animate = new TranslateAnimation(0, x, 0, y);
        animate.setInterpolator(new AccelerateInterpolator());
        animate.setDuration(ANIM_DURATION);
        animate.setFillAfter(true);

        animation.addAnimation(animate);
        animation.addAnimation(alphaAnimation);
        animation.setAnimationListener(animatorListener);

        toView.startAnimation(animation);
    }
}
