/*
 * Pairs a media checksum with a MIME type string. When built from a Media, it takes Media.getType,
 * which is always image/jpeg. getMediaType maps the string to a MediaType and gives null for
 * unknown or null types.
 */
package se.synenia.media.reader.model;

public class MediaInfo {
    public final String mediaChecksum;
    private String mimeType;

    public MediaInfo(String md5, String mimeType) {
        this.mediaChecksum = md5;
        this.mimeType = mimeType;
    }

    public MediaInfo(Media media) {
        this.mediaChecksum = media.getChecksum();
        this.mimeType = media.getType();
    }

    public MediaType getMediaType() {
        return MediaType.fromMimeType(mimeType);
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public java.lang.String toString() {
        return this.mediaChecksum + " " + this.mimeType;
    }
}
