/*
 * Holds string constants, each a dotted Service.method name grouped by a service prefix such as
 * App, Issue, Device or User. Callers can refer to these names instead of repeating literal
 * strings.
 */
package se.synenia.media.reader.net;

/**
 * Fields of an interface are implicitly public static final, so each value is a compile-time
 * constant that is inlined into the classes using it. Changing a value means recompiling those
 * classes.
 */
public interface Methods {
    String APP_GET_CONFIGURATION = "App.getConfiguration";
    String APP_GET_CUSTOM_STRINGS = "App.getCustomStrings";
    String APP_VALIDATE_RECEIPT = "App.validateReceipt";
    String APP_GET_PRODUCT_IDENTIFIERS = "App.getProductIdentifiers";
    String ARTICLE_GET = "Article.get";
    String ARTICLE_GET_WITH_DOCUMENT = "Article.getWithDocument";
    String ISSUE_GET = "Issue.get";
    String ISSUE_GET_COLLECTION = "Issue.getCollection";
    String ISSUE_GET_META = "Issue.getMeta";
    String ISSUE_GET_LATEST = "Issue.getLatest";
    String ISSUE_HAS_ACCESS = "Issue.hasAccess";
    String DEVICE_REPORT = "Device.report";
    /**
     * The constant name and its value differ. The string sent is "Device.purchase", so renaming
     * the constant leaves the value unchanged.
     */
    String DEVICE_VALIDATE_IAP = "Device.purchase";
    String DEVICE_SUPPORT_CODE = "Device.supportCode";
    String DEVICE_REGISTER_PUSH = "Device.registerPush";
    String DEVICE_UNREGISTER_PUSH = "Device.unregisterPush";
    String DEVICE_REGISTER_SILENT_PUSH = "Device.registerSilentPush";
    String DEVICE_UNREGISTER_SILENT_PUSH = "Device.unregisterSilentPush";
    /**
     * The value ends in "getBundleToken" even though the constant name is shorter. Callers get the
     * full string.
     */
    String ISSUE_GET_BUNDLE = "Issue.getBundleToken";
    String TEMPLATE_INFO_GET = "Template.getInfo";
    String TITLE_GET_ALL_ACTIVE_ADS = "Title.getAllActiveAds";
    String USER_GET_INFO = "User.getInfo";
    String USER_GET_TOKEN = "User.getToken";
    String USER_GET_TOKEN_BY_AUTHORIZATION_CODE = "User.getTokenByAuthorizationCode";
    String USER_IS_TOKEN_VALID = "User.isTokenValid";
    String USER_UPDATE_ACCESS_TOKEN = "User.updateAccessToken";
    String USER_GET_TOKEN_BY_ACCESS_TOKEN = "User.getTokenByAccessToken";
    String SHARING_SHARE_ARTICLE = "Sharing.shareArticle";
    String SHARING_SHARE_SPREAD = "Sharing.shareSpread";
    String ISSUE_GET_FOR_CAROUSEL = "Issue.getForCarousel";
    String ISSUE_SEARCH = "Issue.Search";
    String TITLES_GET_ALL_AVAILABLE = "Title.getAllAvailable";
    String TITLE_GROUPS_GET_ALL_AVAILABLE = "Title.getAllAvailableTitleGroups";
}
