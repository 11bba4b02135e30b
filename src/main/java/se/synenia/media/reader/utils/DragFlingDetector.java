/*
 * Turns a view's touch stream into drag offsets measured from the finger-down point, in raw screen
 * coordinates so that moving the view does not shift them. Down and each move go straight to the
 * Listener. The release is reported through the velocity tracker's callback, which adds velocities
 * to the final offset. Every event reaches the tracker after the switch has updated lastX and
 * lastY.
 */
package se.synenia.media.reader.utils;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class DragFlingDetector implements View.OnTouchListener {

    public interface Listener {
        void onMove(float dragX, float dragY);
        void onActionDown();
        void onActionUp(float dragX, float dragY, float velocityX, float velocityY);
    }

    private final Listener listener;
    private float touchDownX = 0, touchDownY = 0;
    private float lastX = 0, lastY = 0;

    public DragFlingDetector(Listener lsnr) {
        listener = lsnr;
    }

    /**
     * The callback reads lastX and lastY, which onTouch sets before it passes the event on.
     */
    private VelocityTracker velocityTracker = new VelocityTracker(0.1, new VelocityTracker.Callback() {
        @Override
        public void onActionUp(double velocityX, double velocityY, boolean absorbed) {
            if (listener != null) {
                listener.onActionUp(lastX - touchDownX, lastY - touchDownY, (float) velocityX, (float) velocityY);
            }
        }
    });

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                lastX = event.getRawX();
                lastY = event.getRawY();

                if (listener != null) {
                    listener.onMove(lastX - touchDownX, lastY - touchDownY);
                }
                break;
            }

            // Cancel only records the position; no listener method is called here.
            case MotionEvent.ACTION_CANCEL: {
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            }


            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                if (listener != null) {
                    listener.onActionDown();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            }
        }

        velocityTracker.onTouchEvent(event);

        // Claims every event so the view keeps receiving the rest of the gesture.
        return true;
    }

}
