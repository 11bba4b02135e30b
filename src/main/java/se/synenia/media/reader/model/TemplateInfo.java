/*
 * Describes one downloadable template: the id, name, checksum and last-modified time come from
 * JSON, while code sets the title id and the new-version flag. listFromJson turns a JSON array
 * into a list through one shared mapper that understands Joda DateTime. The JSON constructor
 * parses the timestamp string itself. Equality compares id, checksum and title id, so two entries
 * with the same id but different checksums count as different.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateInfo {
  private String mId;
  private String mName;
  private DateTime mLastModified;
  private String mChecksum;
  private boolean mHasNewVersion;
  /**
   * Stays -1 for objects built from JSON, because only the five-argument constructors and
   * setTitleId assign it.
   */
  private int mTitleId = -1;
  private static ObjectMapper mObjectMapper;

  @SuppressWarnings("unused")
  @JsonCreator
  public TemplateInfo(@JsonProperty("id") String id,
                      @JsonProperty("name") String name,
                      @JsonProperty("checksum") String checksum,
                      @JsonProperty("last_modified") String lastModified) {
    mName = name;
    mChecksum = checksum;
    // DateTime.parse expects ISO-8601 text. A string in any other format makes construction throw,
    // and Jackson then reports an error for the whole list.
    mLastModified = DateTime.parse(lastModified);
    mId = id;
  }

  public TemplateInfo(String id, String name, String checksum, DateTime lastModified, int titleId) {
    mId = id;
    mName = name;
    mChecksum = checksum;
    mLastModified = lastModified;
    mTitleId = titleId;
  }

  public TemplateInfo(String id, String name, String checksum, String lastModified, int titleId) {
    mName = name;
    mChecksum = checksum;
    mLastModified = DateTime.parse(lastModified);
    mId = id;
    mTitleId = titleId;
  }

  public static ObjectMapper getObjectMapper() {
    // Created on first use and reused by every later caller. The JodaModule lets the mapper handle
    // DateTime values.
    if (mObjectMapper == null) {
      mObjectMapper = new ObjectMapper();
      mObjectMapper.registerModule(new JodaModule());
    }

    return mObjectMapper;
  }

  public static List<TemplateInfo> listFromJson(String json) throws IOException {
    ObjectMapper mapper = TemplateInfo.getObjectMapper();
    TypeFactory tf = TypeFactory.defaultInstance();
    // The collection type makes Jackson build TemplateInfo elements through the annotated
    // constructor instead of plain maps.
    return mapper.readValue(json, tf.constructCollectionType(List.class, TemplateInfo.class));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TemplateInfo that = (TemplateInfo) o;

    if (mTitleId != that.mTitleId) return false;
    if (!mChecksum.equals(that.mChecksum)) return false;
    return mId.equals(that.mId);
  }

  public String getChecksum() {
    return mChecksum;
  }

  public String getId() {
    return mId;
  }

  public DateTime getLastModified() {
    return mLastModified;
  }

  public String getName() {
    return mName;
  }

  public int getTitleId() {
    return mTitleId;
  }

  public boolean hasNewVersion() {
    return mHasNewVersion;
  }

  @Override
  public int hashCode() {
    int result = mName.hashCode();
    result = 31 * result + mChecksum.hashCode();
    result = 31 * result + mTitleId;
    return result;
  }

  public void setHasNewVersion(boolean hasNewVersion) {
    mHasNewVersion = hasNewVersion;
  }

  public void setId(String id) {
    mId = id;
  }

  public void setTitleId(int titleId) {
    mTitleId = titleId;
  }

}
