/*
 * Drives text-to-speech reading of a Document one sentence at a time and keeps an on-screen
 * selection in step with the current position. startReading registers this object with TtsService
 * and calls setPos, which selects the position, speaks the whole sentence containing it and stores
 * the first character of the next sentence as nextPos. When TtsService reports the end of that
 * utterance, onTextEnd moves to nextPos and speaks again, until sentence navigation can no longer
 * advance and the end-of-text listener fires. goToCharacter handles taps, opening a link when one
 * covers the tapped character. setPos and onTextEnd post their callbacks to the main thread
 * through Dispatch.
 */
package se.synenia.media.reader.reader;

import android.content.Context;
import android.text.style.URLSpan;
import android.util.Log;

import java.util.Map;

import se.synenia.media.reader.model.articlereader.DocumentFragment;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.widget.ReaderTextView;
import se.synenia.tts.TtsService;
import se.synenia.tts.TtsTextEndListener;
import se.synenia.tts.TtsWordPosListener;

public class Reader implements
        TtsTextEndListener
        , TtsWordPosListener
{
    private final static String TAG = "Reader";

    /**
     * Text of the sentence last handed to TtsService; emptied when reading stops or restarts.
     */
    private String currentUtterance = "";
    /**
     * Id returned by TtsService.speak for the current sentence; end notifications carrying any
     * other id are ignored as stale.
     */
    private int currentUtteranceId = 0;
    private boolean isReading = false;
    /**
     * True only while setPos runs, so an onTextEnd reaching this object on the same thread through
     * the reentrant monitor cannot move the position mid-update.
     */
    private boolean inSetPos = false;
    private CharacterPointer pos;
    /**
     * First character of the sentence after the one being spoken; onTextEnd moves here when speech
     * finishes.
     */
    private CharacterPointer nextPos;
    private TextSelectCallback textSelectCallback;
    private EndOfTextListener endOfTextListener;

    public interface EndOfTextListener {
        void onEndOfText();
    }

    public interface TextSelectCallback {
        void select(CharacterPointer start);
        void clear();
    }

    public class URLSpanClickedEvent {}

    public Reader(Context context) {
        this.pos = (new Document(context)).beginningOfDocument();

        this.nextPos = this.pos;

        // No-op defaults let reset and clearSelection call the callbacks before real ones are
        // supplied.
        textSelectCallback = new TextSelectCallback() {
            public void select(CharacterPointer start) {}
            public void clear() {}
        };

        endOfTextListener = () -> {};
    }

    public synchronized void clearSelection() {
        textSelectCallback.clear();
    }

    /**
     * Maps a tap at a document position either to a link click or to a new reading position.
     */
    public synchronized void goToCharacter(int characterPositionInDocument, int positionInFragment) {
        Document document = Document.documentOf(pos);
        FragmentPointer fragmentPointer = document.fragmentAtIndex(characterPositionInDocument);

        // Check if there are any URLSpan objects in the fragment that we hit on positionInFragment.
        int lastPositionInFragment = fragmentPointer.length() - 1;
        // Clamps the offset to the fragment's last character: with a fragment of length 10 and
        // positionInFragment 15, the search uses 9.
        int searchPositionInFragment = positionInFragment < lastPositionInFragment ?
                positionInFragment : lastPositionInFragment;
        int searchPositionInDocument = Document.positionInDocument(fragmentPointer)
                + searchPositionInFragment;
        DocumentFragment fragment = fragmentPointer.fragment();
        if (fragment != null) {
            Map<URLSpan, int[]> urlSpans = fragment.getUrlSpans();
            for (URLSpan urlSpan : urlSpans.keySet()) {
                int[] urlSpanStartAndEnd = (urlSpans.get(urlSpan));
                // Span bounds count as inclusive at both ends, so a tap on the end offset still
                // lies inside the link.
                if (searchPositionInFragment < urlSpanStartAndEnd[0]
                        || searchPositionInFragment > urlSpanStartAndEnd[1]) {
                    continue;
                }

                // We have hit on a URLSpan object.
                ReaderTextView readerTextView = document.textViewAtPositionInDocument(
                        searchPositionInDocument).textView();
                // Reading stops before the link opens; the method returns after the first matching
                // span even when no text view is found, so the position does not change then.
                if (readerTextView != null) {
                    TtsService.stopPlayback();
                    this.stopReading();

                    urlSpan.onClick(readerTextView);

                    EventBus
                            .getDefault()
                            .post(new URLSpanClickedEvent());
                }
                return;
            }
        }
        // No link was hit: moves the reading position to the tapped character without forcing the
        // selection to clear.
        setPos(document.characterAtPositionInDocument(searchPositionInDocument), false);
    }

    public boolean isReading() {
        return isReading;
    }

    @Override
    public synchronized void onTextEnd(String utterance, int utteranceId, boolean isInterrupted) {
        if (currentUtteranceId != utteranceId) {
            return;
        }
        // Interrupted utterances, speech ending after stopReading and ends arriving during setPos
        // all leave the position untouched.
        if (isInterrupted || !isReading || inSetPos) {
            return;
        }
        // nextPos equals the first character of the current sentence only when sentence
        // navigation could not move forward, meaning the document has ended.
        if (!nextPos.equals(Document.firstCharacterOf(Document.sentenceOf(pos)))) {
            setPos(nextPos, false);
        } else {
            // Notifies the end-of-text listener on the main thread.
            Dispatch.async.main(() -> {
                endOfTextListener.onEndOfText();
            });
        }
    }

    @Override
    public void onWordPos(int charStart, int charEnd) {
        // Intentionally empty
    }

    /**
     * The old select callback is cleared before it is replaced so its highlight does not linger;
     * setPos with forceSelectionClear then clears the selection when not reading or selects pos
     * when reading.
     */
    public synchronized void reset(CharacterPointer pos,
                                   TextSelectCallback textSelectCallback,
                                   EndOfTextListener endOfTextListener) {
        currentUtterance = "";

        this.textSelectCallback.clear();
        this.textSelectCallback = textSelectCallback;
        this.endOfTextListener = endOfTextListener;

        Log.d(TAG, "reset()");
        setPos(pos, true);
    }

    /**
     * Applies the current position again, selecting it and, while reading, restarting speech of
     * its sentence from the sentence start.
     */
    public synchronized void resetPos() {
        Log.d(TAG, "resetPos()");
        setPos(pos, false);
    }

    public synchronized void setPos(final CharacterPointer pos, boolean forceSelectionClear) {
        inSetPos = true;
        try {
            this.pos = pos;
            // The selection clears only when not reading and clearing is forced; in every other
            // case the new position is selected.
            if (!isReading && forceSelectionClear) {
                Dispatch.async.main(() -> {
                    this.textSelectCallback.clear();
                });
            } else {
                Dispatch.async.main(() -> this.textSelectCallback.select(pos));
            }

            // When not reading, only the selection changes and nothing is spoken.
            if (!isReading) {
                return;
            }

            TtsService.stopPlayback();

            SentencePointer sentencePointer = Document.sentenceOf(pos);

            // The whole sentence is spoken from its start, even when pos lies in its middle.
            currentUtterance = sentencePointer.textInRange(0, sentencePointer.length());

            // Set the position for where to continue when the current position's text has been spoken.
            this.nextPos = Document.firstCharacterOf(sentencePointer.next());

            boolean appendUtterance = false;

            // Storing the new id makes onTextEnd discard end notifications of the stopped
            // utterance.
            currentUtteranceId = TtsService.speak(currentUtterance, appendUtterance);
        } finally {
            inSetPos = false;
        }
    }

    /**
     * isReading must be true before setPos, otherwise setPos would only update the selection.
     */
    public synchronized void startReading() {
        isReading = true;
        TtsService.addTextEndListener(this);
        TtsService.addWordPosListener(this);
        setPos(pos, false);
    }

    public synchronized void startReading(int characterPositionInDocument) {
        currentUtterance = "";

        // Clears the selection directly on the calling thread before positioning.
        textSelectCallback.clear();

        isReading = true;
        TtsService.addTextEndListener(this);
        TtsService.addWordPosListener(this);

        Log.d(TAG, "startReading(" + characterPositionInDocument + ")");

        setPos(Document.documentOf(pos).characterAtPositionInDocument(characterPositionInDocument),
                false);
    }

    /**
     * Unregistering the listeners stops onTextEnd from advancing; playback is not stopped here,
     * and goToCharacter stops it separately with TtsService.stopPlayback.
     */
    public synchronized void stopReading() {
        isReading = false;
        TtsService.removeTextEndListener(this);
        TtsService.removeWordPosListener(this);
        currentUtterance = "";
    }
}
