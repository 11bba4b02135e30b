/*
 * Deserializes a small settings object that tells whether context tokens are enabled and which API
 * URL to use; when the JSON leaves them out it is disabled with an empty URL. Equality compares
 * both fields and requires the exact same class, so a subclass instance never equals it.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContextToken {
    @JsonProperty("enabled")
    private boolean enabled = false;
    @JsonProperty("api_url")
    private String apiUrl = "";

    public String getApiUrl() {
        return apiUrl;
    }

    public boolean isEnabled() {
        return enabled;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContextToken that = (ContextToken) o;
        return enabled == that.enabled &&
                Objects.equals(apiUrl, that.apiUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, apiUrl);
    }
}
