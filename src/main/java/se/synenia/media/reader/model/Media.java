/*
 * Serializable, Jackson-mapped description of a media file, whose filename is simply its checksum.
 * Width, height and the focus point play no part in equality or hashing. getType ignores the
 * stored type, so anything built from it, such as MediaInfo or toString, sees image/jpeg.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Media implements Serializable {

    //A media file is identified by the checksum, type, text and size

    @JsonProperty("checksum")
    public String checksum = "";

    /**
     * Stored and compared in equals and hashCode, but never returned by getType.
     */
    @JsonProperty("type")
    private String type;

    @JsonProperty("size")
    private long size;

    @JsonProperty("text")
    private String text;

    @JsonProperty("width")
    private int width;

    @JsonProperty("height")
    private int height;

    /**
     * The focus point defaults to (50, 0) when the JSON leaves it out.
     */
    @JsonProperty("focus_x")
    private float focusX = 50f;
    @JsonProperty("focus_y")
    private float focusY = 0f;

    public Media() {}

    public Media(String checksum) {
        this.checksum = checksum;
    }

    public Media(String checksum, String type, long size) {
        this.checksum = checksum;
        this.type = type;
        this.size = size;
    }

    public Media(String checksum, String type, String text, long size) {
        this.checksum = checksum;
        this.type = type;
        this.text = text;
        this.size = size;
    }

    /**
     * Size is forced to 0, so this instance is equal only to others whose size is also 0.
     */
    public Media(String checksum, String type, String text, int width, int height, float focusX, float focusY) {
        this.checksum = checksum;
        this.type = type;
        this.size = 0;
        this.text = text;
        this.width = width;
        this.height = height;
        this.focusX = focusX;
        this.focusY = focusY;
    }

    /**
     * Copies only the four identity fields, so width, height and focus return to their defaults of
     * 0, 0, 50 and 0. It reads m.type directly, so the stored type survives, unlike getType.
     */
    public Media(Media m) {
        this.checksum = m.getChecksum();
        this.type = m.type;
        this.text = m.getText();
        this.size = m.getSize();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // instanceof also admits subclasses of Media.
        if ((o == null) || !(o instanceof Media))
            return false;

        Media m = (Media)o;
        if (size != m.size)
            return false;
        if (!checksum.equals(m.checksum))
            return false;
        if (!Objects.equals(text, m.text))
            return false;
        if (!Objects.equals(type, m.type))
            return false;

        return true;
    }

    public String getChecksum() {
        return checksum;
    }

    @JsonIgnore
    public static String getFilename(final String checksum) {
        return checksum;
    }

    @JsonIgnore
    public String getFilename() {
        return getFilename(checksum);
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public int getHeight() {
        return height;
    }

    public long getSize() {
        return size;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        // Always reported as JPEG, whatever type is stored
        return "image/jpeg";
    }

    public int getWidth() {
        return width;
    }

    /**
     * Uses the same four fields as equals, which keeps the two consistent for use in hash-based
     * collections.
     */
    @Override
    public int hashCode() {
        int hash = checksum.hashCode();
        hash = hash * 31 + (type != null ? type.hashCode() : 0);
        hash = hash * 31 + (text != null ? text.hashCode() : 0);
        // Folds the 64-bit size into an int in the same way as Long.hashCode.
        hash = hash * 31 + (int) (size ^ (size >>> 32));
        return hash;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Goes through getType, so the printed type is always image/jpeg.
        return new StringBuilder()
                .append("checksum: ").append(getChecksum())
                .append(", type: ").append(getType())
                .append(", size: ").append(Long.toString(getSize())).toString();
    }

}
