/*
 * Holds an issue's label, description, article count and teaser list as read from JSON, with
 * unknown JSON properties ignored. A stream can be read with readJson, which passes I/O and parse
 * errors to the caller, or a string with fromJson, which logs any failure and returns null.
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
public class IssueMeta {

    private static final String TAG = "IssueMeta";

    @JsonProperty("issue_label")
    private String mIssueLabel;

    @JsonProperty("issue_description")
    private String mIssueDescription;

    @JsonProperty("article_count")
    private int mArticleCount;

    @JsonProperty("teasers")
    private List<Teaser> mTeasers;


    /**
     * Reads one object from the stream through a reader that JsonUtils builds for this class;
     * errors propagate as IOException.
     */
    public static IssueMeta readJson(InputStream jsonStream) throws IOException {
        ObjectReader reader = JsonUtils.newReader(IssueMeta.class);
        return reader.readValue(jsonStream);
    }
    /**
     * Every exception is caught and logged, so callers must treat null as "could not parse".
     */
    public static IssueMeta fromJson(String json) {
        try {
            return JsonUtils.getObjectMapper().readValue(json, IssueMeta.class);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public IssueMeta() {
        // Jackson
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
     * Empty text is stored as null, so a description is either null or non-empty.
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
