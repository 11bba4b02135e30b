/*
 * Turns an issue's pages into the rows of a list view and maps each row back to a position in the
 * page pager. The constructor builds every row once. In secondary reading mode there is one row
 * per page, titled by its article. Otherwise each section of the issue gets a header row with id
 * -1, followed by that section's pages. A map from page id to index in the page list lets
 * getPagePosition turn a row position into a pager position. getView picks one of two layouts by
 * the row id, recycles views through tag holders, marks the current row as selected, and applies
 * the display-mode colour once settings have been set.
 */
package se.synenia.media.reader.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.common.util.Predicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.R;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.ArticleInfo;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.PageInfo;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.model.Section;
import se.synenia.media.reader.model.articlereader.DocumentFragment;
import se.synenia.media.reader.widget.ReaderArticleListItemView;
import se.synenia.media.reader.widget.ReaderArticleListSectionView;

/**
 * Rows are a snapshot made in the constructor; later changes to the page list are not reflected.
 */
public class ArticleListAdapter extends BaseAdapter {

    /**
     * One row: the id is -1 for a section header and a page id for any other row.
     */
    public class ListItem {
        private String text;
        private int id;

        public ListItem(String text, int id) {
            this.text = text;
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Cached in the row view's tag so that a recycled view can be rebound without looking up its
     * children again.
     */
    public class ListItemViewHolder {
        public TextView textView = null;
        public View buttons = null;

        private ListItemViewHolder() {}
    }

    public class SectionHeaderViewHolder {
        public TextView textView = null;

        private SectionHeaderViewHolder() {}
    }

    /**
     * Stays null until setRenderSettingsValues is called; until then text colours keep the layout
     * defaults.
     */
    private ReaderSettingsValues readerSettingsValues;
    private Context context;

    private Issue issue;
    private List<ListItem> listItems = new ArrayList<ListItem>();
    /**
     * Page id mapped to its index in pages; if two pages share an id, the later index wins.
     */
    private Map<Integer, Integer> pagesIdIndexInPager = new HashMap<Integer, Integer>();
    private Typeface regularFont;
    private Typeface semiboldFont;
    private List<PageInfo> pages;
    private boolean secondaryReadingMode;

    /**
     * A row position, not a page index, so section header rows are counted in it.
     */
    private int currentArticlePosition = 0;

    public ArticleListAdapter(Context context, List<PageInfo> fullPages, Issue issue, boolean secondaryReadingMode) {
        this.context = context;
        this.issue = issue;
        this.semiboldFont = Font.LATO.getTypeface(context, FontWeight.SEMIBOLD);
        this.regularFont = Font.LATO.getTypeface(context, FontWeight.REGULAR);
        this.secondaryReadingMode = secondaryReadingMode;
        this.pages = fullPages;

        addListItems();
    }

    /**
     * Example without secondary mode: sections A and B, with pages p0 in A, p1 in B and p2 in A,
     * give rows A, p0, p2, B, p1 and the map p0→0, p2→2, p1→1. A page with no section, or whose
     * section is not in the issue, gets no row, while a section with no pages still gets a header.
     */
    private void addListItems() {
        if (secondaryReadingMode) {
            for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                // In this mode every page's article is read, so each page must have a non-null
                // article here.
                listItems.add(new ListItem(pages.get(pageIndex).getPage().getArticle().getTitle(),
                        pages.get(pageIndex).getPage().getId()));
                pagesIdIndexInPager.put(pages.get(pageIndex).getPage().getId(), pageIndex);
            }
        } else {
            List<Section> sections = issue.getSections();
            for (Section section : sections) {
                listItems.add(new ListItem(section.getName(), -1));

                for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                    Section pageSection = pages.get(pageIndex).getPage().getSection();
                    // Sections are matched by id, not by object identity.
                    if (pageSection != null && pageSection.getId() == section.getId()) {
                        listItems.add(new ListItem(pages.get(pageIndex).getPage().getName(), pages.get(pageIndex).getPage().getId()));
                        pagesIdIndexInPager.put(pages.get(pageIndex).getPage().getId(), pageIndex);
                    }
                }
            }
        }
    }

    /**
     * Returns the first element the predicate accepts, or null when none does or the list is
     * empty.
     */
    private DocumentFragment getFirst(List<DocumentFragment> list, Predicate<DocumentFragment> predicate) {
        for(DocumentFragment df: list) {
            if (predicate.apply(df)) {
                return df;
            }
        }
        return null;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, which matches hasStableIds returning false.
        return 0L;
    }

