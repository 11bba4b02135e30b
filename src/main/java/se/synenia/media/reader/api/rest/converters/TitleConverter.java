/*
 * Builds the reader's Title objects from the available-titles response of the prenly API model,
 * one title per transfer object.
 */
package se.synenia.media.reader.api.rest.converters;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.prenlyapi.api.model.AvailableTitlesListResponseTO;
import se.synenia.prenlyapi.api.model.AvailableTitlesTO;

public class TitleConverter {

    /**
     * The response must be non-null, because its title list is read directly. Each element goes
     * through convertAvailableTitlesTo.
     */
    public static List<Title> convertAvailableTitlesListResponse(AvailableTitlesListResponseTO availableTitlesListResponseTO) {
        return ArrayUtils.convert(availableTitlesListResponseTO.getTitles(), title -> convertAvailableTitlesTo(title));
    };

    /**
     * Each title starts with a new empty issue list, since no issues are taken from the transfer
     * object. All other fields, including the archive, automatic-download and sharing-limit
     * settings, are copied in constructor order.
     */
    public static Title convertAvailableTitlesTo(AvailableTitlesTO availableTitlesTO) {
        return availableTitlesTO == null ? null :
                new Title(new ArrayList<Issue>(), availableTitlesTO.getId(), availableTitlesTO.getName(),
                        availableTitlesTO.getLocale(), availableTitlesTO.getDefaultTemplateId(), availableTitlesTO.getType(),
                        availableTitlesTO.getSlug(), availableTitlesTO.getSortorder(), availableTitlesTO.isUserSearchable(),
                        availableTitlesTO.isPreselectedInArchive(), availableTitlesTO.isPreselectedInAutomaticDownloads(),
                        availableTitlesTO.isVisibleInArchive(), availableTitlesTO.isUserPreferredOption(),
                        availableTitlesTO.isVisibleInAutomaticDownloads(), availableTitlesTO.getMaxArticleShares(),
                        availableTitlesTO.getMaxSpreadShares());
    }
}
