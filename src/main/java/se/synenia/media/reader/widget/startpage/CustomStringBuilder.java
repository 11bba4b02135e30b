/*
 * Fills a template in which each [key] marks a value supplied asynchronously by a registered
 * Fetcher. explode splits the template into alternating literal and key parts, and make wraps them
 * in a fresh Context. Context.next then walks the parts, appending each literal and asking the
 * key's fetcher. It continues only from that fetcher's callback and finally hands the finished
 * text to the OnDoneListener.
 */
package se.synenia.media.reader.widget.startpage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomStringBuilder {
    private final Map<String, Fetcher> fetchers = new HashMap<>();

    /**
     * Even indices hold literal text and odd indices hold keys, which next() relies on. For
     * example "Hi [a] x" gives {"Hi ", "a", " x"} and "[a]" gives {"", "a"}. An unclosed "[a"
     * still treats "a" as a key, and an empty string gives an empty array.
     */
    private String[] explode(String inputString) {
        ArrayList<String> parts = new ArrayList<>();
        int cursorOffset = 0, searchOffset;

        int beginPlaceholder, endPlaceholder;

        while (cursorOffset < inputString.length()) {
            searchOffset = inputString.indexOf('[', cursorOffset);

            if (searchOffset == -1) {
                parts.add(inputString.substring(cursorOffset));
                break;
            }

            parts.add(inputString.substring(cursorOffset, searchOffset));
            beginPlaceholder = searchOffset + 1;

            searchOffset = inputString.indexOf(']', beginPlaceholder);

            if (searchOffset != -1) {
                endPlaceholder = searchOffset;
                parts.add(inputString.substring(beginPlaceholder, endPlaceholder));
                cursorOffset = endPlaceholder + 1;
            } else {
                parts.add(inputString.substring(beginPlaceholder));
                break;
            }
        }

        return parts.toArray(new String[0]);
    }

    public CustomStringBuilder addFetcher(String key, Fetcher fetcher) {
        fetchers.put(key, fetcher);

        return this;
    }

    public void make(String input, Boolean newRow, OnDoneListener listener) {
        // Each call gets its own Context, so one builder can fill several templates. The Context
        // holds the builder's fetchers map itself, not a copy.
        Context c = new Context(this.explode(input), newRow, fetchers, listener);
        c.next();
    }

    public interface FetchCallback {
        void onFetched(String result);
    }

    public interface Fetcher {
        void fetch(FetchCallback callback);
    }

    public interface OnDoneListener {
        void onDone(String newString);
    }

    public static class Context {
        public final Map<String, Fetcher> fetchers;
        public int currentPart = 0;
        public String[] inputParts;
        public boolean newRow;
        public final StringBuilder output = new StringBuilder();
        public OnDoneListener onDoneListener;

        public Context(
                String[] inputParts,
                Boolean newRow,
                Map<String, Fetcher> fetchers,
                OnDoneListener listener
        ) {
            this.inputParts = inputParts;
            this.newRow = newRow;
            this.fetchers = fetchers;
            this.onDoneListener = listener;
        }

        /**
         * Consumes one literal and one key per step and recurses from the fetcher callback, so a
         * fetcher that answers synchronously finishes the whole template before make returns. With
         * newRow set, "[a] and [b]" where a gives "A" and b gives "B" yields "A\n andB", because a
         * newline follows a fetched value only while parts remain. An unknown key contributes
         * nothing, not even the newline.
         */
        private void next() {
            if (currentPart < this.inputParts.length) {
                output.append(this.inputParts[currentPart++]);
            }

            if (currentPart < this.inputParts.length) {
                Fetcher fetcher = fetchers.get(this.inputParts[currentPart++]);

                if (fetcher != null) {
                    fetcher.fetch(raw -> {
                        output.append(raw);
                        if (newRow && currentPart != inputParts.length) {
                            output.append("\n");
                        }
                        next();
                    });
                } else { // Fetcher does not exist, just continue..
                    next();
                }
                return;
            }

            // Only reached when no key was left to resolve, so onDone fires once. A fetcher that
            // never calls back leaves onDone unreached.
            if (currentPart >= inputParts.length) {
                onDoneListener.onDone(output.toString());
            }
        }
    }
}
