package se.synenia.media.reader.database;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.model.TitleGroup;

/**
 * Issue data source limited to the titles of the given type in a title group.
 */
public class TitleGroupIssueComponentDataSource extends IssueComponentDataSource {

    public TitleGroupIssueComponentDataSource(TitleGroup titleGroup,
            TitleGroup.TitleType titleType) {
        // The base gets no issues and -1. titleIds is then filled from the group, keeping only
        // titles of the given type.
        super(null, -1);

        List<Title> titles = titleGroup.getTitles(titleType);
        titleIds = new ArrayList<>();
        for (Title title : titles) {
            titleIds.add(title.getId());
        }
    }
}
