/*
 * Loads localized text and URL entries from the stored custom content JSON once, into a map keyed
 * by a locale path such as "sv-SE", and answers lookups by key and locale. The static getString
 * and getUrl helpers go through the lazily created singleton. It tries the most specific locale
 * path first and works down to the language alone, and the helpers return a caller-supplied
 * default when nothing is found.
 */
package se.synenia.media.reader.model;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import se.synenia.media.reader.utils.StorageUtils;

public class CustomContentCollection  {
    /**
     * Created on the first getInstance call and never rebuilt, so later changes to the stored
     * content are not seen by this instance.
     */
    private static CustomContentCollection instance;
    /**
     * The outer key is a top-level locale path from the JSON; the inner map goes from entry key to
     * its content.
     */
    private Map<String, Map<String, CustomContent>> languageMap;

    private CustomContentCollection() {
        languageMap = new HashMap<>();

        populate(getJson());
    }

    /**
     * Joins the components into one path and looks the key up in that single language map; returns
     * null when either the language or the key is missing.
     */
    private CustomContent getContent(String key, List<String> languageKeys) {
        Map<String, CustomContent> language = getLanguage(languageKeys);
        if (language == null) {
            return null;
        }
        return language.get(key);
    }

    /**
     * Worked case: for Locale sv_SE the stack holds [sv, SE], so it tries "sv-SE", pops SE, then
     * tries "sv", and returns null after that. A locale with no parts gives an empty stack and
     * null.
     */
    private CustomContent getContent(String key, Locale locale) {

        CustomContent customContent = null;
        Stack<String> localeComponents = getLocaleComponents(locale);

        // Fall back from the most specific locale ("sv-SE-x") to the least specific ("sv")
        while (customContent == null && !localeComponents.isEmpty()) {

            customContent = getContent(key, localeComponents);

            localeComponents.pop();
        }

        return customContent;
    }

    public static CustomContentCollection getInstance() {
        if (instance == null) {
            instance = new CustomContentCollection();
        }

        return instance;
    }

    private String getJson() {
        return StorageUtils.loadCustomContent();

    }

    private Map<String, CustomContent> getLanguage(List<String> languageKeys) {

        // TextUtils.join walks the Stack in insertion order with the language first, which makes
        // the path read "sv-SE" rather than "SE-sv".
        String path = TextUtils.join("-", languageKeys);

        return languageMap.get(path);
    }

    /**
     * Pushes only non-empty parts, in the order language, country, variant, so the top of the
     * stack is always the most specific part present.
     */
    private static Stack<String> getLocaleComponents(Locale locale) {

        Stack<String> components = new Stack<>();

        String language = locale.getLanguage();
        if (language != null && !language.isEmpty()) {
            components.push(language);
        }

        String country = locale.getCountry();
        if (country != null && !country.isEmpty()) {
            components.push(country);
        }

        String variant = locale.getVariant();
        if (variant != null && !variant.isEmpty()) {
            components.push(variant);
        }

        return components;
    }

    public static String getString(Context context, String key, int defaultResId) {

        Locale locale = context.getResources().getConfiguration().locale;
        String defaultValue = context.getString(defaultResId);

        return getString(key, defaultValue, locale);
    }

    public static String getString(Context context, String key, String defaultValue) {

        Locale locale = context.getResources().getConfiguration().locale;

        return getString(key, defaultValue, locale);
    }

    /**
     * An entry whose value is empty counts as missing, so the default is returned for both a null
     * and an empty value.
     */
    public static String getString(String key, String defaultValue, Locale locale) {
        String value = getString(key, locale);

        if (value == null || value.isEmpty()) {
            return defaultValue;
        }

        return value;
    }

    public static String getString(String key, Locale locale) {
        CustomContent customContent = getInstance().getContent(key, locale);
        return customContent != null ? customContent.getValue() : null;
    }

    public static URL getUrl(String key, URL defaultValue, Locale locale) {

        URL url = getUrl(key, locale);

        if (url == null) {
            return defaultValue;
        }

        return url;
    }

    /**
     * Only entries typed "url" become a URL, so a text entry under the same key gives null. An
     * unparsable value throws MalformedURLException, an IOException, which is caught here and
     * yields null.
     */
    public static URL getUrl(String key, Locale locale) {

        URL url = null;

        try {
            CustomContent customContent = getInstance().getContent(key, locale);

            if (customContent != null && customContent.getType().equals(CustomContent.StringType.URL)) {
                url = new URL(customContent.getValue());
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return url;
    }

    /**
     * Expects a JSON object whose keys are locale paths, each mapping entry keys to objects with
     * string_type and string_value. Null input leaves the map empty, so every lookup returns null.
     * A failure in readValue is printed and also leaves the map empty.
     */
    @SuppressWarnings("unchecked")
    private void populate(String json) {

        if (json == null) {
            return;
        }

        ObjectMapper objectMapper = new ObjectMapper();

        try {
            Map<String, Object> wrapper = objectMapper.readValue(json, Map.class);

            for (String keyLanguage : wrapper.keySet()) {

                Map<String, Map> mapLanguage = (Map<String, Map>) wrapper.get(keyLanguage);

                Map<String, CustomContent> langContents = new LinkedHashMap<>();

                for (String keyFiller : mapLanguage.keySet()) {

                    Map<String, Object> mapFiller = mapLanguage.get(keyFiller);

                    CustomContent filler = objectMapper.convertValue(mapFiller, CustomContent.class);

                    langContents.put(keyFiller, filler);
                }

                languageMap.put(keyLanguage, langContents);
            }

        } catch (IOException exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Entry keys for text lookups through getString; each must match a key in the custom content
     * JSON.
     */
    public class StringKey {

        public static final String ACTIVATE_HERE = "text_activate_here";

        public static final String ALREADY_HAVE_SUBSCRIPTION = "text_already_have_subscription";

        public static final String CREATE_ACCOUNT_INFO = "text_create_account_info";

        public static final String LOGIN_HEADLINE = "text_login_headline";

        public static final String LOGIN_LEAD = "text_login_lead";

        public static final String NEEDS_SUBSCRIPTION_BUTTON = "text_needs_subscription_button";

        public static final String NEEDS_SUBSCRIPTION_HEADER = "text_needs_subscription_header";

        public static final String NEEDS_SUBSCRIPTION_LEAD = "text_needs_subscription_lead";

        public static final String PLACEHOLDER_LOGIN_PASSWORD = "placeholder_login_password";

        public static final String PLACEHOLDER_LOGIN_USERNAME = "placeholder_login_username";

        public static final String PURCHASE_HEADER = "text_in_app_products_header";

        public static final String PURCHASE_LEAD = "text_in_app_products_lead";

        public static final String PURCHASE_LOGIN_PROMPT = "text_purchase_login_prompt";

        public static final String TEXT_SELECT_PREFERRED_TITLE_HEADER = "text_select_preferred_title_header";
    }

    /**
     * Entry keys for link lookups through getUrl, which returns only entries typed as a URL.
     */
    public class URLKey {

        public static final String ACTIVATE = "external_link_activate";

        public static final String CREATE_ACCOUNT = "external_link_create_account";

        public static final String FORGOT_PASSWORD = "external_link_forgot_password";

        public static final String LOGIN = "external_link_log_in";

        public static final String NEEDS_SUBSCRIPTION = "external_link_needs_subscription";

    }

}
