/*
 * Gives models a free-form template_data map, read and written under that JSON key, and a way to
 * merge newer data into it.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for models that carry template data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class TemplateModel implements Serializable {
  @JsonProperty("template_data")
  private Map<String, Object> mTemplateData;

  @JsonGetter("template_data")
  public Map<String, Object> getTemplateData() {
    return mTemplateData;
  }

  @JsonSetter("template_data")
  public void setTemplateData(Object loadedData) {
    // An explicit null in the JSON becomes an empty map. When the key is absent, the setter is
    // never called and the field stays null.
    mTemplateData = loadedData != null ? (Map<String, Object>) loadedData
        : new HashMap<String, Object>();
  }

  public void update(TemplateModel updatedTemplateModel) {
    // Merges key by key. For example, {a:1, b:2} updated with {b:3, c:4} gives {a:1, b:3, c:4}.
    // Keys missing from the update are kept, and a null update map changes nothing.
    if (updatedTemplateModel.mTemplateData != null) {
      if (mTemplateData == null) {
        mTemplateData = new HashMap<>();
      }

      for (String key : updatedTemplateModel.mTemplateData.keySet()) {
        Object value = updatedTemplateModel.mTemplateData.get(key);
        mTemplateData.put(key, value);
      }
    }
  }
}
