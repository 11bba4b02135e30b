/*
 * Shows one article page of an issue in a ReaderPageLayout and ties it to a text-to-speech Reader.
 * Its state (context issue, issue, page, article, reader, TTS flag) lives in a
 * ReaderPersistentMember fetched from PersistentDataCache by an id of context issue, issue and
 * page position, so a fragment recreated after a configuration change finds the same object
 * through the id saved in onSaveInstanceState. The reader is reset over a Document built from the
 * article's fragments only when the page is visible, either through setUserVisibleHint or when
 * onCreateView runs for an already visible page. A TextSelectCallback scrolls the page to keep the
 * spoken sentence centred.
 */
package se.synenia.media.reader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.event.ReaderTextSettingsChangedEvent;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.PageInfo;
import se.synenia.media.reader.model.articlereader.DocumentFragment;
import se.synenia.media.reader.reader.CharacterPointer;
import se.synenia.media.reader.reader.Document;
import se.synenia.media.reader.reader.Range;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.PersistentDataCache;
import se.synenia.media.reader.widget.ReaderPageLayout;
import se.synenia.media.reader.widget.ReaderPageLayoutImageView;
import se.synenia.media.reader.widget.ReaderTextView;

/**
 * Implements MediaList so image views in the layout can fetch the article's media by index.
 */
