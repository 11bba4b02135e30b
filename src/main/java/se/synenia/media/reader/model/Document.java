/*
 * Accepts any JSON object as an empty instance, since every property is ignored.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Document {
}
