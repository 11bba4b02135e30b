/*
 * Static helpers for path strings and for whole-file reads, writes and existence checks. basename,
 * dirname and extension split at the last '/' or '\\', so both separator styles work. The read and
 * write methods catch exceptions, log them and report failure as null or false.
 */
package se.synenia.media.reader.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtility
{
    private static final String TAG = "FileUtility";

    public static String basename(String path)
    {
        int iSep1 = path.lastIndexOf('/');
        int iSep2 = path.lastIndexOf('\\');
        // The larger index picks whichever separator comes last, e.g. "a\\b/c.txt" gives 3 and so
        // "c.txt"; -1 returns the path whole.
        int iSep  = Math.max(iSep1, iSep2);

        if (iSep >= 0)
        {
            path = path.substring(iSep + 1);
        }

        return path;
    }

    public static String dirname(String path)
    {
        int iSep1 = path.lastIndexOf('/');
        int iSep2 = path.lastIndexOf('\\');
        int iSep  = Math.max(iSep1, iSep2);

        // A path with no separator, or only a leading one as in "/x", yields "/".
        if (iSep > 0)
        {
            return path.substring(0, iSep);
        }
        else
        {
            return "/";
        }
    }

    /**
     * Returns the file name extension of path, without the leading ".".
     *
     * @param path The full path to the file or just the file name.
     *
     * @return file name extension, or the empty string, if it has no name extension.
     */
    public static String extension(String path)
    {
        // Searching only the basename keeps dots in directory names out, e.g. "v1.2/readme" gives
        // "".
        String name = basename(path);
        int    i    = name.lastIndexOf('.');

        if (i >= 0)
        {
            return name.substring(i + 1);
        }

        return "";
    }

    public static String fileGetContents(String absoluteFilePath)
    {
        return fileGetContents(absoluteFilePath, false);
    }

    public static String fileGetContents(String absoluteFilePath, boolean silent)
    {
        String contents = null;

        try
        {
            File           file   = new File(absoluteFilePath);
            FileInputStream stream = new FileInputStream(absoluteFilePath);

            // The buffer is sized from the file length; bytes are decoded with the default
            // charset.
            byte[] data = new byte[(int)file.length()];

            stream.read(data);
            stream.close();

            contents = new String(data);
        }
        catch (Exception e)
        {
            // Any failure leaves contents null; silent only suppresses the log entry.
            if (!silent) Log.e(TAG, e.getMessage(), e);
        }

        return contents;
    }

    public static boolean filePutContents(String absoluteFilePath, String content)
    {
        try
        {
            // FileWriter creates or truncates the file.
            FileWriter writer = new FileWriter(absoluteFilePath);
            writer.write(content);
            writer.flush();
            writer.close();
            return true;
        }
        catch (IOException e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return false;
    }

    public static boolean filesExist(String basePath, String... paths)
    {
        // A separator is added if missing, so ("/data", "a.pdf") checks "/data/a.pdf"; no paths at
        // all returns true.
        if (!basePath.endsWith("/") && !basePath.endsWith("\\"))
        {
            basePath += "/";
        }

        for (String path : paths)
        {
            File f = new File(basePath + path);

            if (!f.exists())
            {
                return false;
            }
        }

        return true;
    }

    public static String removeExtension(String filePath)
    {
        // Cuts at the last dot in the whole path; null passes through.
        if ((filePath != null) && filePath.contains("."))
        {
            return filePath.substring(0, filePath.lastIndexOf("."));
        }
        else
        {
            // No extension or no filename supplied
            return filePath;
        }
    }
}
