/*
 * Builds a CustomStringBuilder for one issue, with a named fetcher for each placeholder key that
 * the header and subheader templates can use. Each fetcher passes its text to the callback only
 * when the issue or metadata it needs is not null; otherwise the callback is never called. The
 * title fetcher falls back to an empty string when TitleCache has no title, issue_date and
 * publish_date give the same short date stamp, and the date fetchers capitalise their first
 * letter.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;

import org.joda.time.LocalDate;

import se.synenia.media.reader.R;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.utils.DateUtils;

public class SingleIssueStringBuilder {
    private Context context;
    private IssueInfo issueInfo;
    private IssueMetaData issueMetaData;

    public SingleIssueStringBuilder(Context context, IssueInfo issueInfo, IssueMetaData issueMetaData) {
        this.context = context;
        this.issueInfo = issueInfo;
        this.issueMetaData = issueMetaData;
    }

    public CustomStringBuilder createBuilder() {
        CustomStringBuilder stringBuilder = new CustomStringBuilder();
        stringBuilder.addFetcher("title", cb -> {
            if (issueInfo != null) {
                Title title = TitleCache.getTitle(issueInfo.getTitleId());
                cb.onFetched(title != null ? title.getName() : "");
            }
        });
        stringBuilder.addFetcher("issue_date", cb -> {
            if (issueInfo != null) {
                cb.onFetched(DateUtils.toShortDateStamp(issueInfo.getPublicationDate()));
            }
        });
        stringBuilder.addFetcher("issue_name", cb -> {
            if (issueInfo != null) {
                cb.onFetched(issueInfo.getName());
            }
        });
        stringBuilder.addFetcher("issue_date_formatted", cb -> {
            if (issueInfo != null) {
                // A date in the current year shows only the day and month name; any other year
                // also shows the year, so the reader can tell old issues apart.
                String format = issueInfo.getPublicationDate().year().equals(LocalDate.now().year()) ? "d MMMMM" : "d MMMMM yyyy";
                String text = issueInfo.getPublicationDate().toString(format);
                // Joda gives lower-case month and weekday names in some locales, so the first
                // character is upper-cased; this assumes the text is not empty.
                text = text.substring(0, 1).toUpperCase() + text.substring(1);
                cb.onFetched(text);
            }
        });
        stringBuilder.addFetcher("issue_date_weekday", cb -> {
            if (issueInfo != null) {
                String text = issueInfo.getPublicationDate().dayOfWeek().getAsText();
                text = text.substring(0, 1).toUpperCase() + text.substring(1);
                cb.onFetched(text);
            }
        });
        stringBuilder.addFetcher("label", cb -> {
            if (issueMetaData != null) {
                cb.onFetched(issueMetaData.getIssueLabel());
            }
        });
        stringBuilder.addFetcher("article_count", cb -> {
            if (issueMetaData != null && context != null) {
                // The string resource supplies the format, and the article count from the metadata
                // fills it in.
                cb.onFetched(String.format(context.getString(R.string.latest_issue_item_article_count_format),
                    issueMetaData.getArticleCount()));
            }
        });
        stringBuilder.addFetcher("publish_date", cb -> {
            if (issueInfo != null) {
                cb.onFetched(DateUtils.toShortDateStamp(issueInfo.getPublicationDate()));
            }
        });

        return stringBuilder;
    }
}
