/*
 * Pointer to a tree level that returns the level and steps to its neighbours.
 */
package se.synenia.media.reader.reader;

public interface LevelPointer<LevelType extends DocumentLevel> {
    LevelType getLevel();

    LevelPointer<LevelType> next();

    LevelPointer<LevelType> prev();
}
