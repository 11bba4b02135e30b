/*
 * Declares no fields or methods, so an instance carries no data beyond its type.
 */
package se.synenia.media.reader.widget.startpage;

public class UpdateBannerImageEvent {
}
