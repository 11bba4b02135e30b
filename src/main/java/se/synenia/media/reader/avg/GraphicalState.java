package se.synenia.media.reader.avg;

/**
 * One element of an image, applied in order to a shared DrawContext. Before the next element is
 * applied the current one is told, so it can finish drawing or undo what it changed.
 */
public interface GraphicalState {
	/**
	 * Called on the current element with the one about to be applied, before that one's apply.
	 */
	void aboutToApplyState(GraphicalState nextAppliedState, DrawContext drawContext);

	void apply(DrawContext drawContext, int frameInformation, float fractional);
}
