/*
 * Holds a title id and an issue id as two ints that Jackson fills from "title_id" and "issue_id"
 * and that Android can pass between components as a Parcelable. Equality, hashing, toString and
 * toLong all use only these two ints. The String constructor and setters use Integer.parseInt, so
 * null or non-numeric text throws NumberFormatException and leaves that field unchanged.
 */
package se.synenia.media.reader.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueIdentifier implements Parcelable {

    @JsonProperty("title_id")
    private int mTitleId = 0;

    @JsonProperty("issue_id")
    private int mIssueId = 0;

    public IssueIdentifier() {
    }

    public IssueIdentifier(int titleId, int issueId) {
        mTitleId = titleId;
        mIssueId = issueId;
    }

    /**
     * Both strings must parse as ints; if the title fails, the issue id is never parsed.
     */
    public IssueIdentifier(String titleId, String issueId) {
        mTitleId = Integer.parseInt(titleId);
        mIssueId = Integer.parseInt(issueId);
    }

    public int getIssueId() {
        return mIssueId;
    }

    public int getTitleId() {
        return mTitleId;
    }

    public void set(int titleId, int issueId) {
        setTitleId(titleId);
        setIssueId(issueId);
    }

    public void set(String titleId, String issueId) {
        setTitleId(titleId);
        setIssueId(issueId);
    }

    /**
     * Copies the values, not the reference, so later changes to the argument do not reach this
     * object.
     */
    public void set(IssueIdentifier issueId) {
        setTitleId(issueId.getTitleId());
        setIssueId(issueId.getIssueId());
    }

    public void setIssueId(int issueId) {
        mIssueId = issueId;
    }

    public void setIssueId(String issueId) {
        this.mIssueId = Integer.parseInt(issueId);
    }

    public void setTitleId(int titleId) {
        mTitleId = titleId;
    }

    public void setTitleId(String titleId) {
        mTitleId = Integer.parseInt(titleId);
    }

    public long toLong() {
        // The title id fills the upper 32 bits and the issue id the lower ones, e.g. title 2 and
        // issue 5 give 2 << 32 | 5 = 8589934597.
        return (((long) mTitleId) << 32) | mIssueId;
    }

    @Override
    public String toString() {
        return "IssueId(" + mTitleId + ", " + mIssueId + ")";
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) return true;
        if (object == null || getClass() != object.getClass()) return false;
        IssueIdentifier that = (IssueIdentifier) object;
        if (mTitleId != that.mTitleId || mIssueId != that.mIssueId) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // For example, title 1 and issue 2 hash to 31 * 1 + 2 = 33.
        return 31 * mTitleId + mIssueId;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, title then issue, must match the read order in the Parcel constructor
        // below, or the two ids arrive swapped.
        dest.writeInt(mTitleId);
        dest.writeInt(mIssueId);
    }

    public IssueIdentifier(Parcel in) {
        mTitleId = in.readInt();
        mIssueId = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<IssueIdentifier> CREATOR = new Parcelable.Creator<IssueIdentifier>() {

        @Override
        public IssueIdentifier createFromParcel(Parcel in) {
            return new IssueIdentifier(in);
        }

        @Override
        public IssueIdentifier[] newArray(int size) {
            return new IssueIdentifier[size];
        }

    };
}
