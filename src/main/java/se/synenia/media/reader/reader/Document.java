/*
 * Root of a four-level reading model of fragments, text views, sentences and characters, each
 * addressed by a pointer whose parentPointer leads up the chain. Static helpers climb that chain
 * by casting parentPointer to the next pointer type, and positionInDocument adds up each level's
 * offset on the way. Instance methods go the other way, turning an absolute character position
 * into fragment, text view, sentence and character pointers by subtracting each level's start. As
 * the top level it has no siblings, so navigation returns itself.
 */
package se.synenia.media.reader.reader;

import android.content.Context;

import se.synenia.media.reader.model.articlereader.DocumentFragment;
import se.synenia.media.reader.model.articlereader.FragmentParagraph;
import se.synenia.media.reader.model.articlereader.ParagraphType;

public class Document extends DocumentLevel<Document, FragmentLevel, Void> implements LevelPointer<Document> {

    public final Context context;

    /**
     * Wraps the fallback text in one BODY paragraph, so the document has exactly one fragment.
     */
    public Document(Context context, String fallbackText) {
        super(FragmentLevel.class, generateFragmentLevel(context, fallbackText));
        this.context = context;
    }

    public Document(Context context, DocumentFragment[] fragments) {
        super(FragmentLevel.class, generateFragmentLevels(fragments));
        this.context = context;
    }

    /**
     * Document with no fragments and a length of 0.
     */
    public Document(Context context) {
        super(FragmentLevel.class, new FragmentLevel[0]);
        this.context = context;
    }

    public static Document documentOf(CharacterPointer pointer) {
        return documentOf(pointer.sentencePointer);
    }

    public static Document documentOf(FragmentPointer pointer) {
        return pointer.parentPointer.getLevel();
    }

    public static Document documentOf(SentencePointer pointer) {
        return documentOf((TextViewPointer) pointer.parentPointer);
    }

    public static Document documentOf(TextViewPointer pointer) {
        return documentOf((FragmentPointer) pointer.parentPointer);
    }

    public static CharacterPointer firstCharacterOf(SentencePointer pointer) {
        return new CharacterPointer(pointer, 0);
    }

    public static FragmentPointer fragmentOf(CharacterPointer sentencePointer) {
        return fragmentOf(sentencePointer.sentencePointer);
    }

    public static FragmentPointer fragmentOf(SentencePointer pointer) {
        return fragmentOf((TextViewPointer) pointer.parentPointer);
    }

    public static FragmentPointer fragmentOf(TextViewPointer pointer) {
        return (FragmentPointer) pointer.parentPointer;
    }

    private static FragmentLevel[] generateFragmentLevel(Context context, String fallbackText) {
        FragmentLevel[] sections = new FragmentLevel[1];
        FragmentParagraph paragraph = new FragmentParagraph(ParagraphType.BODY, fallbackText, 0);
        sections[0] = new FragmentLevel(paragraph);
        return sections;
    }

    private static FragmentLevel[] generateFragmentLevels(DocumentFragment[] fragments) {
        FragmentLevel[] sections = new FragmentLevel[fragments.length];
        for (int i = 0; i < fragments.length; i++) {
            sections[i] = new FragmentLevel(fragments[i]);
        }
        return sections;
    }

    public static int positionInDocument(CharacterPointer pointer) {
        // Absolute offset is fragment start, plus text view offset in the fragment, plus sentence
        // offset in the text view, plus character index. Starts of 100, 20 and 5 with index 3 give
        // 128.
        return positionInDocument(pointer.sentencePointer) + pointer.positionInSentence();
    }

    public static int positionInDocument(FragmentPointer pointer) {
        return pointer.positionInDocument();
    }

    public static int positionInDocument(SentencePointer pointer) {
        return positionInDocument((TextViewPointer) pointer.parentPointer) + pointer.positionInTextView();
    }

    public static int positionInDocument(TextViewPointer pointer) {
        return positionInDocument((FragmentPointer) pointer.parentPointer) + pointer.positionInFragment();
    }

    public static SentencePointer sentenceOf(CharacterPointer pointer) {
        return pointer.sentencePointer;
    }

    public static TextViewPointer textViewOf(CharacterPointer pointer) {
        return textViewOf(pointer.sentencePointer);
    }

    public static TextViewPointer textViewOf(SentencePointer pointer) {
        return (TextViewPointer) pointer.parentPointer;
    }

    public CharacterPointer beginningOfDocument() {
        FragmentPointer beginning = fragmentAtIndex(0);
        FragmentPointer previous = null;
        // Jump to the first readable fragment.
        while (beginning.fragment() != null && !beginning.fragment().isReadable() && !beginning.equals(previous)) {
            previous = beginning;
            beginning = beginning.next();
        }
        // The result is character 0 of sentence 0 in text view 0 of that fragment.
        return new CharacterPointer(new SentencePointer(new TextViewPointer(beginning, 0), 0), 0);
    }

    public CharacterPointer characterAtPositionInDocument(int positionInDocument) {
        SentencePointer sentence = sentenceAtPositionInDocument(positionInDocument);
        // Subtracting the sentence's absolute start makes the index relative: position 128 in a
        // sentence starting at 125 gives index 3.
        int positionInSentence = positionInDocument - Document.positionInDocument(sentence);
        return new CharacterPointer(sentence, positionInSentence);
    }

    @Override
    public Void content() {
        // The top level carries no content of its own, hence the Void type.
        return null;
    }

    public FragmentPointer fragmentAtIndex(int index) {
        return new FragmentPointer(this, index);
    }

    public FragmentPointer fragmentAtPositionInDocument(int positionInDocument) {
        // nodeIndexAtPosition clamps the index, so a position past the end lands on the last
        // fragment.
        int fragmentInd = nodeIndexAtPosition(positionInDocument);
        return new FragmentPointer(this, fragmentInd);
    }

    @Override
    public Document getLevel() {
        return this;
    }

    /*
        == Navigation ===================================================================================================
        =================================================================================================================
     */

    @Override
    public LevelPointer<Document> next() {
        // Only one document exists at this level, so stepping forward or back stays put.
        return this;
    }

    @Override
    public LevelPointer<Document> prev() {
        return this;
    }

    public SentencePointer sentenceAtPositionInDocument(int positionInDocument) {
        TextViewPointer textView = textViewAtPositionInDocument(positionInDocument);
        // Each descent step subtracts the child's absolute start, turning a document position into
        // a position inside the text view before asking it for the sentence.
        int positionInTextView = positionInDocument - positionInDocument(textView);
        return textView.sentenceAtPositionInTextView(positionInTextView);
    }

    public TextViewPointer textViewAtPositionInDocument(int positionInDocument) {
        FragmentPointer fragment = fragmentAtPositionInDocument(positionInDocument);
        int positionInFragment = positionInDocument - positionInDocument(fragment);
        return fragment.textViewAtPositionInFragment(positionInFragment);
    }
}
