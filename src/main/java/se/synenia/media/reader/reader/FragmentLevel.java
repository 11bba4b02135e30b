/*
 * Second tree level: wraps one DocumentFragment and splits it into text-view children, in the
 * order the fragment reports them through forEachTextView with the application context. Its
 * content is the fragment itself, and its length is the sum of those children's lengths.
 */
package se.synenia.media.reader.reader;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.model.articlereader.DocumentFragment;

public class FragmentLevel extends DocumentLevel<Document, TextViewLevel, DocumentFragment> {

    private final DocumentFragment fragment;

    public FragmentLevel(DocumentFragment fragment) {
        super(TextViewLevel.class, generateTextViewLevels(fragment));
        this.fragment = fragment;
    }

    private static TextViewLevel[] generateTextViewLevels(DocumentFragment fragment) {
        List<TextViewLevel> levels = new ArrayList<>();
        // Each callback yields one child, built from the text view and its sentences.
        fragment.forEachTextView(SyneniaReaderApplication.getContext(), (verticalPosition, sentences, textView) -> {
            levels.add(new TextViewLevel(textView, sentences));
        });

        TextViewLevel[] textViewLevels = new TextViewLevel[levels.size()];
        textViewLevels = levels.toArray(textViewLevels);
        return textViewLevels;
    }

    @Override
    public DocumentFragment content() {
        return fragment;
    }
}
