/*
 * Models a publication title read from a JSON array: its numeric id, name, locale text, template,
 * type, display flags and share limits. readJsonList and writeJsonList share one lazily built
 * mapper that ignores unknown keys and handles Joda types. A private method flattens the nested
 * share_settings object into two counts, and getLocale turns the locale string into a Locale on
 * demand. Callers append issues to a list, and titles compare by id alone.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Title {
  /**
   * Type values compared against getType, for example by TitleGroup when it filters main and
   * insert titles.
   */
  public static final String TYPE_STANDARD = "standard";
  public static final String TYPE_INSERT = "insert";
  private static ObjectMapper sObjectMapper;

  /**
   * The initial values of these flags apply whenever the JSON omits the key, because Jackson
   * starts from the no-argument constructor.
   */
  @JsonProperty("user_searchable")
  private boolean userSearchable = false;

  @JsonProperty("preselected_in_archive")
  private boolean preselectedInArchive = true;

  @JsonProperty("preselected_in_automatic_downloads")
  private boolean preselectedInAutomaticDownloads = false;

  @JsonProperty("visible_in_archive")
  private boolean visibleInArchive = true;

  @JsonProperty("is_user_preferred_option")
  private boolean isUserPreferredOption = false;

  @JsonProperty("visible_in_automatic_downloads")
  private boolean visibleInAutomaticDownloads = true;

  @JsonProperty("uid")
  private int id;

  @JsonProperty("name")
  private String name;

  /**
   * Read and written through the locale-annotated accessors below rather than directly.
   */
  private String locale;

  @JsonProperty("default_template_id")
  private String defaultTemplateId;

  @JsonProperty("type")
  private String type;

  @JsonProperty("slug")
  private String slug;

  @JsonProperty("sortorder")
  private int sortorder;

  private int maxArticleShares;

  private int maxSpreadShares;

  /**
   * Because this field is public, Jackson also reads and writes it under the issues key. The
   * no-argument constructor starts it empty.
   */
  public ArrayList<Issue> issues;

  public Title() {
    issues = new ArrayList<>();
  }

  public Title(ArrayList<Issue> issues, int id, String name, String localeIdentifier,
               String defaultTemplateId, String type, String slug, int sortorder,
               boolean userSearchable, boolean preselectedInArchive,
               boolean preselectedInAutomaticDownloads, boolean
                   visibleInArchive, boolean isUserPreferredOption,
               boolean visibleInAutomaticDownloads, int maxArticleShares, int maxSpreadShares) {
    this.issues = issues;
    this.id = id;
    this.name = name;
    this.locale = localeIdentifier;
    this.defaultTemplateId = defaultTemplateId;
    this.type = type;
    this.slug = slug;
    this.sortorder = sortorder;
    this.userSearchable = userSearchable;
    this.preselectedInArchive = preselectedInArchive;
    this.preselectedInAutomaticDownloads = preselectedInAutomaticDownloads;
    this.visibleInArchive = visibleInArchive;
    this.isUserPreferredOption = isUserPreferredOption;
    this.visibleInAutomaticDownloads = visibleInAutomaticDownloads;
    this.maxArticleShares = maxArticleShares;
    this.maxSpreadShares = maxSpreadShares;
  }

  public static ObjectMapper getObjectMapper() {
    // Created once on first use. Unknown keys are ignored here as well as by the class annotation,
    // and this setting covers every type read through this mapper.
    if (sObjectMapper == null) {
      sObjectMapper = new ObjectMapper();
      sObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      sObjectMapper.registerModule(new JodaModule());
    }

    return sObjectMapper;
  }

  public static List<Title> readJsonList(String json) throws IOException {
    ObjectMapper mapper = getObjectMapper();
    TypeFactory tf = TypeFactory.defaultInstance();
    return mapper.readValue(json, tf.constructCollectionType(List.class, Title.class));
  }

  private int toInt(Integer x) {
    // Turns a missing map entry into zero.
    return x == null ? 0 : x;
  }

  @JsonProperty("share_settings")
  private void unpackShareSettings(Map<String, Integer> shareSettings) {
    maxArticleShares = toInt(shareSettings.get("max_shares_articles"));
    maxSpreadShares = toInt(shareSettings.get("max_shares_spreads"));
  }

  public static String writeJsonList(List<Title> titles) throws IOException {
    ObjectMapper mapper = getObjectMapper();
    return mapper.writeValueAsString(titles);
  }

  public void addIssue(Issue issue) {
    issues.add(issue);
  }

  /**
   * Titles are equal when their ids match; hashCode is derived from the id to match.
   */
  @Override
  public boolean equals(Object object) {
    if (object == this) return true;
    // The instanceof check lets subclass instances match too, as long as the ids agree.
    if (!(object instanceof Title)) return false;

    Title other = (Title) object;
    if (other.getId() != id) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return id;
  }

  public boolean equalsById(int id) {
    return this.id == id;
  }

  public String getDefaultTemplateId() {
    return defaultTemplateId;
  }

  public int getId() {
    return id;
  }

  public Locale getLocale() {
    // Splits on an underscore or a hyphen, so "sv_SE" and "sv-SE" both give Locale("sv", "SE"). A
    // value like "sv", or one with three parts like "zh-Hant-TW", falls back to the device
    // default.
    String[] localeParts = locale.split("_|-");
    if (localeParts.length != 2) {
      return Locale.getDefault();
    }

    return new Locale(localeParts[0], localeParts[1]);
  }

  @JsonProperty("locale")
  public String getLocaleIdentifier() {
    return locale;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    // Returns the id as decimal text; for example, 42 gives "42".
    return Integer.toString(id);
  }

  public boolean getPreselectedInArchive() {
    return preselectedInArchive;
  }

  public boolean getPreselectedInAutomaticDownloads() {
    return preselectedInAutomaticDownloads;
  }

  public String getSlug() {
    return slug;
  }

  public int getSortOrder() {
    return sortorder;
  }

  public String getType() {
    return type;
  }

  public boolean isArticleSharingAllowed() {
    // Any positive count allows sharing. Zero, which includes a count missing from share_settings,
    // disallows it.
    return maxArticleShares > 0;
  }

  public boolean isSpreadSharingAllowed() {
    return maxSpreadShares > 0;
  }

  public boolean isUserPreferredOption() {
    return isUserPreferredOption;
  }

  public boolean isUserSearchable() {
    return userSearchable;
  }

  public boolean isVisibleInArchive() {
    return visibleInArchive;
  }

  public boolean isVisibleInAutomaticDownloads() {
    return visibleInAutomaticDownloads;
  }

  public void setDefaultTemplateId(String defaultTemplateId) {
    this.defaultTemplateId = defaultTemplateId;
  }

  @JsonProperty("locale")
  public void setLocaleIdentifier(String localeIdentifier) {
    locale = localeIdentifier;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setVisibleInArchive(boolean visibleInArchive) {
    this.visibleInArchive = visibleInArchive;
  }

  public void setVisibleInAutomaticDownloads(boolean visibleInAutomaticDownloads) {
    this.visibleInAutomaticDownloads = visibleInAutomaticDownloads;
  }
}
