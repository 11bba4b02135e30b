/*
 * Holds one section of an issue as read from JSON: its id, name, template, media, colour meta and
 * the ordered ids of its articles. Articles are not stored here. The lookup methods resolve ids
 * through the owning Issue, so setIssue must be called before getArticles, getArticleById or
 * getArticleByPosition. Colours come from SectionMeta, or from its defaults when no meta was sent.
 * Equality and hashing use id, article ids, name and template name, and ignore media, meta,
 * section page ids and the issue.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A high-level categorisation of articles into
 * semantic groups.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Section extends TemplateModel {
	private static final String TAG = Section.class.getSimpleName();

	// ------------------ Serialized data ----------------
	@JsonProperty("article_ids")			private ArrayList<Integer> mArticleIds = new ArrayList<>();
	@JsonProperty("id")						private int mId;
	@JsonProperty("media")					private ArrayList<Media> mMedia;
	@JsonProperty("meta")					private SectionMeta mMeta;
	@JsonProperty("name")					private String mName;
	@JsonProperty("template")				private String mTemplateName;
	@JsonProperty("section_page_article_ids")	private ArrayList<Integer> mSectionPageArticleIds = new ArrayList<>();


	// ------------------ Local data -------------------

	// The Issue this Section belongs to
	@JsonIgnore						private Issue mIssue;

	public Section() {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		// Comparing getClass means an instance of a subclass is never equal to a plain Section.
		// The last clause holds when both template names are null or both are equal.
		if (o != null && getClass() == o.getClass()) {
			Section section = (Section) o;
			return mId == section.mId
					&& mArticleIds.equals(section.mArticleIds)
					&& mName.equals(section.mName)
					&& !(mTemplateName != null ? !mTemplateName.equals(section.mTemplateName) : section.mTemplateName != null);
		}

		return false;
	}


	@JsonIgnore
	public Article getArticleById(Integer id) {
		return mIssue.getArticle(id);
	}

	@JsonIgnore
	public Article getArticleByPosition(int position) {
		// position indexes mArticleIds, not the issue, so a position outside 0..size-1 throws
		// IndexOutOfBoundsException from ArrayList.get.
		return mIssue.getArticle(mArticleIds.get(position).intValue());
	}

	/**
	 * Get the total number of articles in this section.
	 * @return a count of all contained articles
	 */
	public int getArticleCount() {
		return mArticleIds.size();
	}

	/**
	 * Get the IDs of the Issue Articles in this section.
	 */
	public ArrayList<Integer> getArticleIds() {
		// Returns the live list, so changes made by callers change this section's contents,
		// equality and hash.
		return mArticleIds;
	}

	/**
	 * Get a list of all Articles in this section.
	 * @return the contained articles in the order of their IDs
	 */
	@JsonIgnore
	public List<Article> getArticles() {
		List<Article> articles = new ArrayList<>();
		// Ids are resolved in list order, so the result keeps the mArticleIds order, including any
		// repeated id.
		for (Integer id : mArticleIds) {
			articles.add(mIssue.getArticle(id.intValue()));
		}
		return articles;
	}

	public int getId() {
		return mId;
	}

	@JsonIgnore
	public Issue getIssue() {
		return mIssue;
	}

	public List<Media> getMedia() {
		// With no media in the JSON, a fresh empty list is returned; otherwise the stored list
		// itself is returned.
		if (mMedia == null) {
			return new ArrayList<>();
		}
		return mMedia;
	}

	public SectionMeta getMeta() {
		return mMeta;
	}

	public String getName() {
		return mName;
	}

	@JsonIgnore
	public int getPrimaryColor() {
		if (mMeta == null) {
			return SectionMeta.DEFAULT_PRIMARY_COLOR;
		}

		return mMeta.parsePrimaryColor();
	}

	@JsonIgnore
	public int getSecondaryColor() {
		if (mMeta == null) {
			return SectionMeta.DEFAULT_SECONDARY_COLOR;
		}

		return mMeta.parseSecondaryColor();
	}

	public ArrayList<Integer> getSectionPageArticleIds() {
		return mSectionPageArticleIds;
	}

	public String getTemplateName() {
		return mTemplateName;
	}


	@Override
	public int hashCode() {
		// Combines the same fields that equals compares, using the usual 31 multiplier, so equal
		// sections get equal hashes.
		int result = mId;
		result = 31 * result + mArticleIds.hashCode();
		result = 31 * result + mName.hashCode();
		result = 31 * result + (mTemplateName != null ? mTemplateName.hashCode() : 0);
		return result;
	}

	public void setArticleIds(ArrayList<Integer> ids) {
		mArticleIds = ids;
	}

	public void setId(int id) {
		mId = id;
	}

	public void setIssue(Issue issue) {
		mIssue = issue;
	}

	public void setMedia(ArrayList<Media> media) {
		mMedia = media;
	}

	public void setMeta(SectionMeta meta) {
		mMeta = meta;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setSectionPageArticleIds(ArrayList<Integer> articleIds) {
		mSectionPageArticleIds = articleIds;
	}

	public void setTemplateName(String value) {
		mTemplateName = value;
	}
	
	/**
	 * A "title" field writes into the same name as "name", so whichever of the two is applied last
	 * wins.
	 */
	@JsonProperty("title")
	public void setTitle(String title) { mName = title; }
}
