/*
 * Holds the library's settings as public mutable statics in groups: text sizes and colours, screen
 * and popup flags, cache limits, identities and resource ids, plus the user-facing texts in
 * Message and Note. Nothing in this class reads or checks them. Other classes read whatever a
 * field holds when they run, so each needs its final value before that code reads it.
 */
package wf.rosetta_nomap.constants;

import android.graphics.Color;
import android.view.Gravity;

/**
 * The library's settings. An application assigns them before its first screen is built: the
 * resource ids in assignResourceIdToLibrary(), the rest where it wants other values. Sizes are
 * for a 320-px-wide screen; the controller scales them to the device once. A resource id of -1
 * means none.
 */
public class UI {
	// Text
	public static float TextSizeBig = 20;
	/**
	 * The defaults run big 20, normal 16, small 12, all in the 320-px units the class comment
	 * gives.
	 */
	public static float TextSizeNormal = 16;
	public static float TextSizeSmall = 12;
	public static boolean TextResized = false;
	public static int TextColor = Color.BLACK;
	public static int HighlightTextColor = Color.WHITE;
	public static int TableTitleTextColor = Color.DKGRAY;
	public static int TableCellVerticalAlign = Gravity.CENTER_VERTICAL;

	// Screens
	public static int SplashScreenBgColor = 0;
	/**
	 * HeaderRatio is a float and PopupRatio a double, so a literal assigned to HeaderRatio needs
	 * an f suffix, as in 0.25f.
	 */
	public static float HeaderRatio = 0.3f;
	public static double PopupRatio = 0.8;
	public static boolean PopupFixedHeight = false;
	public static boolean HasLoading = true;
	public static boolean HasInitialLoading = false;
	public static boolean AsyncRender = true;
	/**
	 * Theme and DialogTheme default to -1, which by the class rule means no resource until the
	 * application sets a style id.
	 */
	public static int Theme = -1;
	public static int DialogTheme = -1;

	// Caches
	public static int CacheNoFilesLimit = 200;
	public static int FetchCacheNoFilesLimit = 100;

	// Identities
	public static String APP_ID = "";
	public static String GMapApiKey = "";

	// Resources
	public static int SplashScreenResId = -1;
	public static int BrokenImageResId = -1;
	public static int GoUpResId = -1;
	public static int GoDownResId = -1;
	public static int GoLeftResId = -1;
	public static int GoRightResId = -1;
	public static int PinResId = -1;
	public static int TransparentResId = -1;
	public static int TriangleArrowLeftResId = -1;
	public static int TriangleArrowRightResId = -1;
	/**
	 * ShutterResId and CacheResId take raw resources and BlinkResId an animation, not drawables,
	 * as MainActivity assigns them.
	 */
	public static int ShutterResId = -1;
	public static int BlinkResId = -1;
	public static int CacheResId = -1;

	/** The texts shown to the user. */
	public static class Message {
		/**
		 * Every text is a mutable static, so an application can replace any of them, for instance
		 * with a translation, by assigning a new string.
		 */
		public static String Loading = "Loading...";
		public static String Updating = "Updating";
		public static String Downloading = "Downloading...";
		public static String ConnectionFail = "Cannot load content from the server, please check the connection";
		public static String ContentFormatFail = "Cannot read the content, please contact the content provider";
		public static String CacheError = "Cannot read the cached content";
		public static String UnknownResourceError = "Unknown resource";
		public static String TabFail = "Tabs cannot be opened here";
		public static String NoDefaultProgramError = "No default program opens this link";
		public static String AudioError = "Cannot play the audio";
		public static String EvaluationCopy = "This is an evaluation copy";
		public static String ContactNameError = "The contact has no name";
		public static String ContactAdded = "The contact is added";
		public static String CalendarTitleError = "The event has no title";
		public static String DownloadPhotoCompleted = "The photo is saved";
		public static String DownloadPhotoError = "Cannot save the photo";
		public static String MenuClose = "Close";
		/**
		 * The up and left items share "Previous" and the down and right items share "Next"; change
		 * both of a pair to keep them alike.
		 */
		public static String MenuUpArrow = "Previous";
		public static String MenuDownArrow = "Next";
		public static String MenuLeftArrow = "Previous";
		public static String MenuRightArrow = "Next";
		public static String InputBrowse = "Browse";
		public static String InputSubmit = "Submit";
		public static String InputSearch = "Search";
		public static String ExitTitle = "Exit";
		public static String ExitMessage = "Do you want to exit?";
		public static String Exit = "Exit";
		public static String DontExit = "Cancel";
		public static String AskAllowUseDataRoamingTitle = "Roaming";
		public static String AskAllowUseDataRoamingMessage = "Roaming data charges apply. Do you want to go on?";
		public static String AskAllowUseDataRoamingYes = "Go";
		public static String AskAllowUseDataRoamingNo = "Close";
		public static String AskAllowUseDataRoamingLinkMessage = "Roaming data charges apply to this link. Do you want to open it?";
		public static String AskAllowUseDataRoamingLinkYes = "Yes";
		public static String AskAllowUseDataRoamingLinkNo = "No";
		public static String DataUsageAlertTitle = "Data usage";
		public static String DataUsageAlert = "This uses the data network.";
		public static String DataUsageAlertYes = "Continue";
		public static String DataUsageAlertNo = "Cancel";
		public static String DontPromptMeAgain = "Don't prompt me again";
	}

	/** The notepad's texts. */
	public static class Note {
		/**
		 * NotePadActivity puts Insert, Save and Delete in its options menu and View and Delete in
		 * its long-press menu, and shows NoNotes as the whole screen when the table is empty.
		 */
		public static String Insert = "Add note";
		public static String View = "View note";
		public static String Save = "Save note";
		public static String Delete = "Delete note";
		public static String NoNotes = "No notes\n\nPress Menu to add a note";
	}
}
