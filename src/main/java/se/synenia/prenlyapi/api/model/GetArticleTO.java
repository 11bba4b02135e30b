/*
 * Jackson fills the public articles list from the "articles" key, and it stays null when that key
 * is missing.
 */
package se.synenia.prenlyapi.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The articles of one issue.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetArticleTO {
  @JsonProperty("articles")
  public List<ArticleTO> articles;
}
