package se.synenia.media.reader.fragment;

import unnamed.ho;
import unnamed.nb;

public abstract class RxDialogFragment extends nb {
    /**
     * Each instance gets a scope built from itself.
     */
    public ho scope = ho.c(this);
}
