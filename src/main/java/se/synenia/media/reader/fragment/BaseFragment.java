package se.synenia.media.reader.fragment;

import androidx.fragment.app.Fragment;

import se.synenia.media.reader.thread.EventBus;

import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

/**
 * Base class for fragments.
 * Provides a Scope for binding dependencies to, and listens to events on the default bus while
 * the fragment is started, the same way BaseFragmentActivity does.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * A scope that ends at the lifecycle event matching the one it was bound in.
     */
    public AndroidLifecycleScopeProvider scope = AndroidLifecycleScopeProvider.from(this);

    /**
     * True while the fragment is added to an activity.
     */
    public boolean isAttached() {
        // Both must hold before code relies on the activity.
        return isAdded() && getActivity() != null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded so that a repeated start does not register twice. Events arrive only between
        // onStart and onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
