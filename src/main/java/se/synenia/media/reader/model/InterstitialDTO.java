/*
 * Carries an interstitial's id, name, page list and portrait and landscape scripts, filled by
 * Jackson from JSON, from explicit values or from an Android Bundle. getBundle writes the same
 * five keys the Bundle constructor reads, so an instance can pass through a Bundle and be rebuilt
 * equal to itself, and Serializable lets it travel by Java serialization as well. equals and
 * hashCode use the same five fields, which keeps them consistent when instances serve as map keys
 * or set members.
 */
package se.synenia.media.reader.model;

import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InterstitialDTO implements Serializable {
    /**
     * PARAM_ID, PARAM_NAME, PARAM_PAGES and the two script keys each serve as both the JSON key
     * and the Bundle key for their field.
     */
    public static final String PARAM_ID = "uid";
    @JsonProperty(value = PARAM_ID)
    private String id = "";
    public static final String PARAM_NAME = "name";
    @JsonProperty(value = PARAM_NAME)
    private String name = "";
    public static final String PARAM_TITLE_IDS = "title_ids";
    private static final String PARAM_PAGES = "pages";
    @JsonProperty(value = PARAM_PAGES)
    private ArrayList<Integer> pages = new ArrayList<>();
    public static final String PARAM_SCRIPT_PORTRAIT = "script_portrait";
    @JsonProperty(value = PARAM_SCRIPT_PORTRAIT)
    private String scriptPortrait = null;
    public static final String PARAM_SCRIPT_LANDSCAPE = "script_landscape";
    @JsonProperty(value = PARAM_SCRIPT_LANDSCAPE)
    private String scriptLandscape = null;

    public InterstitialDTO() {}

    /**
     * Bundle.getString and getIntegerArrayList return null for a missing key, so any field absent
     * from the bundle becomes null instead of keeping its empty default.
     */
    public InterstitialDTO(Bundle bundle) {
        id = bundle.getString(PARAM_ID);
        name = bundle.getString(PARAM_NAME);
        pages = bundle.getIntegerArrayList(PARAM_PAGES);
        scriptPortrait = bundle.getString(PARAM_SCRIPT_PORTRAIT);
        scriptLandscape = bundle.getString(PARAM_SCRIPT_LANDSCAPE);
        id = bundle.getString(PARAM_ID);
    }

    public InterstitialDTO(String id, String name, ArrayList<Integer> pages,
                           String scriptPortrait, String scriptLandscape) {
        this.id = id;
        this.name = name;
        this.pages = pages;
        this.scriptPortrait = scriptPortrait;
        this.scriptLandscape = scriptLandscape;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares with getClass rather than instanceof, so a subclass instance never equals a
        // plain InterstitialDTO.
        if (o == null || getClass() != o.getClass()) return false;
        InterstitialDTO that = (InterstitialDTO) o;
        return Objects.equals(id, that.id) &&
            Objects.equals(name, that.name) &&
            Objects.equals(pages, that.pages) &&
            Objects.equals(scriptPortrait, that.scriptPortrait) &&
            Objects.equals(scriptLandscape, that.scriptLandscape);
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_ID, id);
        bundle.putString(PARAM_NAME, name);
        bundle.putIntegerArrayList(PARAM_PAGES, pages);
        bundle.putString(PARAM_SCRIPT_PORTRAIT, scriptPortrait);
        bundle.putString(PARAM_SCRIPT_LANDSCAPE, scriptLandscape);
        return bundle;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Integer> getPages() {
        return pages;
    }

    public String getScriptLandscape() {
        return scriptLandscape;
    }

    public String getScriptPortrait() {
        return scriptPortrait;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal instances give equal hash codes; a
        // null field adds 0 inside Objects.hash.
        return Objects.hash(id, name, pages, scriptPortrait, scriptLandscape);
    }
}
