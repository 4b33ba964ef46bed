package com.melnovo.aplug.view.animation;

import android.animation.Animator;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melnovo.aplug.view.FloatingActionMenu;

/**
 * Base of the menu animations: the menu calls expand/collapse with the button centre, and each
 * item is put at its final place when its animation is over.
 */
public abstract class MenuAnimationHandler {

    public enum ActionType {OPENING, CLOSING}

    protected FloatingActionMenu menu;

    public void setMenu(FloatingActionMenu menu) {
        this.menu = menu;
    }

    public void expand(Point touchPoint) {
        if (menu == null) {
            throw new NullPointerException("MenuAnimationHandler needs a FloatingActionMenu");
        }
    }

    public void collapse(Point touchPoint) {
        if (menu == null) {
            throw new NullPointerException("MenuAnimationHandler needs a FloatingActionMenu");
        }
    }

    /**
     * Clears the animated properties and moves the item by margins: to its arc place after
     * opening, or back to the button centre and out of the container after closing.
     */
    protected void restoreItemAfterAnimation(FloatingActionMenu.SubActionItem item, ActionType actionType) {
        ViewGroup.LayoutParams params = item.view.getLayoutParams();
        item.view.setTranslationX(0);
        item.view.setTranslationY(0);
        item.view.setRotation(0);
        item.view.setScaleX(1);
        item.view.setScaleY(1);
        item.view.setAlpha(1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) params;
        if (actionType == ActionType.OPENING) {
            lp.setMargins(item.x, item.y, 0, 0);
            item.view.setLayoutParams(lp);
        } else {
            Point center = menu.getActionViewCenter();
            lp.setMargins(center.x - item.width / 2, center.y - item.height / 2, 0, 0);
            item.view.setLayoutParams(lp);
            menu.removeViewFromCurrentContainer(item.view);
            if (menu.isSystemOverlay() && menu.getOverlayView().getChildCount() == 0) {
                menu.detachOverlayContainer();
            }
        }
    }

    public abstract boolean isExpanded();

    protected abstract void setExpanded(boolean expanded);

    /**
     * Put on the last item's animation: the handler is busy until it ends or is cancelled.
     */
    protected class AnimationEndListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
            setExpanded(true);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setExpanded(false);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            setExpanded(false);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
