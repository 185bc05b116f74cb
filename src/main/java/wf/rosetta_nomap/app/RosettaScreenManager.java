/*
 * Caches at most three built screens, keyed by the path of their base URI, in a list whose order
 * decides which screen is dropped. getScreen removes the screen it returns, so a screen is held
 * either by the cache or by its caller. putScreen stores only fetch-cached documents. It disposes
 * an earlier screen stored under the same path, or else the one at index 0 when the cache is full.
 * Paths listed in cHighPriorities stay at the end of the list, farthest from eviction.
 */
package wf.rosetta_nomap.app;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.Screen;

public class RosettaScreenManager {
  
  static public int MAX_SCREEN_CACHE = 3;
  static public ArrayList<Screen> cScreens = new ArrayList<Screen>(MAX_SCREEN_CACHE);
  static public Hashtable<String, Screen> cScreensDict = new Hashtable<String, Screen>();
  static public ArrayList<String> cHighPriorities = new ArrayList<String>();
  
  /**
   * Removes the screen from both the map and the list and returns it. It returns null when the
   * path is not cached.
   */
  static synchronized public Screen getScreen(String uri) {
    Screen screen;
    if (cScreensDict.containsKey(uri) ) {
      screen = cScreensDict.remove(uri);
      cScreens.remove(screen);
      Log.d("ScreenManager", uri);
      Log.d("ScreenManager", "Get screen");
    } else {
      screen = null;
    }
    return screen;
  }
  
  static synchronized public void putScreen(Screen screen) {
    Log.d("ScreenManager", "CacheType: " + Integer.toString(screen.mDoc.mCacheType) );
    // Only screens whose document is fetch-cached are kept.
    if (screen.mDoc.mCacheType == OnNavigateListener.CACHE_FETCH) {
      String uri = screen.mDoc.mBaseUri.getPath();
      // Taking out and disposing an old screen for the same path frees a slot, so nothing else is
      // evicted in that case.
      Screen tmpScreen = getScreen(uri);
      if (tmpScreen != null) {
        Log.d("ScreenManager", uri);
        Log.d("ScreenManager", "Dispose screen");
        tmpScreen.dispose();
      } else if (cScreens.size() >= MAX_SCREEN_CACHE) {
        // Evicts the front entry, which is the oldest ordinary screen unless every cached screen
        // is high-priority.
        tmpScreen = cScreens.remove(0);
        cScreensDict.remove(tmpScreen.mDoc.mBaseUri.getPath());
        Log.d("ScreenManager", tmpScreen.mDoc.mBaseUri.getPath());
        Log.d("ScreenManager", "Dispose screen");
        tmpScreen.dispose();
      }
      
      int position = -1;
      if (cHighPriorities.size() == 0) {
        cScreens.add(screen);
      } else if (cHighPriorities.indexOf(uri) < 0) {
        // insert ordinary screens before the trailing run of high-priority screens
        Screen oldScreen;
        int index;
        // Walks back over the trailing run of high-priority screens, and position ends at the
        // first of them. For [A, H1, H2], a new X goes to index 1, giving [A, X, H1, H2].
        for (index = cScreens.size() - 1; index >= 0; index--) {
          oldScreen = cScreens.get(index);
          if (cHighPriorities.indexOf(oldScreen.mDoc.mBaseUri.getPath()) < 0) {
            break;
          } else {
            position = index;
          }
        }
        if (position == -1) {
          cScreens.add(screen);
        } else {
          cScreens.add(position, screen);
        }
      } else {
        // A high-priority screen is appended at the very end.
        cScreens.add(screen);
      }
      
      cScreensDict.put(uri, screen);
      Log.d("ScreenManager", uri);
      Log.d("ScreenManager", "Add screen");
    }
  }
}
