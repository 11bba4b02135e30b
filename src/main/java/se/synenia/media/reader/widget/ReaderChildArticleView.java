/*
 * A card previewing an article, showing an optional image, the opening text fragments and an
 * estimated reading time; a click opens the full article. onFinishInflate binds the child views,
 * so init and applyValues only work after inflation. init fills the content from the article and
 * issue. applyValues restyles the card from reader settings, including a gradient view fading from
 * transparent to the background color. Exceptions inside init are logged rather than thrown.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.dialog.ArticleTypefaceSpan;
import se.synenia.media.reader.drawable.BoxShadowDrawable;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.model.Title;
import se.synenia.media.reader.model.articlereader.DocumentFragment;
import se.synenia.media.reader.model.articlereader.FragmentParagraph;
import se.synenia.media.reader.model.articlereader.FragmentText;
import se.synenia.media.reader.utils.ArticleFonts;
import se.synenia.media.reader.utils.StringUtils;
import se.synenia.media.reader.utils.ViewUtils;

public class ReaderChildArticleView extends FrameLayout {
    public static final int WORDS_PER_MINUTE = 250;
    private static final String TAG = ReaderChildArticleView.class.getSimpleName();

    private ViewGroup layout;
    private ReaderPageLayoutImageView imageView;
    private TextView textView;
    private TextView readingTime;
    private View gradientView;
    private Article article;

    public ReaderChildArticleView(Context context) {
        this(context, null);
    }

    public ReaderChildArticleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReaderChildArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface SpanFilter {
        boolean accept(Object span);
    }

    /**
     * Copies the text and reattaches each span the filter accepts, at the same range and with the
     * same flags; a null filter keeps every span. The span objects themselves are shared with the
     * source, not copied.
     */
    private SpannableStringBuilder cloneSsb(SpannableStringBuilder ssb, SpanFilter spanFilter) {
        SpannableStringBuilder ssbClone = new SpannableStringBuilder(ssb.toString());

        int start = 0;
        int limit = ssb.length();
        for (Object span : ssb.getSpans(start, limit, Object.class)) {
            if (spanFilter != null && !spanFilter.accept(span)) {
                continue;
            }

            ssbClone.setSpan(span, ssb.getSpanStart(span), ssb.getSpanEnd(span), ssb.getSpanFlags(span));
        }

        return ssbClone;
    }

    /**
     * Starts at the first text or paragraph fragment and takes up to numFragmentsToGet fragments
     * from there, whatever their type. Example: for [X, FragmentText, FragmentParagraph, Y, Z]
     * with X, Y and Z of other types and a count of 3, start is 1 and the result is the text, the
     * paragraph and Y. An empty list gives an empty result.
     */
    private List<DocumentFragment> getDescriptiveFragments(List<DocumentFragment> fragments, int numFragmentsToGet) {
        List<DocumentFragment> descriptiveFragments = new ArrayList<>();
        int start = 0;

        for (DocumentFragment fragment : fragments) {
            if (fragment instanceof FragmentText || fragment instanceof FragmentParagraph) {
                break;
            }

            ++start;
        }

        // Without any text fragment, take the first fragments instead
        if (start == fragments.size()) {
            start = 0;
        }

        for (int i = 0; i < numFragmentsToGet && start + i < fragments.size(); ++i) {
            descriptiveFragments.add(fragments.get(start + i));
        }

        return descriptiveFragments;
    }

    private void setReadingTimeText(String time) {
        readingTime.setText(time, TextView.BufferType.SPANNABLE);
    }

    public void applyValues(ReaderSettingsValues values) {
        // Skipped when the view is rendered in a layout editor.
        if (isInEditMode()) {
            return;
        }

        layout.setBackground(new BoxShadowDrawable(values.getDisplayMode().getBackgroundColor(), Color.BLACK, 0, ViewUtils.dpToPx(4)));

        textView.setTextColor(values.getDisplayMode().getForegroundColor());
        textView.setTypeface(values.getTypeface(), Typeface.NORMAL);
        readingTime.setTextColor(values.getDisplayMode().getForegroundColor());
        readingTime.setTypeface(values.getTypeface(), Typeface.NORMAL);

        GradientDrawable gradient = new GradientDrawable();
        gradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        gradient.setColors(new int[]{
                Color.TRANSPARENT,
                values.getDisplayMode().getBackgroundColor()});

        gradientView.setBackground(gradient);
    }

    public void init(IssueIdentifier issueIdentifier, Issue issue, Article article) {
        // Stored before the null check; the media callback below reads whichever article is stored
        // when it is called.
        this.article = article;

        try {
            // A null article leaves the card's image, text, reading time and click listener as
            // they were.
            if (article == null) {
                return;
            }

            if (!article.hasMedia()) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.init(new ReaderPageLayoutImageView.MediaList() {
                    @Override
                    public Media getMediaByIndex(int i) {
                        return ReaderChildArticleView.this.article.getMedia(i);
                    }
                }, null, issueIdentifier, 0);
            }

            List<DocumentFragment> descriptiveFragments = getDescriptiveFragments(article.getFragments(issue), 3);
            if (!descriptiveFragments.isEmpty()) {
                SpannableStringBuilder[] documentSsb = new SpannableStringBuilder[descriptiveFragments.size()];
                int i = 0;
                for (DocumentFragment fragment : descriptiveFragments) {
                    // Relative size spans are dropped so the preview keeps one text size, and the
                    // first fragment also gets the current article typeface over its whole length.
                    documentSsb[i] = cloneSsb(fragment.getConcatenatedText(getContext()), new SpanFilter() {
                        @Override
                        public boolean accept(Object span) {
                            return !(span instanceof RelativeSizeSpan);
                        }
                    });
                    if (i == 0) {
                        ArticleTypefaceSpan typefaceSpan = new ArticleTypefaceSpan(ArticleFonts.getCurrentTypeface());
                        documentSsb[i].setSpan(typefaceSpan, 0,
                                documentSsb[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    ++i;
                }

                // If no fragment was found, the text view keeps its previous text.
                CharSequence concatenatedSSb = TextUtils.concat(documentSsb);
                textView.setText(concatenatedSSb, TextView.BufferType.SPANNABLE);
            }

            // Words at 250 per minute, plus 0.2 minute when the article has media, rounded up.
            // Example: 400 words with media gives 1.6 + 0.2 = 1.8, so 2 minutes. 200 words without
            // media gives 0.8, so 1 and the one-minute string, as do 0 words.
            double timeInMinutes = ((double)article.getWordCount(getContext(), issue)) / WORDS_PER_MINUTE;
            int readingTimeMinutes = (int)Math.ceil(article.hasMedia() ? timeInMinutes + 0.2 : timeInMinutes);
            // When the issue has a title, its locale picks the language of the reading time
            // strings.
            Locale locale = Locale.getDefault();
            Title publication = issue.getTitle();
            if (publication != null) {
                locale = publication.getLocale();
            }
            setReadingTimeText(readingTimeMinutes <= 1
                    ? StringUtils.getString(getResources(), R.string.reader_reading_time_one_minute, locale)
                    : String.format(StringUtils.getString(getResources(), R.string.reader_reading_time_x_minutes, locale), readingTimeMinutes));

            // The view's context must be an ArticleReaderActivity, since the click casts it, and
            // the article is read when the click happens.
            setOnClickListener(v -> ((ArticleReaderActivity) getContext()).showSingleArticle(this.article));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        layout = findViewById(R.id.layout);
        imageView = findViewById(R.id.image_view);
        textView = findViewById(R.id.text_view);
        readingTime = findViewById(R.id.reading_time_label);
        gradientView = findViewById(R.id.gradient_view);
    }
}
