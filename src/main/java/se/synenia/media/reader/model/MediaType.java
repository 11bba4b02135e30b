/*
 * Enum of the media kinds, each carrying the MIME string that toString returns. fromMimeType needs
 * an exact, case-sensitive match, so for example "image/gif" or "IMAGE/PNG" map to null.
 */
package se.synenia.media.reader.model;

public enum MediaType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    WEBP("image/webp"),
    PDF("application/pdf");

    private final String mimeType;

    MediaType(final String mimeType) {
        this.mimeType = mimeType;
    }

    public static MediaType fromMimeType(final String mimeType) {
        // Checked first because a switch on a null String throws NullPointerException.
        if (mimeType == null) {
            return null;
        }
        switch(mimeType) {
            case "image/jpeg":
                return JPEG;
            case "image/png":
                return PNG;
            case "image/webp":
                return WEBP;
            case "application/pdf":
                return PDF;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return mimeType;
    }
}
