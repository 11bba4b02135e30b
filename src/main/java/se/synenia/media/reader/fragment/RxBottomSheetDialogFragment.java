package se.synenia.media.reader.fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import unnamed.ho;

public abstract class RxBottomSheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * Each instance gets a scope built from itself.
     */
    public ho scope = ho.c(this);
}
