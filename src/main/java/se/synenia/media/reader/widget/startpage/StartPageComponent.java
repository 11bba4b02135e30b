package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * One part of the start page. StartPageView creates the component's view once, and later asks it
 * to save its state, to refresh, to release its view and to end.
 */
public abstract class StartPageComponent {

    /**
     * Builds the component's view. The caller adds the returned view to the parent. Saved state is
     * read under keys starting with keyPrefix, the same prefix onSaveInstanceState gets.
     */
    public abstract View create(Context context, ViewGroup parent, StartPageView startPageView, Bundle savedInstanceState, String keyPrefix);

    public abstract void invalidate();

    /**
     * Ends the component for good: it lets go of the event bus and of what it holds.
     */
    public abstract void onDestroyEntry();

    /**
     * Lets go of the view but not of the event bus; onDestroyEntry ends the component.
     */
    public abstract void onDestroyView();

    /**
     * Keys must start with keyPrefix, so that create finds them again and components sharing one
     * Bundle do not clash.
     */
    public abstract void onSaveInstanceState(Bundle outState, String keyPrefix);
}
