/*
 * Serves pages and files from a zip archive shipped as a raw resource, so requests can be answered
 * without the network. getCache copies the resource once into the cache directory, under a name
 * built from the user agent. It then opens the copy as a ZipFile that later calls share and looks
 * up an entry for the URI. clear closes the archive and deletes the copy, so the next getCache
 * copies it again; release only closes it.
 */
package wf.rosetta_nomap.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.ui.Screen;

public class PermanentCacheManager {

    public static Context cContext = null;

    public static ZipFile cCacheFile = null;

    public static synchronized InputStream getCache(Uri uri) {
        if (cContext == null) {
            return null;
        }

        // A resource id of -1 means no archive is bundled.
        if (UI.CacheResId == -1) {
            return null;
        }

        if (cCacheFile == null) {
            File cacheFile = new File(cContext.getCacheDir(),
                    "cache."
                            + RequestThread.USER_AGENT.replace("/", "_")
                            + ".zip");
            try {
                // The copy is made only when no file exists under the current user agent's name;
                // an existing file is reused as it is.
                if (!cacheFile.exists()) {
                    try (InputStream fp = cContext.getResources().openRawResource(
                            UI.CacheResId);
                            FileOutputStream fpOut = new FileOutputStream(cacheFile)) {
                        CacheProvider.copyStream(fp, fpOut);
                    }
                }

                cCacheFile = new ZipFile(cacheFile);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return null;
            } catch (IOException ex) {
                ex.printStackTrace();
                // A copy cut short is made again at the next call.
                cacheFile.delete();
                return null;
            }
        }

        String url;
        // A URI whose path ends in a slash maps to its index.html entry.
        if (uri.getPath().endsWith("/")) {
            url = Uri.withAppendedPath(uri, "index.html").toString();
        } else {
            url = uri.toString();
        }

        // Try remove https and http
        url = url.replace("http://", "").replace("https://", "");
        
        // Has width cache
        String screenWidthUrl = Integer.toString(Screen.cWidth) + "/" + url;
        
        Log.d("PCache", screenWidthUrl);

        ZipEntry ze = cCacheFile.getEntry(screenWidthUrl);

        if (ze == null) {
            ze = cCacheFile.getEntry(url);
            Log.d("PCache", url);
            if (ze == null) {
                return null;
            }
        }

        try {
            Log.d("PCache", "Has entry");
            // The stream reads from the shared ZipFile, so closing it in release or clear also
            // closes this stream.
            return cCacheFile.getInputStream(ze);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static synchronized void clear() {
        release();

        if (UI.CacheResId == -1) {
            return;
        }

        // This is null here only if the close in release succeeded; if that close failed, the copy
        // is kept.
        if (cCacheFile == null) {
            File cacheFile = new File(cContext.getCacheDir(),
                    "cache."
                            + RequestThread.USER_AGENT.replace("/", "_")
                            + ".zip");
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        }
    }

    /**
     * cCacheFile is set to null only after a successful close, so a failed close leaves the
     * archive referenced.
     */
    public static void release() {
        if (cCacheFile != null) {
            try {
                cCacheFile.close();
                cCacheFile = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
