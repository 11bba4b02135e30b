/*
 * Base bottom sheet dialog fragment exposing an AutoDispose scope bound to its own lifecycle, for
 * subclasses to dispose their subscriptions.
 */
package se.synenia.media.reader.fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

public abstract class RxBottomSheetDialogFragment extends BottomSheetDialogFragment {
    public AndroidLifecycleScopeProvider scope = AndroidLifecycleScopeProvider.from(this);
}
