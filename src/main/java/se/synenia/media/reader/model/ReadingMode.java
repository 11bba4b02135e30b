/*
 * Maps reading-mode strings to constants through a static map built from values(). NULL is stored
 * under the null key, so valueFor(null) returns NULL, while an unknown string returns null. NULL's
 * toString is null.
 */
package se.synenia.media.reader.model;

import java.util.HashMap;
import java.util.Map;

public enum ReadingMode {
    REPLICA("replica"),
    HTML("html"),
    NULL(null);

    private String type;
    private static Map<String, ReadingMode> map = new HashMap<>();
    static {
        for (ReadingMode mode : values()) map.put(mode.type, mode);
    }

    private ReadingMode(String type) {
        this.type = type;
    }

    public static ReadingMode valueFor(String type) {
        return map.get(type);
    }

    @Override
    public String toString() {
        return type;
    }
}
