/*
 * Base dialog fragment exposing an AutoDispose scope bound to its own lifecycle for subclasses'
 * subscriptions.
 */
package se.synenia.media.reader.fragment;

import androidx.fragment.app.DialogFragment;

import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

public abstract class RxDialogFragment extends DialogFragment {
    public AndroidLifecycleScopeProvider scope = AndroidLifecycleScopeProvider.from(this);
}
