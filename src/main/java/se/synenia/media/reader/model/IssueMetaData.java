/*
 * Holds the same JSON shape as IssueMeta: issue label, description, article count and teasers,
 * with unknown properties ignored. It can be built by Jackson, by readJson from a stream, by
 * fromJson from a string, or directly through the all-fields constructor. fromJson logs parse
 * failures and returns null, while readJson passes them to the caller as IOException.
 */
package se.synenia.media.reader.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import se.synenia.media.reader.utils.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueMetaData {

    private static final String TAG = "IssueMetaData";

    @JsonProperty("issue_label")
    private String mIssueLabel;

    @JsonProperty("issue_description")
    private String mIssueDescription;

    @JsonProperty("article_count")
    private int mArticleCount;

    @JsonProperty("teasers")
    private List<Teaser> mTeasers;


    /**
     * The stream is read through a JsonUtils reader bound to this class; parse and I/O errors
     * reach the caller.
     */
    public static IssueMetaData readJson(InputStream jsonStream) throws IOException {
        ObjectReader reader = JsonUtils.newReader(IssueMetaData.class);
        return reader.readValue(jsonStream);
    }
    /**
     * Any exception, including malformed JSON, is logged and turns into a null result.
     */
    public static IssueMetaData fromJson(String json) {
        try {
            return JsonUtils.getObjectMapper().readValue(json, IssueMetaData.class);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public IssueMetaData() {
        // Jackson
    }

    /**
     * Stores the description as given, so unlike setIssueDescription an empty string is kept and
     * not turned into null.
     */
    public IssueMetaData(List<Teaser> teasers, String mIssueLabel,
                         int mArticleCount, String mIssueDescription) {
        super();
        this.mTeasers = teasers;
        this.mIssueLabel = mIssueLabel;
        this.mArticleCount = mArticleCount;
        this.mIssueDescription = mIssueDescription;
    }

    public int getArticleCount() {
        return mArticleCount;
    }

    public String getIssueDescription() {
        return mIssueDescription;
    }
    public String getIssueLabel() {
        return mIssueLabel;
    }

    public List<Teaser> getTeasers() {
        return mTeasers;
    }
    public void setArticleCount(int articleCount) {
        mArticleCount = articleCount;
    }
    /**
     * Maps null and "" to null, so after this call getIssueDescription returns either null or
     * non-empty text.
     */
    public void setIssueDescription(String issueDescription) {
        if (issueDescription != null && issueDescription.length() > 0) {
            mIssueDescription = issueDescription;
        }
        else {
            mIssueDescription = null;
        }
    }

    public void setIssueLabel(String issueLabel) {
        mIssueLabel = issueLabel;
    }

    public void setTeasers(List<Teaser> teasers) {
        mTeasers = teasers;
    }

}
