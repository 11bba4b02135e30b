/*
 * Value object with no setters for one interstitial ad of a title: an id, a name, the page numbers
 * it applies to, and separate portrait and landscape scripts. Equality and hashing cover all six
 * fields, so two ads built at different times compare equal when their content matches.
 */
package se.synenia.media.reader.ads.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class InterstitialAd {
    private String id;
    private String name;
    private List<Integer> pages;
    private int titleId;
    private String scriptPortrait;
    private String scriptLandscape;

    /**
     * Stores the pages list by reference, so later changes the caller makes to that list show
     * through in this ad.
     */
    public InterstitialAd(String id, String name, List<Integer> pages, int titleId, String scriptPortrait, String scriptLandscape) {
        this.id = id;
        this.name = name;
        this.pages = pages;
        this.titleId = titleId;
        this.scriptPortrait = scriptPortrait;
        this.scriptLandscape = scriptLandscape;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InterstitialAd that = (InterstitialAd) o;
        return titleId == that.titleId &&
                Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(pages, that.pages) &&
                Objects.equals(scriptPortrait, that.scriptPortrait) &&
                Objects.equals(scriptLandscape, that.scriptLandscape);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a copy so callers cannot change the stored pages; pages must be non-null, since
     * copying a null list throws.
     */
    public List<Integer> getPages() {
        return new ArrayList<>(pages);
    }

    public String getScriptLandscape() {
        return scriptLandscape;
    }

    public String getScriptPortrait() {
        return scriptPortrait;
    }

    public int getTitleId() {
        return titleId;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, keeping the equals/hashCode contract
        // for use in sets and as map keys.
        return Objects.hash(id, name, titleId, pages, scriptPortrait, scriptLandscape);
    }

    @Override
    public String toString() {
        return "InterstitialAd{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", titleId=" + titleId +
                ", pages=" + pages +
                ", scriptPortrait='" + scriptPortrait + '\'' +
                ", scriptLandscape='" + scriptLandscape + '\'' +
                '}';
    }
}