    /**
     * For a header row the id -1 is not in the map, so get returns null and unboxing it throws;
     * the catch leaves the result at -1. With the rows from addListItems' example, row 0 gives -1
     * and row 2 gives page index 2.
     */
    public int getPagePosition(int position) {
        ListItem listItem = listItems.get(position);
        int pagePosition = -1;
        try {
            pagePosition = pagesIdIndexInPager.get(listItem.getId());
        } catch (Exception e) {
        }

        return pagePosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = listItems.get(position);

        // The id alone decides the layout: -1 means a section header, anything else a page row.
        if (item.getId() != -1) {
            // Regular list item
            PageInfo page = null;
            ListItemViewHolder holder;
            // A recycled view is reused only when its tag holds this holder type, because the two
            // row kinds use different layouts.
            if (convertView != null && (convertView.getTag() instanceof ListItemViewHolder)) {
                holder = (ListItemViewHolder) convertView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_reader_articlelist_view, parent, false);

                holder = new ListItemViewHolder();
                holder.textView = convertView.findViewById(R.id.text_view);
                holder.textView.setTypeface(regularFont);
                holder.buttons = convertView.findViewById(R.id.buttons);

                convertView.setTag(holder);
            }

            // The scan runs through all pages without stopping, so if several articles match, the
            // last one wins; with no match the row's stored text is used.
            for (PageInfo pageInfo : pages) {
                if (pageInfo.getPage().isArticle()) {
                    if(pageInfo.getPage().getArticle().getId() == item.getId()) {
                        page = pageInfo;
                    }
                }
            }

            String text;

            if (page == null) {
                text = item.getText();
            } else {
                Article article = page.getPage().getArticle();
                ArticleInfo articleInfo = issue.getArticleInfo(article.getId());
                // Settings are read again on every bind, so a change to the TTS setting shows as
                // soon as rows are redrawn.
                ReaderSettingsValues readerSettingsValues = ReaderSettingsDialog.getValues(context);

                // The buttons appear only when TTS is turned on and the article's page format type
                // is the document type checked here.
                boolean enableTTSButtons = readerSettingsValues.isTtsEnabled()
                        && articleInfo.getPageFormatType() == ArticleInfo.PageFormatType.PRENLY_DOCUMENT;
                holder.buttons.setVisibility(enableTTSButtons ? View.VISIBLE : View.GONE);

                // The article's name takes precedence; the text stored in the row is only a
                // fallback when the name is null.
                text = article.getName() == null ? item.getText() : article.getName();
            }

            holder.textView.setText(text);


            ((ReaderArticleListItemView) convertView).setSelected(position == currentArticlePosition);

            // Uses the field set through setRenderSettingsValues, not the local settings read
            // above.
            if (this.readerSettingsValues != null) {
                holder.textView.setTextColor(this.readerSettingsValues.getDisplayMode().getForegroundColor());
            }
        } else {
            // Section header
            SectionHeaderViewHolder holder;
            if (convertView != null && (convertView.getTag() instanceof SectionHeaderViewHolder)) {
                holder = (SectionHeaderViewHolder) convertView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_reader_articlelist_section_view, parent, false);

                holder = new SectionHeaderViewHolder();
                holder.textView = convertView.findViewById(R.id.section_name);
                // Headers use the semibold typeface and page rows the regular one; both are loaded
                // once, in the constructor.
                holder.textView.setTypeface(semiboldFont);

                convertView.setTag(holder);
            }

            holder.textView.setText(item.getText());

            if (this.readerSettingsValues != null) {
                holder.textView.setTextColor(this.readerSettingsValues.getDisplayMode().getForegroundColor());
            }

            ((ReaderArticleListSectionView) convertView).invalidateView();
        }

        return convertView;
    }

    /**
     * Only stores the values; rows pick up the new colours the next time they are bound.
     */
    public void setRenderSettingsValues(ReaderSettingsValues values) {
        this.readerSettingsValues = values;
    }

    /**
     * Takes a row position and does not redraw; the highlight changes when rows are next bound.
     */
    public void setCurrentArticlePosition(int position) {
        this.currentArticlePosition = position;
    }
}
