/*
 * Manages the reader's on-disk store of titles, issues, articles, media, templates, start pages
 * and app-wide JSON files under one root directory, which getRoot resolves once and caches. Path
 * builders concatenate string paths of the form root/titleId/issueId/, with media/ and templates/
 * subfolders, each ending in a slash so file names can be appended directly. Load and save methods
 * read and write UTF-8 text at those paths, while Jackson, Gson and org.json turn it into model
 * objects. Media type detection reads a file's first and last bytes and compares them with known
 * signatures. Many methods log and return null, an empty result or false on failure instead of
 * throwing.
 */
package se.synenia.media.reader.utils;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.model.Article;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.MediaType;
import se.synenia.media.reader.model.Title;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

public class StorageUtils {
    /**
     * Size of the copy buffer unzipStream allocates once and reuses for every entry it extracts.
     */
    public static final int UNZIP_BUFFER_SIZE = 65536;
    private static final String TAG = StorageUtils.class.getSimpleName();
    /**
     * Names joined onto the root, title or issue paths; directory names carry a trailing slash so
     * callers can append file names without adding a separator.
     */
    private static final String MEDIA_DIR = "media/";
    private static final String STARTPAGE_DIR = "startpage/";
    private static final String SCHEMAS_DIR = "schemas/";
    private static final String APP_CONFIG_FILE_NAME = "app_config.json";
    private static final String CUSTOM_CONTENT_FILE_NAME = "custom_content.json";
    private static final String TITLES_LIST_FILE_NAME = "titles.json";
    private static final String TITLE_GROUPS_LIST_FILE_NAME = "titles_groups.json";
    /**
     * Passed as the type argument to getExternalFilesDir and, on fallback, as the child name under
     * the internal files directory.
     */
    private static final String EXTERNAL_FILES_DIR = "/publications/";
    private static final String TEMPLATE_FILE_NAME = "index.mustache";
    private static final String TEMPLATES_DIR = "templates/";
    private static final String ISSUE_FILE_NAME = "issue.json";
    private static final String ARTICLES_FILE_NAME = "articles.json";
    private static final String ISSUE_META_FILENAME = "issue_meta.json";

    /**
     * Cached root, null until getRoot resolves it or setRoot assigns it; every path builder
     * depends on it.
     */
    private static File rootDirectory = null;

    /**
     * Binary multiples, each 1024 times the previous; BigInteger is used because ONE_ZB and ONE_YB
     * exceed the range of long.
     */
    public static final BigInteger ONE_KB_BI = BigInteger.valueOf(1024);
    public static final BigInteger ONE_MB_BI = ONE_KB_BI.multiply(ONE_KB_BI);
    public static final BigInteger ONE_GB_BI = ONE_KB_BI.multiply(ONE_MB_BI);
    public static final BigInteger ONE_TB_BI = ONE_KB_BI.multiply(ONE_GB_BI);
    public static final BigInteger ONE_PB_BI = ONE_KB_BI.multiply(ONE_TB_BI);
    public static final BigInteger ONE_EB_BI = ONE_KB_BI.multiply(ONE_PB_BI);
    public static final BigInteger ONE_ZB = ONE_KB_BI.multiply(ONE_EB_BI);
    public static final BigInteger ONE_YB = ONE_KB_BI.multiply(ONE_ZB);

    /**
     * Picks the largest unit from EB down whose integer quotient is non-zero and truncates the
     * remainder, so 1,572,864 bytes gives 1 MB and 1023 gives "1023 bytes". Sizes of a zettabyte
     * or more stay in EB, e.g. 2^70 bytes gives "1024 EB". Zero or negative sizes never produce a
     * positive quotient and fall through to bytes, e.g. "-2048 bytes".
     */
    public static String byteCountToDisplaySize(BigInteger size)
    {
        String displaySize;

        if (size.divide(ONE_EB_BI).compareTo(BigInteger.ZERO) > 0)
        {
            displaySize = String.valueOf(size.divide(ONE_EB_BI)) + " EB";
        } else if (size.divide(ONE_PB_BI).compareTo(BigInteger.ZERO) > 0)
        {
            displaySize = String.valueOf(size.divide(ONE_PB_BI)) + " PB";
        } else if (size.divide(ONE_TB_BI).compareTo(BigInteger.ZERO) > 0)
        {
            displaySize = String.valueOf(size.divide(ONE_TB_BI)) + " TB";
        } else if (size.divide(ONE_GB_BI).compareTo(BigInteger.ZERO) > 0)
        {
            displaySize = String.valueOf(size.divide(ONE_GB_BI)) + " GB";
        } else if (size.divide(ONE_MB_BI).compareTo(BigInteger.ZERO) > 0)
        {
            displaySize = String.valueOf(size.divide(ONE_MB_BI)) + " MB";
        } else if (size.divide(ONE_KB_BI).compareTo(BigInteger.ZERO) > 0)
        {
            displaySize = String.valueOf(size.divide(ONE_KB_BI)) + " KB";
        } else
        {
            displaySize = String.valueOf(size) + " bytes";
        }
        return displaySize;
    }

