/*
 * Models the preferred title as a closed choice between a selection carrying a title id and no
 * selection, each with value equality.
 */
package se.synenia.media.reader.titlemanager.model;

/**
 * The user's preferred title: either a selected title id or no selection.
 */
public abstract class UserTitleSelection {

    /**
     * Only classes nested in this file can extend this, which leaves SelectedTitle and NotSelected
     * as the two kinds.
     */
    private UserTitleSelection() {
    }

    public static class SelectedTitle extends UserTitleSelection {
        public final int titleId;

        public SelectedTitle(int titleId) {
            this.titleId = titleId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The exact-class check keeps an instance of a subclass of SelectedTitle from being
            // equal to a plain one with the same id.
            if (o == null || getClass() != o.getClass()) return false;
            return titleId == ((SelectedTitle) o).titleId;
        }

        @Override
        public int hashCode() {
            // The id itself is the hash, which agrees with equals comparing only the id.
            return titleId;
        }
    }

    public static class NotSelected extends UserTitleSelection {

        /**
         * Every NotSelected is equal to every other.
         */
        @Override
        public boolean equals(Object o) {
            return o != null && getClass() == o.getClass();
        }

        @Override
        public int hashCode() {
            return NotSelected.class.hashCode();
        }
    }
}
