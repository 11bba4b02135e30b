/*
 * Jackson model of one title offered to the user, bound from snake_case keys with unknown keys
 * ignored. Most fields map one-to-one to a JSON key, but the nested share_settings object is
 * flattened: Jackson passes it to unpackShareSettings, which copies two counts into plain int
 * fields. Getters expose the values, and equals and hashCode give the class value semantics.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AvailableTitlesTO {

  /**
   * Bound from the JSON key uid, not id.
   */
  @JsonProperty("uid")
  private int id;

  @JsonProperty("name")
  private String name;

  @JsonProperty("slug")
  private String slug;

  @JsonProperty("locale")
  private String locale;

  @JsonProperty("default_template_id")
  private String defaultTemplateId;

  @JsonProperty("type")
  private String type;

  /**
   * No key binds to these directly; only unpackShareSettings sets them, so both stay 0 when
   * share_settings is absent.
   */
  private int maxArticleShares;
  private int maxSpreadShares;

  /**
   * Boolean flags default to false when their keys are missing.
   */
  @JsonProperty("visible_in_archive")
  private boolean visibleInArchive;

  @JsonProperty("preselected_in_archive")
  private boolean preselectedInArchive;

  @JsonProperty("visible_in_automatic_downloads")
  private boolean visibleInAutomaticDownloads;

  @JsonProperty("preselected_in_automatic_downloads")
  private boolean preselectedInAutomaticDownloads;

  @JsonProperty("is_user_preferred_option")
  private boolean isUserPreferredOption;

  @JsonProperty("user_searchable")
  private boolean isUserSearchable;

  @JsonProperty("sortorder")
  private int sortorder;

  /**
   * Dates are kept as the raw strings from the JSON and are not parsed here.
   */
  @JsonProperty("latest_publish_date")
  private String latestPublishDate;

  @JsonProperty("latest_publish_date_including_versions")
  private String latestPublishDateIncludingVersions;

  /**
   * Turns a missing map entry into 0 so that unboxing a null Integer cannot throw.
   */
  private int toInt(Integer value) {
    return value == null ? 0 : value.intValue();
  }

  /**
   * The method is private but annotated, so Jackson calls it with the share_settings object as a
   * String-to-Integer map. For {"max_shares_articles": 5} the article count becomes 5 and the
   * spread count 0, because the missing key yields null and toInt maps that to 0.
   */
  @JsonProperty("share_settings")
  private void unpackShareSettings(Map<String, Integer> shareSettings) {
    maxArticleShares = toInt(shareSettings.get("max_shares_articles"));
    maxSpreadShares = toInt(shareSettings.get("max_shares_spreads"));
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public int getMaxArticleShares() {
    return maxArticleShares;
  }

  public int getMaxSpreadShares() {
    return maxSpreadShares;
  }

  public boolean isVisibleInArchive() {
    return visibleInArchive;
  }

  public boolean isPreselectedInArchive() {
    return preselectedInArchive;
  }

  public boolean isVisibleInAutomaticDownloads() {
    return visibleInAutomaticDownloads;
  }

  public boolean isPreselectedInAutomaticDownloads() {
    return preselectedInAutomaticDownloads;
  }

  public boolean isUserPreferredOption() {
    return isUserPreferredOption;
  }

  public boolean isUserSearchable() {
    return isUserSearchable;
  }

  public int getSortorder() {
    return sortorder;
  }

  public String getLatestPublishDate() {
    return latestPublishDate;
  }

  public String getLatestPublishDateIncludingVersions() {
    return latestPublishDateIncludingVersions;
  }

  public String getSlug() {
    return slug;
  }

  public String getLocale() {
    return locale;
  }

  public String getDefaultTemplateId() {
    return defaultTemplateId;
  }

  public String getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    AvailableTitlesTO that = (AvailableTitlesTO) o;
    // Compares every field, primitives with == and objects with Objects.equals, so two null
    // strings count as equal.
    return   id == that.id
        && maxArticleShares == that.maxArticleShares
        && maxSpreadShares == that.maxSpreadShares
        && visibleInArchive == that.visibleInArchive
        && preselectedInArchive == that.preselectedInArchive
        && visibleInAutomaticDownloads == that.visibleInAutomaticDownloads
        && preselectedInAutomaticDownloads == that.preselectedInAutomaticDownloads
        && isUserPreferredOption == that.isUserPreferredOption
        && isUserSearchable == that.isUserSearchable
        && sortorder == that.sortorder
        && Objects.equals(defaultTemplateId, that.defaultTemplateId)
        && Objects.equals(name, that.name)
        && Objects.equals(slug, that.slug)
        && Objects.equals(locale, that.locale)
        && Objects.equals(type, that.type)
        && Objects.equals(latestPublishDate, that.latestPublishDate)
        && Objects.equals(latestPublishDateIncludingVersions, that.latestPublishDateIncludingVersions);
  }

  @Override
  public int hashCode() {
    // Hashes only fields that equals also compares, so objects that are equal under equals always
    // share a hash.
    return Objects.hash(id, name, slug, locale, defaultTemplateId, type, maxArticleShares, maxSpreadShares,
        visibleInArchive, preselectedInArchive, visibleInAutomaticDownloads, preselectedInAutomaticDownloads,
        isUserPreferredOption, sortorder, latestPublishDate, latestPublishDateIncludingVersions);
  }
}
