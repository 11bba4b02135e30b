package se.synenia.media.reader.touch_dispatcher;

import android.view.View;

import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.TaskHandler;

/**
 * Waits 350 ms after the first up; a second up inside that window fires onDoubleClick and no
 * single click.
 */
public abstract class DoubleClickListener implements TouchEventDispatcher.OnClickListener {
    private int numberOfClicks = 0;
    private TaskHandler clickTask = null;

    private static final int DOUBLE_CLICK_TIME_DELTA = 350;

    @Override
    public void onPointerUp(final View view, final float x, final float y) {
        numberOfClicks++;
        if (numberOfClicks == 1) {
            // Runs on the main thread and fires a single click only if no second up came in the
            // meantime.
            clickTask = Dispatch.after(DOUBLE_CLICK_TIME_DELTA).main(new Runnable() {
                public void run() {
                    if (numberOfClicks == 1) {
                        onSingleClick(view, x, y);
                    }
                    numberOfClicks = 0;
                }
            });
        } else if (numberOfClicks >= 2) {
            cancelClickTask();
            onDoubleClick(view, x, y);
            numberOfClicks = 0;
        }
    }

    @Override
    public void onScreenPointerDown() {
        // A count left by a touch that gave no up is dropped; then any pending single click is
        // cancelled.
        if (clickTask == null) numberOfClicks = 0;
        cancelClickTask();
    }

    private void cancelClickTask() {
        // Cancel and reset the pending single click task
        if (clickTask != null) {
            if (!clickTask.isCancelled()) {
                clickTask.cancel();
            }
            clickTask = null;
        }
    }

    /**
     * Register a single click.
     *
     * @param view The view clicked
     * @param x    The x position of the click
     * @param y    The y position of the click
     */
    public abstract void onSingleClick(View view, float x, float y);

    /**
     * Register a double click.
     *
     * @param view The view clicked
     * @param x    The x position of the click
     * @param y    The y position of the click
     */
    public abstract void onDoubleClick(View view, float x, float y);

}
