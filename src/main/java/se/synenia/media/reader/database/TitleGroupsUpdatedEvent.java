package se.synenia.media.reader.database;

/**
 * Posted after TitleCache has replaced its title groups.
 */
public class TitleGroupsUpdatedEvent {
}
