package se.synenia.media.reader.database;

import java.util.List;

import se.synenia.media.reader.model.Title;

/**
 * Posted with the title list that was just fetched, offline or online.
 */
public class TitleListUpdatedEvent {
    public final List<Title> titles;

    /**
     * The list is kept as given, not copied.
     */
    public TitleListUpdatedEvent(List<Title> titles) {
        this.titles = titles;
    }
}