public class ReaderPageFragment extends BaseFragment
        implements ReaderPageLayoutImageView.MediaList {

    private static final String TAG = ReaderPageFragment.class.getSimpleName();

    /**
     * Shared with any other fragment built for the same id; null until init runs or onCreateView
     * restores it from the saved state.
     */
    private ReaderPersistentMember persistentMember = null;
    private ReaderPageLayout readerPageLayout = null;
    /**
     * Last value passed to setUserVisibleHint; lets the reader start only on a hidden-to-shown
     * change, and lets onCreateView start it when the view is built for a page that is already
     * visible.
     */
    private boolean visible = false;
    private ArticleReaderActivity activity = null;


    /**
     * Looks up the cached member for this page and overwrites all its fields, taking the TTS flag
     * from the current reader settings. A null pageInfo maps to position 0, the same rule
     * ReaderPersistentMember.getId uses.
     */
    private void init(IssueIdentifier contextIssueIdentifier,
                      Issue issue,
                      PageInfo pageInfo, Article article,
                      Reader reader, Context context) {

        // Get an existing instance, if it exists
        this.persistentMember = ReaderPersistentMember.fromId(
                new ReaderPersistentMemberId(contextIssueIdentifier, issue.getIdentifier(),
                pageInfo != null ? pageInfo.getPosition() : 0));
        this.persistentMember.set(contextIssueIdentifier, issue, pageInfo, reader, article,
                ReaderSettingsDialog.getValues(context).isTtsEnabled());
    }

    /**
     * A fragment with no member counts as TTS enabled.
     */
    private boolean isTtsEnabled() {
        return persistentMember == null || persistentMember.isTtsEnabled();
    }

    /**
     * Any exception while building the member is logged and null is returned, so callers must
     * handle a null fragment.
     */
    static public ReaderPageFragment newInstance(IssueIdentifier contextIssueIdentifier,
                                                 Issue issue,
                                                 PageInfo pageInfo, Article article,
                                                 Reader reader, Context context) {
        try {
            ReaderPageFragment f = new ReaderPageFragment();
            f.init(contextIssueIdentifier, issue, pageInfo, article, reader, context);
            return f;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Asks the download service to fetch this article's parts first, passing a one-element list
     * with its id; does nothing when the article or issue is missing.
     */
    private void prioritizeMedia() {
        if (persistentMember == null || persistentMember.getArticle() == null) {
            return;
        }
        if (persistentMember.getIssue() == null) {
            return;
        }
        Article article = persistentMember.getArticle();
        IssueIdentifier issueIdentifier = persistentMember.getIssue().getIdentifier();
        List<Integer> articleIds = new ArrayList<>();
        articleIds.add(article.getId());
        IssueDownloadService.prioritizeParts(issueIdentifier, articleIds);
    }

    /**
     * Passes this fragment to PersistentDataCache.removeMember when the object is garbage
     * collected.
     */
    public void finalize() {
        PersistentDataCache.removeMember(this);
    }

    /**
     * Returns null for a missing article or an index outside 0..size-1 of the article's unique
     * media; with 3 media, index 3 gives null.
     */
    @Override
    public synchronized Media getMediaByIndex(int index) {
        if (persistentMember == null || persistentMember.getArticle() == null) {
            return null;
        }

        if (index < 0 || index >= persistentMember.getArticle().getUniqueMedia().size()) {
            return null;
        }
        return persistentMember.getArticle().getUniqueMedia(index);
    }

    /**
     * Builds the document from the article's fragments and then resets the reader to its start.
     * Needs member, article, reader, issue and a created layout; if any is missing the call has no
     * effect.
     */
    public void initReader() {
        if (persistentMember == null || persistentMember.getArticle() == null ||
                persistentMember.getReader() == null ||
                persistentMember.getIssue() == null ||
                readerPageLayout == null) {
            return;
        }

        // Fragments of child articles that pass isShortArticle are appended to this list, so the
        // document reads the parent first, then the children in the order getChildArticles yields
        // them.
        List<DocumentFragment> fragments =
                persistentMember.getArticle().getFragments(persistentMember.getIssue());
        for (Article childArticle : persistentMember.getIssue().getChildArticles(persistentMember.getArticle().getId(), Article::isShortArticle)) {
            fragments.addAll(childArticle.getFragments(persistentMember.getIssue()));
        }

        Document document = new Document(getContext(),
                fragments.toArray(new DocumentFragment[0]));

        TextSelectCallback callback = new TextSelectCallback(this, readerPageLayout);

        // getActivity is read when this completion callback fires; if the fragment is detached by
        // then it is null and the instanceof test skips autoStep.
        persistentMember.getReader().reset(document.beginningOfDocument(), callback, () -> {
            // Autoplay next item if available
            FragmentActivity activity = getActivity();
            if (activity instanceof ArticleReaderActivity) {
                ((ArticleReaderActivity) activity).autoStep();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeps the host only when it is an ArticleReaderActivity; setUserVisibleHint needs it to
        // report the page as shown.
        if (context instanceof ArticleReaderActivity) {
            this.activity = (ArticleReaderActivity)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        try {
            View rootView = inflater.inflate(R.layout.fragment_reader_page, container, false);

            rootView.setOnClickListener((View v) -> {

                if (persistentMember.getReader() == null) {
                    return;
                }

                // Clear the text selection when user touches the "control area", but only if
                // we're not reading out loud
                if (!(v instanceof ReaderTextView) && !persistentMember.getReader().isReading()) {
                    persistentMember.getReader().clearSelection();
                }
            });


            readerPageLayout = rootView.findViewById(R.id.reader_page_layout);

            // A recreated fragment has no member yet, so it is looked up by the id written in
            // onSaveInstanceState.
            if (persistentMember == null && savedInstanceState != null) {
                // Restore the persistent member from the id stored in the saved instance state
                persistentMember = ReaderPersistentMember.fromBundle(savedInstanceState);
            }

            if (persistentMember == null) {
                return rootView;
            }
            final Issue issue = persistentMember.getIssue();
            if (issue == null) {
                return rootView;
            }

            // An article that already has fragments is shown as is; unlike the path below, this
            // one does not raise the download priority here.
            if (persistentMember.getArticle() != null && persistentMember.getArticle().hasFragments()) {
                readerPageLayout.init(persistentMember.getContextIssueIdentifier(), issue,
                        persistentMember.getArticle(), persistentMember.getReader());
                if (visible) {
                    initReader();
                }
                return rootView;
            }

            // Without an article, the page's own article is taken from pageInfo and stored in the
            // shared member, so later recreations find it.
            if (persistentMember.getArticle() == null) {
                PageInfo pageInfo = persistentMember.getPageInfo();
                if (pageInfo == null) {
                    return rootView;
                }

                persistentMember.setArticle(pageInfo.getPage().getArticle());
            }

            if (persistentMember.getArticle() == null) {
                return rootView;
            }

            readerPageLayout.init(persistentMember.getContextIssueIdentifier(), issue,
                    persistentMember.getArticle(), persistentMember.getReader());

            if (visible) {
                initReader();
                prioritizeMedia();
            }

            return rootView;

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host stops setUserVisibleHint from calling into it once detached.
        this.activity = null;
    }

    /**
     * Applies changed text settings to the layout and stores the new TTS flag; turning TTS off
     * also clears the selection. Runs on the main thread at once for the visible page and after
     * 100 ms for the others.
     */
    public void onEventMainThread(ReaderTextSettingsChangedEvent event) {
        Dispatch.after(getUserVisibleHint() ? 0 : 100).main(() -> {
            readerPageLayout.applyValues(event.values);
            this.persistentMember.setTtsEnabled(event.values.isTtsEnabled());

            if (!persistentMember.isTtsEnabled()) {
                persistentMember.getReader().clearSelection();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Raises this article's download priority again each time the page resumes.
        this.prioritizeMedia();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the member's id goes into the bundle; the data itself stays in PersistentDataCache.
        super.onSaveInstanceState(outState);
        if (persistentMember != null) {
            persistentMember.saveInstanceState(outState);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Acts only on a hidden-to-visible change of an attached fragment with an
        // ArticleReaderActivity host: notifies the activity, resets the reader and prioritizes
        // media. visible is updated after this test, so repeated true hints do not reset the
        // reader again.
        if (!visible && isVisibleToUser && isAttached() && this.activity != null) {
            this.activity.onReaderPageDisplayed();
            initReader();
            prioritizeMedia();
        }

        visible = isVisibleToUser;
    }

    /**
     * Scrolls the page to follow the reader's selection, using the layout captured when initReader
     * built it.
     */
    public class TextSelectCallback extends se.synenia.media.reader.reader.TextSelectCallback {

        private ReaderPageLayout readerPageLayout;
        private ReaderPageFragment readerPageFragment;

        private TextSelectCallback(ReaderPageFragment readerPageFragment,
                                   ReaderPageLayout readerPageLayout) {
            this.readerPageFragment = readerPageFragment;
            this.readerPageLayout = readerPageLayout;
        }

        @Override
        public boolean isEnabled() {
            // Enablement follows the layout's TTS state, while select checks the fragment's member
            // flag.
            return readerPageLayout.isTtsEnabled();
        }

        @Override
        public void select(CharacterPointer start) {
            super.select(start);

            if (!readerPageFragment.isTtsEnabled()) {
                return;
            }

            // Each lookup maps the character pointer to the text view, sentence range and document
            // fragment it falls in.
            TextView textView = Document.textViewOf(start).textView();
            Range r = Document.sentenceOf(start).range();
            DocumentFragment fragment = Document.fragmentOf(start).fragment();
            View fragmentView = fragment.getView(ReaderPageFragment.this.getContext());
            // Top of the fragment's view within the page layout; the sentence offset below is
            // added to it.
            int fragmentTop = readerPageLayout.queryLayoutRect(fragmentView, 0).top;
            int pageHeight = readerPageLayout.getHeight();
            Layout layout = textView.getLayout();
            if (layout != null && r.length() > 0) {
                int firstLine = layout.getLineForOffset(r.start);
                int lastLine = layout.getLineForOffset(r.end - 1);
                int lh = textView.getLineHeight();
                // Scroll so the middle of the sentence ends up in the middle of the page
                int v = (firstLine * lh + (lastLine + 1) * lh) / 2;
                readerPageLayout.smoothScrollTo(fragmentTop + v - pageHeight / 2);
            }
        }
    }
}
