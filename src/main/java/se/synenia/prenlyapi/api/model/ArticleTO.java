/*
 * Jackson model of one article, with public fields bound to the snake_case JSON keys and unknown
 * keys ignored.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArticleTO {
  /**
   * The defaults, -1 for ids and empty strings for the type and category fields, remain when the
   * JSON leaves those keys out.
   */
  @JsonProperty("id")
  public int id = -1;
  @JsonProperty("type")
  public String type = "";
  @JsonProperty("template")
  public String templateName;
  @JsonProperty("sub_type")
  public String subType = "";
  @JsonProperty("category")
  public String category = "";
  @JsonProperty("category_name")
  public String categoryName = "";
  @JsonProperty("title_id")
  public int titleId = -1;
  @JsonProperty("parent_article_id")
  public int parentArticleId = -1;
  @JsonProperty("name")
  public String name;
  @JsonProperty("section_slug")
  public String sectionSlug;
  @JsonProperty("slug")
  public String slug;
  @JsonProperty("title")
  public String title;
  @JsonProperty("last_modified")
  public DateTime lastModified;
  @JsonProperty("media")
  public final List<ThumbnailTO> media = new ArrayList<>();
  @JsonProperty("videos")
  public final List<VideoTO> videos = new ArrayList<>();
  @JsonProperty("lead")
  public String lead;
  @JsonProperty("content")
  public String content;
  /**
   * Typed as Object, so Jackson stores whatever JSON shape arrives, such as a map for an object or
   * a list for an array.
   */
  @JsonProperty("document")
  public Object document;
  @JsonProperty("document_format")
  public String documentFormat;
  @JsonProperty("external_id")
  public String externalId;
  @JsonProperty("linked_article_id")
  public String linkedArticleId;
  @JsonProperty("template_data")
  public Map<String, Object> templateData;
  @JsonProperty("document_schema")
  public String documentSchema;

  @JsonGetter("template_data")
  public Map<String, Object> getTemplateData() {
    return templateData;
  }

  /**
   * Jackson sends template_data here. An explicit JSON null becomes an empty HashMap, and any
   * other value must be a JSON object, which Jackson yields as a Map, or the cast fails. A missing
   * key leaves the field null.
   */
  @JsonSetter("template_data")
  public void setTemplateData(Object value) {
    templateData = (value == null) ? new HashMap<>() : (Map<String, Object>) value;
  }
}