    /**
     * Compares byte array to int array.
     * Returns false if {@code to - from} is not equal to {@code ints.length}.
     * @param bytes bytes to test
     * @param from low endpoint (inclusive) of the bytes range
     * @param to high endpoint (exclusive) of the bytes range
     * @param ints array to test against
     * @return true if equal, false if not
     */
    public static boolean bytesEqual(byte[] bytes, int from, int to, int ... ints) {
        // The length check only guarantees ints can be indexed; bytes can still throw
        // IndexOutOfBoundsException when to exceeds its length, which getActualMediaType catches.
        if (ints.length != to - from) return false;

        for (int i = from, j = 0; i < to; i++, j++) {
            // Each int is narrowed to byte so values from 0x80 up match Java's signed bytes; 0x89
            // becomes -119, the same value a file byte 0x89 reads as.
            if (bytes[i] != (byte) ints[j]) return false;
        }
        return true;
    }

    /**
     * FileOutputStream truncates an existing target file, and try-with-resources closes both
     * streams even when a read or write throws, after which the exception propagates.
     */
    public static void copyFile(String fromPath, String toPath) throws IOException
    {
        try (
                InputStream in = new FileInputStream(fromPath);
                OutputStream out = new FileOutputStream(toPath);
        )
        {
            // Transfer bytes from in to out
            byte[] buf = new byte[4 * 1024]; // 4K buffer
            int len;
            // read returns -1 at end of stream, which ends the loop; the buffer is never empty, so
            // a zero-length read does not occur here.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Collects the "uid" of each entry in the stored titles list and deletes only root
     * subdirectories whose names match one of them. When the list is missing or does not parse,
     * titleIds stays empty and nothing is deleted; an entry lacking a uid is logged and skipped on
     * its own.
     */
    public static void deleteAllTitlesOnDisk() {
        List<String> titleIds = new ArrayList<>();
        String titlesListJsonString = StorageUtils.loadTitlesList();
        if (titlesListJsonString == null) {
            Log.d(TAG, "Couldn´t get titleslist.");
        }
        JSONArray listTitlesJson = null;
        try {
            if (titlesListJsonString != null)
                listTitlesJson = new JSONArray(titlesListJsonString);
        } catch (JSONException e) {
            Log.d(TAG, "Couldn´t get JSONArray. " + e.toString());
        }
        if (listTitlesJson != null) {
            for (int i = 0; i < listTitlesJson.length(); i++) {
                try {
                    JSONObject descr = listTitlesJson.getJSONObject(i);
                    // org.json's getString coerces a numeric uid to its string form, which lets it
                    // equal a directory name built from an int title id.
                    String titleId = descr.getString("uid");
                    titleIds.add(titleId);
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        }
        File rootFile = getRoot();
        if (rootFile == null)
            return;
        // listFiles returns null when the root is not a directory or cannot be read.
        File[] rootContent = rootFile.listFiles();
        if (rootContent == null)
            return;

        for (File file : rootContent) {
            // The isDirectory test keeps top-level files even if one happened to share a uid's
            // name.
            if (titleIds.contains(file.getName()) && file.isDirectory()) {
                if (!deleteFile(file))
                    Log.d(TAG, "Could not delete dir", new Exception());
            }
        }
    }

    /**
     * Removes app_config.json from the root directory; when the file is absent or cannot be
     * removed the method only logs, and any exception is caught and logged.
     */
    public static void deleteAppConfig() {
        try {
            File rootFile = StorageUtils.getRoot();
            if (StorageUtils.isStorageReadable() && rootFile != null) {

                File configDir = new File(rootFile.getAbsolutePath() + "/");
                File configFile = new File(configDir, APP_CONFIG_FILE_NAME);
                if (!configFile.delete())
                    Log.d(TAG, "Could not delete config");
            }
            else
            {
                Log.e(TAG, "No external storage available", new Exception());
            }
        } catch (Exception e) {
            Log.d(TAG, "Could not delete config. " + e.toString());
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. The first child that
     * cannot be removed stops the walk and returns false, leaving the remaining entries and the
     * parent in place.
     */
    public static boolean deleteFile(File file) {
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();

            for (File listFile : listFiles) {
                boolean success = StorageUtils.deleteFile(listFile);
                if (!success) {
                    return false;
                }
            }
        }

        return file.delete();
    }

    public static void deleteIssue(IssueIdentifier identifier) {
        // For root "/r", title 7 and issue 42 this is "/r/7/42/"; non-directories are left alone,
        // and the delete result is not checked.
        File issueDir = new File(getIssueDir(identifier));
        if (!issueDir.isDirectory()) {
            return;
        }

        deleteFile(issueDir);
    }

    /**
     * Reports whether primary external storage is mounted read-write, independent of where the
     * cached root lives.
     */
    private static boolean externalStorageAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Reads up to 16 header bytes and tests the PNG, PDF and WEBP signatures in that order, then
     * JPEG, which also needs the last two bytes. Returns null for an unreadable or empty file, or
     * when nothing matches. A mismatch returns early, so a short file throws only when its leading
     * bytes match a signature past its end: a 6-byte file starting with the four RIFF bytes
     * reaches index 8 in the WEBP test, throws, and yields null.
     */
    public static MediaType getActualMediaType(File mediaFile) {
        byte[] head = readHeaderBytes(mediaFile);
        if (head.length == 0) {
            return null;
        }

        MediaType mediaType = null;

        try {
            if (bytesEqual(head,  0,  8, 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)) {
                // PNG: 89 50 4e 47 0d 0a 1a 0a
                mediaType = MediaType.PNG;
            } else if (bytesEqual(head,  0,  4, 0x25, 0x50, 0x44, 0x46)) {
                // PDF: 25 50 44 46 (%PDF)
                mediaType = MediaType.PDF;
            } else if (bytesEqual(head,  0,  4, 0x52, 0x49, 0x46, 0x46)
                    && bytesEqual(head,  8, 12, 0x57, 0x45, 0x42, 0x50)) {
                // WEBP: 52 49 46 46 ?? ?? ?? ?? 57 45 42 50
                mediaType = MediaType.WEBP;
            } else {
                // The tail is read only after every header test fails, saving a second file open
                // for the other formats.
                byte[] tail = readTailBytes(mediaFile, 2);
                if (bytesEqual(head, 0, 2, 0xff, 0xd8)
                        && bytesEqual(tail, 0, 2, 0xff, 0xd9)) {
                    // JPEG: ff d8 ... ff d9
                    mediaType = MediaType.JPEG;
                }
            }
        } catch (IndexOutOfBoundsException ignored) {
            //Consider byte array size missmatches as general failure to decode media type
        }

        return mediaType;
    }

    public static MediaType getActualMediaType(String mediaFilePath) {
        return getActualMediaType(new File(mediaFilePath));
    }

    /**
     * Resolves the file through the issue's media directory, e.g. "/r/7/42/media/" plus mediaName.
     */
    public static MediaType getActualMediaType(IssueIdentifier identifier, String mediaName) {
        File mediaFile = getMediaFile(identifier, mediaName);
        return getActualMediaType(mediaFile);
    }

    public static MediaType getActualMediaType(IssueIdentifier identifier, Media media) {
        File mediaFile = getMediaFile(identifier, media);
        return getActualMediaType(mediaFile);
    }

    /**
     * Jackson reads articles.json into a List of Article; a missing file gives an empty mutable
     * list, while parse or read failures propagate as IOException.
     */
    public static List<Article> getArticlesFromDisk(IssueIdentifier identifier) throws IOException {
        File articlesFile = new File(getIssueDir(identifier) + ARTICLES_FILE_NAME);

        if (articlesFile.exists()) {
            return JsonUtils.getObjectMapper().readValue(
                    new FileInputStream(articlesFile),
                    TypeFactory.defaultInstance().constructCollectionType(List.class, Article.class));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Issue directories sit directly under their title directory; the trailing slash lets
     * ISSUE_FILE_NAME and similar names be appended directly.
     */
    public static String getIssueDir(IssueIdentifier identifier) {
        return getTitleDir(identifier.getTitleId()) + identifier.getIssueId() + "/";
    }

    /**
     * Issue metadata shares the issue directory rather than having a subfolder.
     */
    public static String getIssueMetaDir(IssueIdentifier identifier) {
        return getIssueDir(identifier);
    }

    /**
     * Sums every root subdirectory except schemas and startpage, so title folders, including their
     * templates and media, are counted, while top-level files such as the JSON configs are not.
     */
    public static String getIssuesStorageSizeInFormat() {
        BigInteger size = BigInteger.ZERO;

        File rootFolder = getRoot();
        if (rootFolder == null)
            return byteCountToDisplaySize(size);
        File[] rootContent = rootFolder.listFiles();
        if (rootContent != null)
        {
            for (File folder : rootContent) {
                if (!folder.isDirectory())
                    continue;
                if (folder.getName().equals("schemas") || folder.getName().equals("startpage"))
                    continue;
                size = size.add(sizeOfDirectory(folder));
            }
        }
        return byteCountToDisplaySize(size);
    }

    /**
     * Returns the name of each subdirectory of the root in listFiles order, which the platform
     * does not guarantee; an unreadable storage state or missing root gives an empty list.
     */
    public static List<String> getLocallyStoredTitleIds() {
        List<String> titleIds = new ArrayList<>();
        File rootFile = getRoot();
        if (!isStorageReadable() || rootFile == null) {
            Log.e(TAG, "No external storage available", new Exception());
            return titleIds;
        }

        // This is the root itself, rebuilt from its absolute path.
        File rootDir = new File(rootFile.getAbsolutePath() + "/");
        if (!rootDir.isDirectory()) {
            return titleIds;
        }

        for (File subDir : rootDir.listFiles()) {
            if (subDir.isDirectory()) {
                try {
                    titleIds.add(subDir.getName());
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return titleIds;
    }

    /**
     * For title 7 and issue 42 this is "/r/7/" plus "42/media/", giving "/r/7/42/media/".
     */
    public static String getMediaDir(IssueIdentifier identifier)
    {
        return getTitleDir(identifier.getTitleId()) + getRelativeMediaDir(identifier.getIssueId());
    }

    public static File getMediaFile(IssueIdentifier identifier, String mediaName) {
        return new File(getMediaPath(identifier, mediaName));
    }

    public static File getMediaFile(IssueIdentifier identifier, Media media) {
        return StorageUtils.getMediaFile(identifier, media.getFilename());
    }

    public static String getMediaPath(IssueIdentifier identifier, String mediaName) {
        return getMediaDir(identifier) + mediaName;
    }

    public static String getMediaPath(IssueIdentifier identifier, Media media) {
        return getMediaPath(identifier, media.getFilename());
    }

    /**
     * Relative to the title directory, so callers can resolve it against getTitleBaseUrl; issue 42
     * gives "42/media/".
     */
    public static String getRelativeMediaDir(int issueId) {
        return issueId + "/" + MEDIA_DIR;
    }

    /**
     * Also relative to the title directory, matching the layout getTemplateDir builds absolutely.
     */
    public static String getRelativeTemplateDir(String templateName) {
        return TEMPLATES_DIR + templateName + "/";
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, in which case a child
     * of the internal files directory is used. That fallback directory is not created here;
     * loadJsonFromFile and the save methods create it with mkdirs. When both sources are null
     * nothing is cached, so the next call tries again.
     */
    private static File getRoot() {
        if (rootDirectory != null)
            return rootDirectory;
        rootDirectory = SyneniaReaderApplication.getInstance().getExternalFilesDir(EXTERNAL_FILES_DIR);
        if (rootDirectory == null) {
            // Use the internal storage if external is not available.
            File filesDir = SyneniaReaderApplication.getInstance().getFilesDir();
            if (filesDir == null)
                return null;
            rootDirectory = new File(filesDir, EXTERNAL_FILES_DIR);
        }
        return rootDirectory;
    }

    /**
     * Returns null without a root, while getRootPath returns an empty string in that case.
     */
    public static String getRootDir() {
        File rootFile = getRoot();
        if (rootFile == null)
            return null;
        return rootFile.getAbsolutePath();
    }

    private static String getRootPath() {
        File rootFile = getRoot();
        if (rootFile == null)
            return "";
        return rootFile.getAbsolutePath();
    }

    public static String getSchemaPath(String name) {
        return getSchemasDir() + name;
    }

    /**
     * Schemas live in a shared folder under the root, outside any title, so
     * getIssuesStorageSizeInFormat skips them by name.
     */
    public static String getSchemasDir() {
        return getRootDir() + "/" + SCHEMAS_DIR;
    }

    public static String getStartpageDir() {
        return getRootDir() + "/" + STARTPAGE_DIR;
    }

    /**
     * Each named start page has its own folder, e.g. "front" gives "/r/startpage/front/".
     */
    public static String getStartpageDir(String startPageName) {
        return getRootDir() + "/" + STARTPAGE_DIR + startPageName + "/";
    }

    /**
     * Measures the entire root, including app-wide JSON files, schemas and start pages; any
     * exception during the walk yields the text "No data" instead of a size.
     */
    public static String getStorageSizeInFormat()
    {
        File rootFolder = getRoot();
        if (rootFolder == null)
            return "No date";
        try
        {
            return byteCountToDisplaySize(sizeOfDirectory(rootFolder));
        } catch (Exception e)
        {
            return "No data";
        }
    }

    /**
     * Reports the state of the volume holding the root. Before KitKat there is no per-path query,
     * so the root is assumed mounted; KitKat uses Environment.getStorageState(File), and Lollipop
     * onward uses getExternalStorageState(File). MEDIA_UNKNOWN without a root makes both
     * isStorageReadable and isStorageWritable false.
     */
    private static String getStorageState(){
        File rootFile = getRoot();
        if (rootFile == null) {
            return Environment.MEDIA_UNKNOWN;
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.KITKAT) {
            return Environment.MEDIA_MOUNTED;
        } else if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            return Environment.getStorageState(rootFile);
        } else {
            return Environment.getExternalStorageState(rootFile);
        }
    }

    /**
     * Title 7 and template "basic" give "/r/7/templates/basic/", the directory unzipTemplate
     * extracts into.
     */
    public static String getTemplateDir(int titleId, String templateName) {
        return getTitleDir(titleId) + TEMPLATES_DIR + templateName + "/";
    }

    public static String getTemplateRootDir(int titleId) {
        return getTitleDir(titleId) + TEMPLATES_DIR;
    }

    /**
     * The zip sits beside its extracted directory, e.g. "/r/7/templates/basic.zip".
     */
    public static String getTemplateZipPath(int titleId, String templateName) {
        return getTitleDir(titleId) + TEMPLATES_DIR + templateName + ".zip";
    }

    public static String getThumbnailDir(IssueIdentifier identifier) {
        return getIssueDir(identifier);
    }

    public static String getTitleBaseUrl(int titleId) {
        return "file://" + getTitleDir(titleId);
    }

    public static String getTitleDir(int titleId) {
        return getRootDir() + "/" + titleId + "/";
    }

    public static boolean isStorageReadable() {
        String state = getStorageState();
        // Read-only mounts count as readable, so the save methods, which check this rather than
        // isStorageWritable, also proceed on a read-only volume.
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isStorageWritable() {
        String state = getStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isTemplateDownloaded(int titleId, String templateName) {
        File dir = new File(getTemplateDir(titleId, templateName));
        // Only checks that the extracted directory exists, not that it holds TEMPLATE_FILE_NAME;
        // loadTemplateFromDisk checks that file separately.
        return new File(dir.getAbsolutePath()).exists() && dir.exists();
    }

    public static boolean issueExists(IssueIdentifier identifier) {
        // An issue counts as stored once issue.json exists, whether or not its articles or media
        // have been saved.
        File issueFile = new File(getIssueDir(identifier) + ISSUE_FILE_NAME);
        return issueFile.exists();
    }

    public static String loadAppConfig() {
        return loadJsonFromFile(APP_CONFIG_FILE_NAME);
    }

    public static String loadCustomContent() {
        return loadJsonFromFile(CUSTOM_CONTENT_FILE_NAME);
    }

    /**
     * Returns null when the root is missing or issue.json is absent. The title id is set from the
     * identifier rather than taken from the JSON, and read or parse errors propagate as
     * IOException.
     */
    public static Issue loadIssueFromDisk(IssueIdentifier identifier)
            throws IOException {
        File rootFile = getRoot();
        if (rootFile == null || !rootFile.exists()) {
            return null;
        }

        File issueFile = new File(getIssueDir(identifier) + ISSUE_FILE_NAME);
        if (issueFile.exists()) {
            Issue issue = Issue.readJson(new FileInputStream(issueFile));
            issue.setTitleId(identifier.getTitleId());
            return issue;
        } else {
            return null;
        }
    }

    /**
     * Same null rules as loadIssueFromDisk, reading issue_meta.json from the issue directory.
     */
    public static IssueMetaData loadIssueMetaFromDisk(IssueIdentifier identifier)
            throws IOException {
        File rootFile = getRoot();
        if (rootFile == null || !rootFile.exists()) {
            return null;
        }

        File issueMetaFile = new File(getIssueMetaDir(identifier) + ISSUE_META_FILENAME);
        if (issueMetaFile.exists()) {
            return IssueMetaData.readJson(new FileInputStream(issueMetaFile));
        } else {
            return null;
        }
    }

    /**
     * Resolves names directly in the root and creates the root as a side effect when it is
     * missing. Returns null when storage is unreadable, the root is unknown or the file does not
     * exist; an empty file gives an empty string.
     */
    private static String loadJsonFromFile(String jsonFileName) {
        if (jsonFileName == null) {
            return null;
        }

        File rootFile = getRoot();
        if (StorageUtils.isStorageReadable() && rootFile != null) {
            File dir = new File(rootFile.getAbsolutePath() + "/");
            if (!dir.exists())
                dir.mkdirs();

            File file = new File(dir, jsonFileName);
            return readFileToString(file);
        } else {
            Log.e(TAG, "No external storage available", new Exception());
        }
        return null;
    }

    public static String loadTemplateFromDisk(int titleId, String templateName)
            throws FileNotFoundException {
        File templateFile = new File(getTemplateDir(titleId, templateName) + TEMPLATE_FILE_NAME);
        // isFile also rejects a directory at that path, so the exception names the absolute path
        // that was expected.
        if (!templateFile.isFile()) {
            throw new FileNotFoundException(templateFile.getAbsolutePath());
        }
        return readFileToString(templateFile);
    }

    public static String loadTitleGroupList() {
        return loadJsonFromFile(TITLE_GROUPS_LIST_FILE_NAME);
    }

    public static String loadTitlesList() {
        return loadJsonFromFile(TITLES_LIST_FILE_NAME);
    }

    public static boolean mediaExists(IssueIdentifier identifier, String mediaFileName) {
        try {
            // A missing file simply gives false; exceptions while building the path are logged and
            // also give false.
            File mediaFile = new File(getMediaDir(identifier) + mediaFileName);
            return mediaFile.exists();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Lines are joined with "\n" and the final line ending is dropped, so "a\r\nb\n" becomes
     * "a\nb". A missing file gives null; a read error is logged and returns whatever was read
     * before it.
     */
    public static String readFileToString(File file) {
        if (!file.exists()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));

            String line;
            boolean first = true;
            while ((line = br.readLine()) != null) {
                if (!first) {
                    sb.append("\n");
                }
                first = false;
                sb.append(line);
            }
        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        return sb.toString();
    }

    /**
     * Read media header bytes and return in a byte array.
     * @param source source file
     * @return content of the file
     */
    public static byte[] readHeaderBytes(File source) {
        // Sixteen bytes cover every signature getActualMediaType tests, the furthest reaching
        // offset 12.
        return readHeaderBytes(source, 16);
    }

    /**
     * Read a specified number of media header bytes and return them in a byte array.
     * @param source source file
     * @param length numbers of bytes to read
     * @return content of the file
     */
    public static byte[] readHeaderBytes(File source, int length) {
        try (FileInputStream fis = new FileInputStream(source)){
            byte[] buf = new byte[length];
            // read returns -1 for an empty file
            buf = Arrays.copyOf(buf, Math.max(0, fis.read(buf)));
            return buf;
        } catch (IOException e) {
            //Consider IO exception as if file is unable to be read
            return new byte[0];
        }
    }

    /**
     * Read media header bytes and return them in a byte array.
     * @param identifier identifier of the file's issue
     * @param mediaFilename file name of the media
     * @return content of the file
     */
    public static byte[] readHeaderBytes(IssueIdentifier identifier, String mediaFilename) {
        return readHeaderBytes(getMediaFile(identifier, mediaFilename));
    }

    /**
     * Read media header bytes and return them in a byte array.
     * @param identifier identifier of the file's issue
     * @param media media object
     * @return content of the file
     */
    public static byte[] readHeaderBytes(IssueIdentifier identifier, Media media) {
        return readHeaderBytes(getMediaFile(identifier, media.getFilename()));
    }

    /**
     * Read media tail bytes and return in a byte array.
     * @param source source file
     * @return content of the file
     */
    public static byte[] readTailBytes(File source) {
        return readTailBytes(source, 16);
    }

    /**
     * Read a specified number of media tail bytes and return them in a byte array.
     * @param source source file
     * @param length numbers of bytes to read
     * @return content of the file
     */
    public static byte[] readTailBytes(File source, int length) {
        try (RandomAccessFile raf = new RandomAccessFile(source, "r")){
            // Clamping the offset to zero makes files shorter than length read from the start: a
            // 10-byte file with length 16 seeks to 0 and returns all 10 bytes.
            long offset = Math.max(0L, raf.length() - length);
            raf.seek(offset);

            byte[] buf = new byte[length];
            // read returns -1 for an empty file
            buf = Arrays.copyOf(buf, Math.max(0, raf.read(buf)));
            return buf;
        } catch (IOException e) {
            //Consider IO exception as if file is unable to be read
            return new byte[0];
        }
    }

    /**
     * Read media tail bytes and return them in a byte array.
     * @param identifier identifier of the file's issue
     * @param mediaFilename file name of the media
     * @return content of the file
     */
    public static byte[] readTailBytes(IssueIdentifier identifier, String mediaFilename) {
        return readTailBytes(getMediaFile(identifier, mediaFilename));
    }

    /**
     * Read media tail bytes and return them in a byte array.
     * @param identifier identifier of the file's issue
     * @param media media object
     * @return content of the file
     */
    public static byte[] readTailBytes(IssueIdentifier identifier, Media media) {
        return readTailBytes(getMediaFile(identifier, media.getFilename()));
    }

    public static void saveAppConfig(String json) {
        saveJsonToFile(json, APP_CONFIG_FILE_NAME);
    }

    /**
     * Creates the whole title and issue path with mkdirs if needed, then overwrites articles.json;
     * write failures are only logged by writeStringToFile.
     */
    public static void saveArticlesToDisk(IssueIdentifier identifier, String json) {
        if (!isStorageReadable())
        {
            Log.e(TAG, "No external storage available", new Exception());
            return;
        }
        File issueDir = new File(getIssueDir(identifier));
        if (!issueDir.exists()) {
            issueDir.mkdirs();
        }
        File articlesFile = new File(issueDir, ARTICLES_FILE_NAME);
        StorageUtils.writeStringToFile(json, articlesFile);
    }

    public static void saveCustomContent(String json) {
        saveJsonToFile(json, CUSTOM_CONTENT_FILE_NAME);
    }

    /**
     * Same pattern as saveArticlesToDisk, writing issue_meta.json into the shared issue directory.
     */
    public static void saveIssueMetaToDisk(IssueIdentifier identifier, String json) {
        if (!isStorageReadable())
        {
            Log.e(TAG, "No external storage available", new Exception());
            return;
        }
        File issueDir = new File(getIssueMetaDir(identifier));
        if (!issueDir.exists()) {
            issueDir.mkdirs();
        }
        File issueMetaFile = new File(issueDir, ISSUE_META_FILENAME);
        StorageUtils.writeStringToFile(json, issueMetaFile);
    }

    /**
     * Writing issue.json is what makes issueExists report the issue as stored.
     */
    public static void saveIssueToDisk(IssueIdentifier identifier, String json) {
        if (!isStorageReadable())
        {
            Log.e(TAG, "No external storage available", new Exception());
            return;
        }
        File issueDir = new File(getIssueDir(identifier));
        if (!issueDir.exists()) {
            issueDir.mkdirs();
        }
        File issueFile = new File(issueDir, ISSUE_FILE_NAME);
        StorageUtils.writeStringToFile(json, issueFile);
    }

    /**
     * Shared by the app-wide save methods; files go straight into the root, which is created first
     * if it is missing.
     */
    private static void saveJsonToFile(String json, String fileName) {
        File rootFile = getRoot();
        if (!isStorageReadable() || rootFile == null)
        {
            Log.e(TAG, "No external storage available", new Exception());
            return;
        }
        File dir = new File(rootFile.getAbsolutePath() + "/");
        if (!dir.exists())
            dir.mkdirs();

        File file = new File(dir, fileName);
        StorageUtils.writeStringToFile(json, file);
    }

    public static void saveTitleGroupList(String json) {
        saveJsonToFile(json, TITLE_GROUPS_LIST_FILE_NAME);
    }

    public static void saveTitleList(List<Title> titles) throws IOException {
        // Serialization happens before any file access, so an IOException from writeJsonList
        // leaves the existing titles list untouched.
        saveJsonToFile(Title.writeJsonList(titles), TITLES_LIST_FILE_NAME);
    }

    /**
     * Replaces the cached root used by every path builder; passing null makes the next getRoot
     * resolve it again.
     */
    public static void setRoot(File dir) {
        rootDirectory = dir;
    }

    /**
     * A plain file gives its own length, a directory gives the recursive sum of its contents, and
     * a path that is neither, such as a missing one, gives zero.
     */
    public static BigInteger sizeOfDirectory(File dir) {
        BigInteger size = BigInteger.ZERO;
        if (dir.isFile())
        {
            return new BigInteger(dir.length() + "", 10);
        }
        if (dir.isDirectory())
            for (File file : dir.listFiles()) {
                if (file.isFile())
                    size = size.add(new BigInteger(file.length() + "", 10));
                else
                    size = size.add(sizeOfDirectory(file));
            }
        return size;
    }

    public static boolean startPageDataExists(String startPageName)
    {
        // getStartpageDir already ends in a slash, so this path has a double separator, which File
        // collapses.
        File dir = new File(getStartpageDir() + "/" + startPageName);
        if (dir.isDirectory()) {
            //An archive.meta file lists the pages referenced by the startpage; all of them must exist.
            File metaFile = new File(dir.getPath() + "/archive.meta");
            // Without archive.meta an existing directory counts as complete; with one, every page
            // listed under "content" must exist relative to the directory.
            if(metaFile.exists())
            {
                List<String> pages;
                try {
                    // "content" is read as a JSON array of relative page paths; if the key is
                    // absent, Gson returns null for the null element and the page check is
                    // skipped.
                    JsonElement json = new JsonParser().parse(new FileReader(metaFile)).getAsJsonObject().get("content");
                    Type pageListType = new TypeToken<List<String>>() {}.getType();
                    pages = (List<String>) new Gson().fromJson(json, pageListType);
                } catch (IOException e) {
                    Log.d(TAG, "Could not read startpage meta file");
                    return false;
                }
                if(pages != null) {
                    for (String page : pages) {
                        if (!(new File(dir.getPath() + "/" + page).exists())) {
                            return false;
                        }
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public static boolean thumbnailExists(IssueIdentifier identifier, String thumbnailFileName) {
        try {
            // Looks in the issue directory, where getThumbnailDir points.
            File thumbnailFile = new File(getThumbnailDir(identifier) + thumbnailFileName);
            return  thumbnailFile.exists();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * This overload looks in the media directory through mediaExists, unlike the two-argument
     * form, which uses the issue directory.
     */
    public static boolean thumbnailExists(IssueInfo issueInfo) {
        if (issueInfo == null) {
            return false;
        }

        Media thumbnail = issueInfo.getThumbnail();
        if (thumbnail == null) {
            return false;
        }

        return mediaExists(issueInfo.getIdentifier(), thumbnail.getFilename());
    }

    /**
     * Deletes any existing extraction directory first so files from an earlier extraction cannot
     * remain. Each entry is resolved against extractRoot and skipped if its canonical path falls
     * outside it; directory entries are created so empty folders survive, and file entries
     * overwrite any existing file. A failure writing one entry is logged and extraction moves on
     * to the next, while failures reading the zip itself propagate.
     */
    public static void unzipStream(InputStream stream, String extractRoot, boolean closeStream) throws IOException {
        File outputDir = new File(extractRoot);
        if(outputDir.exists()) {
            StorageUtils.deleteFile(outputDir);
        }

        ZipInputStream zin = new ZipInputStream(stream);
        try {
            byte[] buf = new byte[UNZIP_BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // An entry such as "../x" resolves outside outputDir and is skipped;
                // getCanonicalPath can throw IOException, which ends the whole extraction.
                File target = new File(extractRoot, entry.getName());
                // Skip entries that would be written outside the extraction directory
                if (!isInsideDir(outputDir, target)) {
                    Log.e(TAG, "Skipping zip entry outside target dir: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    //Extract directories (so we keep empty)
                    File dir = new File(extractRoot, entry.getName());
                    dir.mkdirs();
                } else {
                    //Extract file
                    File outFile = new File(extractRoot, entry.getName());

                    File dir = outFile.getParentFile();
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }
                    if (!outFile.exists()) {
                        outFile.createNewFile();
                    }

                    try (final FileOutputStream fout = new FileOutputStream(outFile, false)) {
                        int size;
                        // zin.read returns -1 at the end of the current entry, not of the whole
                        // archive, so this loop copies exactly one entry.
                        while ((size = zin.read(buf)) != -1) {
                            fout.write(buf, 0, size);
                        }
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "zipmedia file not found " + e.getMessage(), e);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        } finally {
            // With closeStream false the caller keeps ownership of the source stream and must
            // close it.
            if (closeStream) {
                zin.close();
            }
        }
    }

    /**
     * The appended separator stops a sibling sharing a prefix from matching, so
     * "templates/basic2/x" is not inside "templates/basic". The directory itself, e.g. an entry
     * named "./", also fails because its canonical path has no trailing separator.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Returns null when no zip has been downloaded; otherwise the file stream is handed over with
     * closeStream true so extraction closes it.
     */
    public static String unzipTemplate(int titleId, String templateName) throws IOException {
        String path = getTemplateZipPath(titleId, templateName);
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        return unzipTemplate(titleId, templateName, new FileInputStream(file), true);
    }

    /**
     * Returns the extraction directory, the same path isTemplateDownloaded checks.
     */
    public static String unzipTemplate(int titleId, String templateName, final InputStream source, boolean closeStream) throws IOException {
        final String dirPath = getTemplateDir(titleId, templateName);
        unzipStream(source, dirPath, closeStream);

        return dirPath;
    }

    /**
     * Truncates the file and writes the string as UTF-8; errors are logged, not thrown, so callers
     * cannot tell whether the write succeeded. A null string throws inside write after the file
     * has already been truncated to empty.
     */
    public static void writeStringToFile(String string, File file) {
        try {
            final BufferedWriter fileWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)
                    );
            fileWriter.write(string);
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
