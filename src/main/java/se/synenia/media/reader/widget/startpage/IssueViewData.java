/*
 * Holds what one issue cell shows: ids, thumbnail, publication date, optional part and context
 * issue, plus a styled header text. Factory keeps the context, text colour and header and
 * subheader templates. Each create overload copies fields from an issue or native ad, then fills
 * the templates through a CustomStringBuilder whose fetchers read that issue's date, name and
 * title and the filter's interval. The shown fetchers answer synchronously, so cellHeader is
 * normally set before the constructor returns. equals identifies the same cell by title, issue and
 * part, while isContentTheSame also compares header text and thumbnail checksum.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.Calendar;
import java.util.Objects;

import org.joda.time.LocalDate;

import se.synenia.media.reader.R;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.dialog.TypefaceSpan;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.InsertIssue;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssuePart;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.utils.DateUtils;

public class IssueViewData {
    /**
     * Either template may be null; which of them are present decides the layout chosen in
     * initHeaderStrings.
     */
    public static class Factory {
        private final Context context;
        private final String header;
        private final String subHeader;
        private final int textColor;

        public Factory(Context context, int textColor, String header, String subHeader) {
            this.context = context;
            this.textColor = textColor;
            this.header = header;
            this.subHeader = subHeader;
        }

        public IssueViewData create(InsertIssue nativeAd, IssueInfo contextIssue) {
            return new IssueViewData(this, nativeAd, contextIssue, null);
        }

        public IssueViewData create(IssueInfo issue, IssueFilter filter) {
            return new IssueViewData(this, filter, issue);
        }

        public IssueViewData create(IssueInfo issue, IssueFilter filter, IssueInfo contextIssue) {
            return new IssueViewData(this, filter, issue, contextIssue);
        }

        public IssueViewData create(IssueInfo issue, IssueFilter filter, IssuePart part) {
            return new IssueViewData(this, filter, issue, part);
        }
    }

    /**
     * Null until a template finishes, and stays null when both templates are null.
     */
    private SpannableStringBuilder cellHeader = null;
    private IssueInfo contextIssue = null;
    private int issueId;

    // Part specific, this can be null.
    private IssuePart part = null;
    private LocalDate publicationDate;
    private Media thumbnail = null;

    private int titleId;

    public IssueViewData() {}

    /**
     * filter is always null here, so "time_from_today" expands to "". The template dates use the
     * stored date, which falls back to the context issue when the ad has no date of its own.
     */
    private IssueViewData(Factory factory, InsertIssue nativeAd, IssueInfo contextIssue, IssueFilter filter) {
        this.issueId = nativeAd.getIssueId();
        this.titleId = nativeAd.getTitleId();
        this.thumbnail = nativeAd.getThumbnail();
        this.publicationDate = nativeAd.getPublicationDate() != null
                ? nativeAd.getPublicationDate()
                : contextIssue.getPublicationDate();
        this.contextIssue = contextIssue;

        // A title missing from the cache gives an empty name, so the issue_title fetcher still
        // calls back.
        Title title = TitleCache.getTitle(titleId);
        String titleName = title != null ? title.getName() : "";

        initHeaderStrings(factory, createStringBuilder(factory.context, this.publicationDate, titleName, nativeAd.getIssueName(), filter));
    }

    private IssueViewData(Factory factory, IssueFilter filter, IssueInfo issue) {
        this.issueId = issue.getId();
        this.titleId = issue.getTitleId();
        this.thumbnail = issue.getThumbnail();
        this.publicationDate = issue.getPublicationDate();

        initHeaderStrings(factory, createStringBuilder(factory.context, issue, filter));
    }

    private IssueViewData(Factory factory, IssueFilter filter, IssueInfo issue, IssueInfo contextIssue) {
        this.issueId = issue.getId();
        this.titleId = issue.getTitleId();
        this.contextIssue = contextIssue;
        this.thumbnail = issue.getThumbnail();
        this.publicationDate = issue.getPublicationDate();

        initHeaderStrings(factory, createStringBuilder(factory.context, issue, filter));
    }

    private IssueViewData(Factory factory, IssueFilter filter, IssueInfo issue, IssuePart part) {
        this.issueId = issue.getId();
        this.titleId = issue.getTitleId();
        this.part = part;
        // A part cell shows the part's own thumbnail but keeps the issue's date and header.
        this.thumbnail = part.getThumbnail();
        this.publicationDate = issue.getPublicationDate();

        initHeaderStrings(factory, createStringBuilder(factory.context, issue, filter));
    }

    /**
     * Fetchers capture these values when the builder is made, and each key is evaluated only if a
     * template names it. A fetcher that does not call back stops the template, and cellHeader then
     * stays unset.
     */
    private static CustomStringBuilder createStringBuilder(Context context, LocalDate publicationDate, String title, String issueName, IssueFilter filter) {
        return new CustomStringBuilder()
                .addFetcher("issue_date", callback -> {
                    callback.onFetched(DateUtils.toMediumDateStamp(publicationDate));
                })
                .addFetcher("issue_name", callback -> {
                    callback.onFetched(issueName);
                })
                .addFetcher("issue_title", callback -> {
                    // A null title leaves the callback uncalled; the callers shown always pass a
                    // non-null name.
                    if (title != null) callback.onFetched(title);
                })
                .addFetcher("issue_date_formatted", callback -> {
                    // The year is added only for issues from a calendar year other than the
                    // current one. Joda treats four or more M's as the full month name, so this
                    // gives e.g. "5 March" this year and "5 March" plus the year otherwise.
                    // Uppercasing the first character only matters when the formatted text starts
                    // with a letter.
                    String prefix = publicationDate.year().equals(LocalDate.now().year())
                            ? "d MMMMM"
                            : "d MMMMM yyyy";

                    String dateFormatted = publicationDate.toString(prefix);

                    dateFormatted = dateFormatted
                            .substring(0, 1)
                            .toUpperCase() + dateFormatted.substring(1);

                    callback.onFetched(dateFormatted);
                })
                .addFetcher("issue_date_weekday", callback -> {
                    // The weekday name comes in the default locale and may be lowercase, so the
                    // first letter is raised, e.g. "monday" becomes "Monday".
                    String weekDay = publicationDate.dayOfWeek().getAsText();
                    weekDay = weekDay
                            .substring(0, 1)
                            .toUpperCase() + weekDay.substring(1);
                    callback.onFetched(weekDay);
                })
                .addFetcher("time_from_today", callback -> {
                    // Without a filter the key still resolves, to empty text, so the template
                    // completes.
                    if (filter == null) {
                        callback.onFetched("");
                        return;
                    }
                    Resources res = context.getResources();
                    String returnString;
                    switch (filter.getInterval()) {
                        case "day":
                            // The amount both picks the plural form and fills in the number, e.g.
                            // amount 2 with interval day gives the resource's two-days text.
                            returnString = res.getQuantityString(
                                    R.plurals.days, filter.getAmount(), filter.getAmount());
                            break;
                        case "week":
                            returnString = res.getQuantityString(
                                    R.plurals.weeks, filter.getAmount(), filter.getAmount());
                            break;
                        case "month":
                            returnString = res.getQuantityString(
                                    R.plurals.months, filter.getAmount(), filter.getAmount());
                            break;
                        case "year":
                            if (publicationDate != null) {
                                Calendar cal = Calendar.getInstance();
                                int currentYear = cal.get(Calendar.YEAR);
                                // Here the number is the calendar-year difference from today
                                // rather than the filter amount, which still picks the plural
                                // form. An issue published three years before the current year
                                // fills in 3.
                                int aYearAgo = currentYear - publicationDate.getYear();
                                returnString = res.getQuantityString(R.plurals.years, filter.getAmount(), aYearAgo);
                            } else {
                                returnString = res.getQuantityString(
                                        R.plurals.years, filter.getAmount(), filter.getAmount());
                            }
                            break;
                        default:
                            // An unrecognised interval returns without calling back, so the
                            // template never completes and cellHeader is not set.
                            return;
                    }
                    callback.onFetched(returnString);
                });
    }

    // IssueInfo version
    private static CustomStringBuilder createStringBuilder(Context context, IssueInfo issue, IssueFilter filter) {
        // Read title from cache
        Title title = TitleCache.getTitle(issue.getTitleId());
        String titleName = title != null ? title.getName() : "";

        return createStringBuilder(context, issue.getPublicationDate(), titleName, issue.getName(), filter);
    }

    /**
     * Handles four cases. Header and subheader give a bold coloured header with the subheader on a
     * new line, and header alone gives just the bold header. Subheader alone gives regular
     * typeface without a colour span, and neither template leaves cellHeader null. The subheader
     * is filled inside the header's callback, so both are done before cellHeader is set.
     */
    private void initHeaderStrings(Factory factory, CustomStringBuilder builder) {
        if (factory.header != null) {
            // With newRow true, each fetched value that is not last in the template is followed by
            // a line break.
            builder.make(factory.header, true, (headerString) -> {
                if (factory.subHeader != null) {
                    builder.make(factory.subHeader, true, (subHeaderString) -> {
                        SpannableStringBuilder s = makeBoldSpannable(factory.context, factory.textColor, headerString);

                        // Marks the start of the subheader, so its spans cover only the appended
                        // text. An empty subheader adds neither the newline nor spans.
                        int start = s.length();

                        if (!subHeaderString.isEmpty()) {
                            s.append("\n");
                            s.append(subHeaderString);

                            // add span over newly added substring
                            s.setSpan(new TypefaceSpan(factory.context, Font.LATO, FontWeight.REGULAR),
                                    start, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            s.setSpan(new ForegroundColorSpan(factory.textColor),
                                    start, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        cellHeader = s;
                    });
                } else {
                    cellHeader = makeBoldSpannable(factory.context, factory.textColor, headerString);
                }
            });
        } else if (factory.subHeader != null) {
            builder.make(factory.subHeader, true, (subHeaderString) -> {
                SpannableStringBuilder s = new SpannableStringBuilder(subHeaderString);

                if (s.length() > 0) {
                    s.setSpan(
                            new TypefaceSpan(factory.context, Font.LATO, FontWeight.REGULAR),
                            0,
                            subHeaderString.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                cellHeader = s;
            });
        }
    }

    /**
     * An empty string gets no spans. Both spans end exclusive, so text appended afterwards, such
     * as the subheader, does not take on bold or this colour.
     */
    private SpannableStringBuilder makeBoldSpannable(Context context, int textColor, String string) {
        SpannableStringBuilder s = new SpannableStringBuilder(string);

        if (string.length() > 0) {
            s.setSpan(
                    new TypefaceSpan(context, Font.LATO, FontWeight.BOLD),
                    0,
                    string.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            s.setSpan(
                    new ForegroundColorSpan(textColor),
                    0,
                    string.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        return s;
    }

    /**
     * Identity ignores header and thumbnail, so two objects for the same title, issue and part are
     * equal even when their displayed content differs.
     */
    @Override
    public synchronized boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance is never equal to this class.
        if (o == null || getClass() != o.getClass()) return false;

        IssueViewData that = (IssueViewData) o;

        return !(titleId != that.getTitleId()
                || (issueId != that.getIssueId())
                || !Objects.equals(part, that.part));
    }

    public SpannableStringBuilder getCellHeader() {
        return cellHeader;
    }

    public IssueInfo getContextIssue() {
        return contextIssue;
    }

    public int getIssueId() {
        return issueId;
    }

    public IssuePart getPart() {
        return part;
    }

    public int getPartId() {
        // -1 stands for no part.
        return part == null ? -1 : part.getPartId();
    }

    public LocalDate getPublicationDate() {
        return publicationDate;
    }

    public Media getThumbnail() {
        return thumbnail;
    }

    public int getTitleId() {
        return titleId;
    }

    /**
     * Compares the plain header text, not its spans, plus both thumbnails' checksums; both objects
     * need a thumbnail.
     */
    public synchronized boolean isContentTheSame(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IssueViewData that = (IssueViewData) o;

        String header = (this.cellHeader != null) ? this.cellHeader.toString(): "";
        String otherHeader = (that.getCellHeader() != null) ? that.getCellHeader().toString(): "";

        return !(issueId != that.getIssueId()
                || titleId != that.getTitleId()
                || !header.equals(otherHeader)
                || !getThumbnail().getChecksum().equals(that.getThumbnail().getChecksum()));
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public void setPart(IssuePart part) {
        this.part = part;
    }

    public void setThumbnail(Media thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }
}
