/*
 * Bridges Android and the J2ME-style game. onCreate publishes the Activity, installs a view and
 * starts the MIDlet. From then on every callback is forwarded to whatever Dispatcher.getCurrent
 * returns, but only if it is a BaseCanvas. Android key codes are first turned into J2ME ones,
 * pause and resume become hideNotify and showNotify, and touches are scaled into the 240x320
 * frame. The view redraws the frame on its own timer, whether or not anything called repaint.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The launcher Activity: it starts Midlet, shows the 240x320 frame that the current Screen
 * paints, and hands keys (as J2ME key codes), touches, pause and resume to that Screen.
 */
public final class GameActivity extends Activity {
    private View view;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Set before the MIDlet starts, so code run from startApp can already reach the Activity.
        ActivityHolder.activity = this;
        view = new FrameView(this);
        view.setFocusable(true);
        setContentView(view);
        try {
            // startApp runs on the UI thread, inside onCreate.
            new Midlet().startApp();
        } catch (java.io.IOException e) {
            // A checked IOException from startup becomes unchecked, which makes onCreate fail.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume notify only a canvas; other screens receive nothing.
        if (Dispatcher.getCurrent() instanceof BaseCanvas) {
            ((BaseCanvas) Dispatcher.getCurrent()).hideNotify();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Dispatcher.getCurrent() instanceof BaseCanvas) {
            ((BaseCanvas) Dispatcher.getCurrent()).showNotify();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = toJ2me(keyCode);
        // Keys with no J2ME code, or any key while no canvas is shown, fall back to Android's
        // handling. BACK maps to -7, so while a canvas is shown it never reaches Android's default
        // back action.
        if (key == 0 || !(Dispatcher.getCurrent() instanceof BaseCanvas)) {
            return super.onKeyDown(keyCode, event);
        }
        ((BaseCanvas) Dispatcher.getCurrent()).keyPressed(key);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int key = toJ2me(keyCode);
        if (key == 0 || !(Dispatcher.getCurrent() instanceof BaseCanvas)) {
            return super.onKeyUp(keyCode, event);
        }
        ((BaseCanvas) Dispatcher.getCurrent()).keyReleased(key);
        return true;
    }

    /** J2ME key codes: '0'-'9', '*', '#', arrows -1 to -4, fire -5, soft keys -6 and -7. */
    static int toJ2me(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // KEYCODE_5 gives '0' + 5, the character code of '5'.
            return '0' + keyCode - KeyEvent.KEYCODE_0;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_STAR:
                return '*';
            case KeyEvent.KEYCODE_POUND:
                return '#';
            case KeyEvent.KEYCODE_DPAD_UP:
                return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return -2;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return -3;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return -4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return -5;
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_MENU:
                return -6;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
            case KeyEvent.KEYCODE_BACK:
                return -7;
        }
        return 0;
    }

    /** Draws Dispatcher.frame scaled to the view and hands touches on in frame coordinates. */
    private static final class FrameView extends View {
        private final Rect target = new Rect();

        FrameView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The frame is stretched over the whole view, without keeping its aspect ratio.
            target.set(0, 0, getWidth(), getHeight());
            synchronized (Dispatcher.frame) {
                canvas.drawBitmap(Dispatcher.frame.bitmap, null, target, null);
            }
            // Schedules the next draw about 33 ms later, so the view redraws about 30 times a
            // second whether or not the game repainted.
            postInvalidateDelayed(33);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A zero view size would divide by zero in the scaling below.
            if (!(Dispatcher.getCurrent() instanceof BaseCanvas) || getWidth() == 0 || getHeight() == 0) {
                return false;
            }
            BaseCanvas screen = (BaseCanvas) Dispatcher.getCurrent();
            // Converts view coordinates to frame coordinates: on a 480x640 view, a touch at 240,
            // 320 becomes 120, 160.
            int x = (int) (event.getX() * 240 / getWidth());
            int y = (int) (event.getY() * 320 / getHeight());
            // Only down and up events are passed on; moves and cancels are dropped.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                screen.pointerPressed(x, y);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                screen.pointerReleased(x, y);
            }
            return true;
        }
    }
}
