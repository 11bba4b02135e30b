package se.synenia.media.reader.avg;

/**
 * Fill rule of a path, as the SVG "fill-rule" names it.
 */
public enum FillType {
	WINDING(android.graphics.Path.FillType.WINDING),
	EVEN_ODD(android.graphics.Path.FillType.EVEN_ODD);

	private final android.graphics.Path.FillType nativeType;

	FillType(android.graphics.Path.FillType nativeType) {
		this.nativeType = nativeType;
	}

	/**
	 * The platform fill type for the same rule, to set on an android.graphics.Path.
	 */
	public android.graphics.Path.FillType toNative() {
		return nativeType;
	}
}
