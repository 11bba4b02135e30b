/*
 * Converts the available-titles response into Title models, one per AvailableTitlesTO, copying the
 * flags and limits straight from the transfer object.
 */
package se.synenia.media.reader.api.jsonrpc.converters;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.prenlyapi.api.model.AvailableTitlesListResponseTO;
import se.synenia.prenlyapi.api.model.AvailableTitlesTO;

public class TitleConverter {
    public static List<Title> convertAvailableTitlesListResponse(AvailableTitlesListResponseTO availableTitlesList) {
        // availableTitlesList must not be null. A null element in its title list becomes a null
        // Title, because convertAvailableTitlesTo returns null for it.
        return ArrayUtils.convert(availableTitlesList.getTitles(), (title) -> convertAvailableTitlesTo(title));
    }

    public static Title convertAvailableTitlesTo(AvailableTitlesTO title) {
        if (title == null) {
            return null;
        }
        // Each Title gets its own new, empty ArrayList as the first argument, so no list is shared
        // between titles; everything else is a direct copy of a getter.
        return new Title(
                new ArrayList<>(),
                title.getId(),
                title.getName(),
                title.getLocale(),
                title.getDefaultTemplateId(),
                title.getType(),
                title.getSlug(),
                title.getSortorder(),
                title.isUserSearchable(),
                title.isPreselectedInArchive(),
                title.isPreselectedInAutomaticDownloads(),
                title.isVisibleInArchive(),
                title.isUserPreferredOption(),
                title.isVisibleInAutomaticDownloads(),
                title.getMaxArticleShares(),
                title.getMaxSpreadShares()
        );
    }
}
