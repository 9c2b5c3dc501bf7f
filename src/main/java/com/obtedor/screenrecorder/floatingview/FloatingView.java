package com.obtedor.screenrecorder.floatingview;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obtedor.screenrecorder.utils.AppUtils;
import com.obtedor.screenrecorder.utils.base.BaseParams;

/**
 * The bubble: a FrameLayout in its own overlay window, placed by x and y from the top-left corner.
 * Dragging moves the window, a tap without movement reaches the child, and the release after a
 * drag snaps it to the nearer side edge. FloatingViewManager adds it and is told of every drag and
 * release.
 */
public class FloatingView extends FrameLayout {
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final int touchSlop;
    /**
     * Bounds for the window's x and y, see refreshLimitRect.
     */
    private final Rect limitRect = new Rect();
    private int overMargin;
    private OnDrawListener onDrawListener;
    private OnMyTouchListener onMyTouchListener;
    private ValueAnimator edgeAnimator;
    private float downRawX, downRawY;
    private int downX, downY;
    private boolean isMoving;
    /**
     * Posted, so a listener that removes and re-adds this view does not do it inside the attach
     * pass.
     */
    private final Runnable notifyAttach = new Runnable() {
        @Override
        public void run() {
            if (onDrawListener != null) {
                onDrawListener.onAttach();
            }
        }
    };
    /**
     * Set by FloatingViewManager.addViewToWindow.
     */
    FloatingViewManager manager;

    public interface OnDrawListener {
        void onAttach();

        void onDeAttach();
    }

    public interface OnMyTouchListener {
        void onTouchDown();

        void onTouchUp();

        void onMove();
    }

    public FloatingView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params = new BaseParams().create();
        // Lets the bubble sit past the screen edge by overMargin.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The live params of this view's window: changes take effect on updateViewLayout.
     */
    public WindowManager.LayoutParams getWindowLayoutParams() {
        return params;
    }

    /**
     * A listener set while the view is already attached hears onAttach straight away.
     */
    public void setOnDrawListener(OnDrawListener onDrawListener) {
        this.onDrawListener = onDrawListener;
        if (onDrawListener != null && isAttachedToWindow()) {
            post(notifyAttach);
        }
    }

    public void setOnMyTouchListener(OnMyTouchListener onMyTouchListener) {
        this.onMyTouchListener = onMyTouchListener;
    }

    /**
     * How far past the left or right screen edge the bubble goes when it snaps there; applied by
     * refreshLimitRect.
     */
    public void setOverMargin(int overMargin) {
        this.overMargin = overMargin;
    }

    /**
     * x runs from -overMargin to the screen width minus the bubble plus overMargin, y from 0 to the
     * screen height minus the status bar and the bubble, as ChatHeadService measures them.
     */
    public void refreshLimitRect() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        limitRect.set(-overMargin, 0, size.x - getWidth() + overMargin,
                size.y - AppUtils.getStatusBarHeight(getContext()) - getHeight());
    }

    /**
     * Moves the window from (startX, startY) to the nearer side limit, with y kept inside the
     * limits, in 250 ms or at once.
     */
    public void moveToEdge(int startX, int startY, boolean withAnimation) {
        // The middle of the limits is the middle of the screen for the bubble's left edge.
        int goalX = startX <= (limitRect.left + limitRect.right) / 2 ? limitRect.left : limitRect.right;
        int goalY = Math.max(limitRect.top, Math.min(startY, limitRect.bottom));
        if (edgeAnimator != null) {
            edgeAnimator.cancel();
        }
        if (!withAnimation) {
            params.x = goalX;
            params.y = goalY;
            updateWindow();
            return;
        }
        edgeAnimator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofInt("x", startX, goalX),
                PropertyValuesHolder.ofInt("y", startY, goalY)).setDuration(250);
        edgeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.x = (int) animation.getAnimatedValue("x");
                params.y = (int) animation.getAnimatedValue("y");
                updateWindow();
            }
        });
        edgeAnimator.start();
    }

    /**
     * The owner may have taken the window down; then only the params change.
     */
    private void updateWindow() {
        if (isAttachedToWindow()) {
            windowManager.updateViewLayout(this, params);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(notifyAttach);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (onDrawListener != null) {
            onDrawListener.onDeAttach();
        }
    }

    /**
     * A move past the touch slop turns the gesture into a drag: the child gets a cancel, so it does
     * not click, and the window follows the finger.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (edgeAnimator != null) {
                    edgeAnimator.cancel();
                }
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                isMoving = false;
                if (onMyTouchListener != null) {
                    onMyTouchListener.onTouchDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!isMoving && Math.hypot(dx, dy) > touchSlop) {
                    isMoving = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (isMoving) {
                    params.x = downX + (int) dx;
                    params.y = downY + (int) dy;
                    updateWindow();
                    if (manager != null) {
                        manager.onDrag(this);
                    }
                    if (onMyTouchListener != null) {
                        onMyTouchListener.onMove();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasMoving = isMoving;
                isMoving = false;
                if (onMyTouchListener != null) {
                    onMyTouchListener.onTouchUp();
                }
                boolean isFinishing = manager != null && manager.onRelease(this, wasMoving);
                if (wasMoving) {
                    if (!isFinishing) {
                        refreshLimitRect();
                        moveToEdge(params.x, params.y, true);
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
