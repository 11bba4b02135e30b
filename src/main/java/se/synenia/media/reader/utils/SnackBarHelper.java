/*
 * Builds snackbars on the current activity's content view and shows them one at a time through a
 * static list. Each snackbar uses the stored topbar colour and white action text. Every show
 * method attaches a snackbarCallback and passes the snackbar to addToQueue, which holds at most
 * three and shows the head of the list. On dismissal the callback removes that snackbar and shows
 * the new head, so held messages appear in the order they were added.
 */
package se.synenia.media.reader.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;

/**
 * A global snack bar API for use anywhere in the app.
 */
public class SnackBarHelper {
    /**
     * Shared by all show calls and the callback. Index 0 is the snackbar meant to be on screen.
     */
    private static List<Snackbar> snackbarQueue = new ArrayList<>();

    /**
     * Takes the root content view of SyneniaReaderApplication's current activity. The show methods
     * return without showing anything when this view is null.
     */
    private static View getView() {
        Activity activity = SyneniaReaderApplication.getCurrentActivity();
        return activity.findViewById(android.R.id.content);
    }

    public static void showSnackBar(String str) {
        View view = getView();
        if (view == null) {
            return;
        }

        // 2000 is a custom duration in milliseconds. The dismiss action closes the snackbar early,
        // which also lets the callback move on to the next one.
        Snackbar snackbar =
                Snackbar.make(view, str, 2000)
                        .addCallback(new snackbarCallback());
        snackbar.getView().setBackgroundColor(Preferences.getTopbarColor());
        snackbar.setActionTextColor(Color.WHITE);

        snackbar.setAction(R.string.snackbar_dismiss, v -> snackbar.dismiss());
        addToQueue(snackbar);
    }

    public static void showSnackBar(String str, int duration) {
        View view = getView();
        if (view == null) {
            return;
        }

        Snackbar snackbar;
        snackbar =
                Snackbar.make(view, str, duration)
                        .addCallback(new snackbarCallback());
        snackbar.getView().setBackgroundColor(Preferences.getTopbarColor());
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.setAction(R.string.snackbar_dismiss, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        addToQueue(snackbar);
    }

    public static void showSnackBarWithAction(String title, String action, View.OnClickListener clickListener) {
        View view = getView();
        if (view == null) {
            return;
        }

        Snackbar snackbar =
                Snackbar.make(view, title, 2000)
                        .addCallback(new snackbarCallback());
        snackbar.getView().setBackgroundColor(Preferences.getTopbarColor());
        snackbar.setActionTextColor(Color.WHITE);

        snackbar.setAction(action, clickListener);
        addToQueue(snackbar);
    }

    public static void showSnackBarWithAction(String title, String action, final Runnable runnable) {
        View view = getView();
        if (view == null) {
            return;
        }

        // Uses 5000 ms, longer than the other show methods, and the action runs the given
        // Runnable.
        Snackbar snackbar =
                Snackbar.make(view, title, 5000)
                        .addCallback(new snackbarCallback());
        snackbar.getView().setBackgroundColor(Preferences.getTopbarColor());
        snackbar.setActionTextColor(Color.WHITE);

        snackbar.setAction(action, view1 -> runnable.run());
        addToQueue(snackbar);
    }

    public static class snackbarCallback extends BaseTransientBottomBar.BaseCallback<Snackbar> {
        private snackbarCallback() {}

        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            // Removes the dismissed snackbar whatever the dismiss event was, then shows the next
            // one if any remain.
            snackbarQueue.remove(snackbar);
            if (!snackbarQueue.isEmpty()) {
                snackbarQueue.get(0).show();
            }
        }
    }

    private static void addToQueue(Snackbar snackbar) {
        // With three already held, the new snackbar is dropped and never shown. A fourth call
        // while three are waiting only shows the head again.
        if (snackbarQueue.size() < 3) {
            snackbarQueue.add(snackbar);
        }

        // first snack
        if (snackbarQueue.size() > 0) {
            snackbarQueue.get(0).show();
        }
    }
}
