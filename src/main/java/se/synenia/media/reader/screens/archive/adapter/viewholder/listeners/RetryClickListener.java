/*
 * Callback with no arguments that RetryViewHolder invokes when its retry button is pressed.
 */
package se.synenia.media.reader.screens.archive.adapter.viewholder.listeners;

public interface RetryClickListener {

    void onClick();

}
