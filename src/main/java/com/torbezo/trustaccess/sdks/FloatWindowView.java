/*
 * Removes a floating prompt from its WindowManager when message 20 reaches the main-thread handler
 * or when a touch ends on it. The caller sets layout and windowManager before either path can run.
 * remove() checks both fields and the view's parent, so a second removal does nothing.
 */
package com.torbezo.trustaccess.sdks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * 登录/登出提示的悬浮窗：AuthStateManager 填好 layout、rootView、windowManager 后显示，
 * 消息 20（显示 2 秒后）或点击时移除。
 */
public class FloatWindowView implements View.OnTouchListener {

    public Context context;
    public LinearLayout layout;
    public View rootView;
    public WindowManager windowManager;
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 20) {
                remove();
            }
        }
    };

    public FloatWindowView(Context context) {
        this.context = context;
    }

    private void remove() {
        if (windowManager != null && layout != null && layout.getParent() != null) {
            windowManager.removeView(layout);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Drops a pending timed removal so it does not fire after the touch has already
            // removed the view.
            handler.removeMessages(20);
            remove();
        }
        // Every touch is consumed, so nothing behind the window receives it.
        return true;
    }
}
