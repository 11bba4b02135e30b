/*
 * Creates a tab's fragment on demand; StartPageAdapter stores one per tab.
 */
package se.synenia.media.reader.screens.startpage.adapter;

import androidx.fragment.app.Fragment;

public interface FragmentFactory {

    Fragment create();

}
