/*
 * Animates the sub-action items of a floating action menu between a touch point and their menu
 * positions, using one ObjectAnimator per item that combines translation, two full turns of
 * rotation, scale and alpha. Start delays are staggered so the item at index 0 waits longest and
 * finishes last; only its animator gets the shared AnimationEndListener. Each animator also
 * carries a MenuItemAnimatorListener that calls restoreItemAfterAnimation for its own item when
 * the animation ends or is cancelled. The menu, its item list and the overlay window come from the
 * inherited menu field.
 */
package com.melnovo.aplug.view.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.melnovo.aplug.view.FloatingActionMenu;

public class FabMenuAnimator extends MenuAnimationHandler {

    /**
     * Backing value for isExpanded; it changes only through setExpanded.
     */
    private boolean expanded;

    public FabMenuAnimator() {
        // A new animator reports the menu as collapsed until expand runs.
        setExpanded(false);
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    protected void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public void expand(Point touchPoint) {
        super.expand(touchPoint);
        setExpanded(true);
        Animator lastAnimation = null;
        for (int i = 0; i < menu.getSubActionItems().size(); i++) {
            // Scale and alpha start at zero so each item grows and fades in from nothing at the
            // touch point.
            menu.getSubActionItems().get(i).view.setScaleX(0);
            menu.getSubActionItems().get(i).view.setScaleY(0);
            menu.getSubActionItems().get(i).view.setAlpha(0);

            // Target offset is the item's x minus the touch x plus half its width; for x=100,
            // touch x=40 and width=50 that gives 100-40+25=85.
            PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, menu.getSubActionItems().get(i).x - touchPoint.x + menu.getSubActionItems().get(i).width / 2);
            PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, menu.getSubActionItems().get(i).y - touchPoint.y + menu.getSubActionItems().get(i).height / 2);

            // 720 degrees is two full turns during the move.
            PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION, 720);

            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(menu.getSubActionItems().get(i).view, translationX, translationY, rotation, scaleX, scaleY, alpha);
            anim.setDuration(300);
            // Overshoot tension 0.9 makes each item pass its target slightly and settle back.
            anim.setInterpolator(new OvershootInterpolator(.9f));
            anim.addListener(new MenuItemAnimatorListener(menu.getSubActionItems().get(i), ActionType.OPENING));
            // Index 0 has the largest start delay, so its animator ends last and is the one that
            // signals the end of the whole expansion.
            if (i == 0) lastAnimation = anim;
            // Delay is (size - i) * 20 ms; with three items that is 60, 40 and 20 ms, so the last
            // item starts first.
            anim.setStartDelay((menu.getSubActionItems().size() - i) * 20);
            anim.start();

        }
        // Stays null only when the menu has no sub-action items, and then no end listener is
        // attached.
        if (lastAnimation != null)
            lastAnimation.addListener(new AnimationEndListener());
    }

    @Override
    public void collapse(Point touchPoint) {
        super.expand(touchPoint);
        setExpanded(true);
        Animator lastAnimation = null;
        for (int i = 0; i < menu.getSubActionItems().size(); i++) {
            // The offset is the negated expand offset, so for the same touch point and item the
            // value is -85 where expand used 85.
            PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -(menu.getSubActionItems().get(i).x - touchPoint.x + menu.getSubActionItems().get(i).width / 2));
            PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -(menu.getSubActionItems().get(i).y - touchPoint.y + menu.getSubActionItems().get(i).height / 2));

            PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION, -720);

            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(menu.getSubActionItems().get(i).view, translationX, translationY, rotation, scaleX, scaleY, alpha);
            anim.setDuration(300);
            // Plain accelerate-decelerate with no overshoot, so items shrink away without passing
            // their target.
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addListener(new MenuItemAnimatorListener(menu.getSubActionItems().get(i), ActionType.CLOSING));
            if (i == 0) lastAnimation = anim;
            anim.setStartDelay((menu.getSubActionItems().size() - i) * 20);
            anim.start();

        }
        if (lastAnimation != null)
            lastAnimation.addListener(new AnimationEndListener());
    }

    /**
     * Remembers which item it drives and whether it is opening or closing, and passes both to
     * restoreItemAfterAnimation on end and on cancel alike.
     */
    protected class MenuItemAnimatorListener implements Animator.AnimatorListener {
        private FloatingActionMenu.SubActionItem menuItem;
        private ActionType actionType;

        public MenuItemAnimatorListener(FloatingActionMenu.SubActionItem menuItem, ActionType actionType) {
            this.menuItem = menuItem;
            this.actionType = actionType;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            restoreItemAfterAnimation(menuItem, actionType);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            restoreItemAfterAnimation(menuItem, actionType);
            //取消时清除遮罩的暗度
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) menu.getOverlayView().getLayoutParams();
            params.dimAmount = 0;
            // Editing the params object alone does not change the attached overlay;
            // updateViewLayout applies the new dim amount. The cast requires the overlay's layout
            // params to be WindowManager.LayoutParams.
            menu.getWindowManager().updateViewLayout(menu.getOverlayView(), params);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

}
