package se.synenia.media.reader.widget.startpage;

/**
 * A start page component whose header text can be set from outside, for example by a title group
 * that names its titles.
 */
public interface StartPageComponentWithHeader {
    void setHeaderText(String text);
}
