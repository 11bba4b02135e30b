/*
 * Holds one in-app product record that Jackson reads from JSON, binding each snake_case key to a
 * public field and ignoring unknown keys; equals treats two records as the same only when all six
 * fields match.
 */
package se.synenia.media.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown=true)
public class InAppProducts {
    @JsonProperty("package_name")
    public String packageNam = null;

    @JsonProperty("product_name")
    public String productName = null;

    @JsonProperty("purchase_type")
    public String purchaseType = null;

    @JsonProperty("purchase_kind")
    public String purchaseKind = null;

    @JsonProperty("title_ids")
    public List<Integer> titleIds = null;

    @JsonProperty("active")
    public boolean active = false;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InAppProducts)) return false;
        InAppProducts that = (InAppProducts) o;
        if (!Objects.equals(this.packageNam, that.packageNam)) return false;
        if (!Objects.equals(this.productName, that.productName)) return false;
        if (!Objects.equals(this.purchaseType, that.purchaseType)) return false;
        if (!Objects.equals(this.purchaseKind, that.purchaseKind)) return false;
        // List equality depends on order, so title ids [1, 2] and [2, 1] make two records unequal,
        // while two null lists count as equal.
        if (!Objects.equals(this.titleIds, that.titleIds)) return false;
        return active == that.active;
    }
}
