/*
 * Groups titles by kind, reading a JSON array of groups that each carry a type string and a list
 * of title ids. readJsonList also resolves those ids against a supplied title list, while
 * readJsonListWithoutTitles leaves the resolved list empty. Both log a read failure and return
 * null. GroupType converts between the type string and its constant, and getTitles narrows the
 * resolved titles to standard or insert types.
 */
package se.synenia.media.reader.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.utils.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TitleGroup {

  private static final String TAG = "TitleGroup";

  @JsonProperty("type")
  private String type = "";
  @JsonProperty("title_ids")
  public List<Integer> titleIds = new ArrayList<Integer>();
  /**
   * Filled only by readJsonList; no JSON key maps to it.
   */
  private List<Title> titles = new ArrayList<Title>();

  public static List<TitleGroup> readJsonList(String json, List<Title> allTitles) {
    List<TitleGroup> titleGroups = null;

    try {
      titleGroups = JsonUtils.getObjectMapper().readValue(json,
          TypeFactory.defaultInstance().constructCollectionType(List.class, TitleGroup.class));

      // Titles are added in the order of allTitles, not of titleIds. An id with no matching title
      // is skipped, and an id listed twice adds that title twice.
      for (TitleGroup group : titleGroups) {
        for (Title title : allTitles) {
          for (int groupTitle : group.titleIds) {
            if (groupTitle == title.getId()) {
              group.titles.add(title);
            }
          }
        }
      }

    } catch (IOException e1) {
      Log.e(TAG, e1.getMessage(), e1);
    }

    return titleGroups;
  }

  public static List<TitleGroup> readJsonListWithoutTitles(String json) {
    List<TitleGroup> titleGroups = null;

    try {
      titleGroups = JsonUtils.getObjectMapper().readValue(json,
          TypeFactory.defaultInstance().constructCollectionType(List.class, TitleGroup.class));

    } catch (IOException e1) {
      Log.e(TAG, e1.getMessage(), e1);
    }

    return titleGroups;
  }

  public enum GroupType {
    applicationTitles, subscriptionTitles, adminUserTitles, all;

    /**
     * Unrecognised strings, including the empty default of type, map to all. toString maps all
     * back to "all", which fromString reads as all again.
     */
    public static GroupType fromString(String type) {
      switch (type) {
        case "application_titles":
          return GroupType.applicationTitles;

        case "subscription_titles":
          return GroupType.subscriptionTitles;

        case "adminuser_titles":
          return GroupType.adminUserTitles;

        default:
          return GroupType.all;
      }
    }

    public static String toString(GroupType titleType) {
      switch (titleType) {
        case applicationTitles:
          return "application_titles";

        case subscriptionTitles:
          return "subscription_titles";

        case adminUserTitles:
          return "adminuser_titles";

        default:
          return "all";
      }
    }
  }

  public enum TitleType {
    main, insert, all
  }

  public GroupType getGroupType() {
    return GroupType.fromString(type);
  }

  public String getGroupTypeAsString() {
    return type;
  }

  public List<Integer> getTitleIds() {
    return titleIds;
  }

  public List<Title> getTitles() {
    return getTitles(TitleType.all);
  }

  public List<Title> getTitles(TitleType filterTitleType) {
    List<Title> filteredTitles = new ArrayList<>();

    if (filterTitleType == TitleType.main) {
      for (Title title : titles) {
        if (Title.TYPE_STANDARD.equals(title.getType())) {
          filteredTitles.add(title);
        }
      }

    } else if (filterTitleType == TitleType.insert) {
      for (Title title : titles) {
        if (Title.TYPE_INSERT.equals(title.getType())) {
          filteredTitles.add(title);
        }
      }

    } else {
      // Returns the group's own list rather than a copy, so changes the caller makes alter the
      // group. The filtered cases return a new list.
      return titles;
    }

    return filteredTitles;
  }
}
