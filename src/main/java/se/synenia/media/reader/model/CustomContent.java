/*
 * Represents one localized entry, a type and its value, as parsed from the custom content JSON by
 * CustomContentCollection. The type is kept as the raw string and is turned into a StringType only
 * when asked for.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomContent {

    public enum StringType {

        Text {
            @Override
            public String toString() {
                return "text";
            }
        },

        URL {
            @Override
            public String toString() {
                return "url";
            }
        },

        HTMLText {
            @Override
            public String toString() {
                return "html_text";
            }
        },

        Unknown
    }

    @JsonProperty("string_type")
    private String type;

    @JsonProperty("string_value")
    private String value;


    public CustomContent() {
    }

    public CustomContent(String type, String value){
        this.type = type;
        this.value = value;
    }


    /**
     * Matches the raw string against each constant's toString in turn, so "url" maps to URL, and
     * any unmatched string falls through to Unknown. The type must be non-null, because equals is
     * called on it.
     */
    public StringType getType() {
        for (StringType stringType : StringType.values()) {
            if(type.equals(stringType.toString())){
                return stringType;
            }
        }
        return StringType.Unknown;
    }

    public String getValue() {
        return value;
    }


    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;

    }

}
