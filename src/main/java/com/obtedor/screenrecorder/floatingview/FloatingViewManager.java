package com.obtedor.screenrecorder.floatingview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obtedor.screenrecorder.utils.base.BaseParams;

import java.util.ArrayList;

/**
 * Adds FloatingViews to the window manager and keeps the trash: while a bubble is dragged, an icon
 * in its own overlay window at the bottom centre of the screen, which shows the action image while
 * the bubble overlaps it. Dropping the bubble there finishes it.
 */
public class FloatingViewManager {
    private static final int TRASH_SIZE_DP = 64;

    private final FloatingViewListener listener;
    private final WindowManager windowManager;
    private final ImageView trashView;
    private final WindowManager.LayoutParams trashParams;
    private final ArrayList<FloatingView> floatingViews = new ArrayList<>();
    private Options options = new Options();
    private int fixedTrashIconId;
    private int actionTrashIconId;
    private boolean isTrashShown;

    /**
     * Sizes in pixels: overMargin for FloatingView.setOverMargin, the bubble's size for the trash
     * hit test.
     */
    public static class Options {
        public int overMargin;
        public int floatingViewWidth;
        public int floatingViewHeight;
    }

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        this.listener = listener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        trashView = new ImageView(context);
        trashParams = new BaseParams().create();
        // The trash only marks the spot; touches pass through it.
        trashParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        trashParams.width = (int) (TRASH_SIZE_DP * context.getResources().getDisplayMetrics().density);
        trashParams.height = trashParams.width;
    }

    public void setFixedTrashIconImage(int resId) {
        fixedTrashIconId = resId;
    }

    public void setActionTrashIconImage(int resId) {
        actionTrashIconId = resId;
    }

    /**
     * Adds the view itself, with its own window params.
     */
    public void addViewToWindow(FloatingView floatingView, Options options) {
        this.options = options;
        floatingView.manager = this;
        floatingView.setOverMargin(options.overMargin);
        windowManager.addView(floatingView, floatingView.getWindowLayoutParams());
        floatingViews.add(floatingView);
    }

    /**
     * Views their owner already took down are skipped.
     */
    public void removeAllViewToWindow() {
        hideTrash();
        for (FloatingView floatingView : floatingViews) {
            try {
                windowManager.removeView(floatingView);
            } catch (IllegalArgumentException e) {
                // not attached any more
            }
        }
        floatingViews.clear();
    }

    /**
     * Called by FloatingView on each drag step.
     */
    void onDrag(FloatingView floatingView) {
        if (!isTrashShown) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            trashParams.x = (size.x - trashParams.width) / 2;
            trashParams.y = size.y - trashParams.height * 2;
            windowManager.addView(trashView, trashParams);
            isTrashShown = true;
        }
        trashView.setImageResource(isOverTrash(floatingView) ? actionTrashIconId : fixedTrashIconId);
    }

    /**
     * Called by FloatingView on every release; true when a drag ended on the trash.
     */
    boolean onRelease(FloatingView floatingView, boolean wasDragged) {
        boolean isFinishing = wasDragged && isTrashShown && isOverTrash(floatingView);
        hideTrash();
        WindowManager.LayoutParams params = floatingView.getWindowLayoutParams();
        listener.onTouchFinished(isFinishing, params.x, params.y);
        if (isFinishing) {
            listener.onFinishFloatingView();
        }
        return isFinishing;
    }

    private boolean isOverTrash(FloatingView floatingView) {
        WindowManager.LayoutParams params = floatingView.getWindowLayoutParams();
        return Rect.intersects(new Rect(params.x, params.y, params.x + options.floatingViewWidth,
                        params.y + options.floatingViewHeight),
                new Rect(trashParams.x, trashParams.y, trashParams.x + trashParams.width,
                        trashParams.y + trashParams.height));
    }

    private void hideTrash() {
        if (isTrashShown) {
            windowManager.removeView(trashView);
            isTrashShown = false;
        }
    }

    /**
     * The safe insets of the display cutout around the activity's window (left, top, right,
     * bottom), all 0 without a cutout or before Android 9.
     */
    public static Rect findCutoutSafeArea(Activity activity) {
        Rect safeArea = new Rect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
            if (cutout != null) {
                safeArea.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            }
        }
        return safeArea;
    }
}
