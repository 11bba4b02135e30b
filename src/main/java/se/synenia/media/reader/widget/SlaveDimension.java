package se.synenia.media.reader.widget;

/**
 * Which side of a MagicLayout follows the other through the layout aspect; stored by ordinal in
 * the slaveDimension attribute.
 */
public enum SlaveDimension {
	/**
	 * Stored by ordinal, so reordering these constants changes what existing attribute values
	 * mean.
	 */
	NONE,
	WIDTH,
	HEIGHT
}
