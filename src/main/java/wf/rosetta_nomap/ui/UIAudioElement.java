/*
 * Renders an HTML audio element as a play/pause image button that streams its resolved src through
 * an Android MediaPlayer. Taps and autoplay requests both end in togglePlay, which either stops
 * and releases the player, restarts an existing one, or builds a new player and prepares it
 * asynchronously. The onPrepared, onError and onBufferingUpdate callbacks then set the button
 * icon, its alpha and the state flags. While mIsLoading is set, togglePlay does nothing, and
 * mIsValidStream is false from the start of a prepare until onPrepared runs. A static list holds
 * each constructed instance until dispose removes it.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.IOException;
import java.util.ArrayList;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Utility;

public class UIAudioElement extends UIElement implements OnUpdateUIListener, 
													  MediaPlayer.OnPreparedListener,
													  MediaPlayer.OnErrorListener,
													  MediaPlayer.OnBufferingUpdateListener {

	private OnNavigateListener mNav;
	private Context mContext;
	/**
	 * Replaced by the resolved src in preConstructUI.
	 */
	private String mAudioUrl = "rtsp://192.168.1.210:554/test.sdp";
	private ImageButton mPlaybackButton;
	private boolean mIsPlaying;
	private MediaPlayer mMediaPlayer;
	/**
	 * Cleared when togglePlay begins a new prepare and set again in onPrepared, so a false value
	 * means a prepare is pending or failed.
	 */
	private boolean mIsValidStream = true;
	private boolean mIsLoading = false;
	/**
	 * Set only by pause when it stopped real playback, so start resumes exactly those elements.
	 */
	boolean mIsPaused = false;
	private UpdateUIHandler mUpdateUIHandler;
	/**
	 * Each constructor adds its instance and dispose removes it.
	 */
	public static ArrayList<UIAudioElement> cAudioElements = new ArrayList<UIAudioElement>(5);
	
	public UIAudioElement(Element element, UIElement parentUIElement, 
			OnNavigateListener navListener, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement);
		mNav = navListener;
		mUpdateUIHandler = updateUIHandler;
		cAudioElements.add(this);
	}

	@Override
	public void dispose () {
		// For an invalid stream (still preparing or failed), any remaining player is released
		// whatever mIsPlaying says, because a preparing player is not yet marked as playing.
		if (mIsValidStream) {
			if (mIsPlaying && (null != mMediaPlayer)) {			
				mIsPlaying = false;
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} else if (null != mMediaPlayer) {
			mIsPlaying = false;
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		cAudioElements.remove(this);
		super.dispose();
	}
	
	public void pause() {
		if (mIsValidStream) {
			if (mIsPlaying && (null != mMediaPlayer)) {			
				mIsPlaying = false;
				mMediaPlayer.stop();
				mMediaPlayer.release();
				// The player is released rather than paused, so start later reopens the stream
				// through a fresh prepare.
				mIsPaused = true;
				mMediaPlayer = null;
			}
		} else if (null != mMediaPlayer) {
			mIsPlaying = false;
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			// A stream still preparing is dropped, so the next tap prepares a new one.
			mIsLoading = false;
		}
	}
	
	/**
	 * Because pause nulled mMediaPlayer, this togglePlay call takes the branch that creates and
	 * prepares a new player.
	 */
	public void start() {
		if (mIsPaused) {
			mIsPaused = false;
			togglePlay();
		}
	}
	
	@Override
	public synchronized void onClick(View view) {
		togglePlay();
	}

	@Override
	public void preConstructUI(Context context, int width) {
		super.preConstructUI(context, width);
		mContext = context;
		mPlaybackButton = new ImageButton(context);
		mPlaybackButton.setImageResource(android.R.drawable.ic_media_play);
		mPlaybackButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mIsPlaying = false;

		mAudioUrl = getSrc();
		mPlaybackButton.setOnClickListener(this);
	}

	/**
	 * Resolves the src attribute against the document's base URI.
	 * 
	 * @return String representation of the absolute audio url
	 */
	public String getSrc() {
		String src = Utility.xmlRestore(mElement.getAttribute("src"));
		return Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, src)
				.toString();
	}

	@Override
	public ViewGroup constructUI(Context context, int width) {
		// Autoplay fires only for the exact value "true", and it goes through the handler, which
		// later calls onUpdateUI and so togglePlay; null is returned because the button is placed
		// in constructUIBeforeChildren.
		if (mElement.hasAttribute("autoplay")
				&& mElement.getAttribute("autoplay").equals("true")) {
			mUpdateUIHandler.updateUI(this);
		}
		return null;
	}

	@Override
	public synchronized void onUpdateUI() {
		togglePlay();
	}

	@Override
	public int constructUIBeforeChildren(ViewGroup currentContainer, 
			ArrayList<View> rowViews, Context context, int width, int widthLeft) {
		// Screen.addViewToContainer returns the width left in the row, which becomes the
		// superclass's widthLeft.
		return super.constructUIBeforeChildren(currentContainer, rowViews, context, width, 
				Screen.addViewToContainer(currentContainer, rowViews, mPlaybackButton, 
						getWidth(mPlaybackButton, width), width, widthLeft));
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		if (null != mMediaPlayer) {
			mMediaPlayer.start();
			mPlaybackButton.setImageResource(android.R.drawable.ic_media_pause);
			mPlaybackButton.setAlpha(255);
			// After a fresh prepare mIsPlaying was false, so this flips it to true.
			mIsPlaying = !mIsPlaying;
			mIsLoading = false;
			mIsValidStream = true;
		}
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		if (null != mMediaPlayer) {
			mNav.showAlert(UI.Message.AudioError);
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mIsLoading = false;
		mIsPlaying = false;
		mPlaybackButton.setAlpha(255);
		mPlaybackButton.setImageResource(android.R.drawable.ic_media_play);
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Maps buffering percent 0–100 to alpha of about 0–255, so the hidden button fades in; 50%
		// gives (int)127.5 = 127.
		mPlaybackButton.setAlpha((int)(percent * 2.55));
	}
	
	private synchronized void togglePlay () {
		// Taps and autoplay requests during a prepare are ignored.
		if ( !mIsLoading ) {
			// Stopping also releases the player, so the next toggle goes through the prepare
			// branch.
			if (mIsPlaying) {
				mPlaybackButton.setImageResource(android.R.drawable.ic_media_play);
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				mIsPlaying = !mIsPlaying;
			} else if (null != mMediaPlayer) {
				mMediaPlayer.start();
				mPlaybackButton.setImageResource(android.R.drawable.ic_media_pause);
				mIsPlaying = !mIsPlaying;				
				
			} else {
				mIsValidStream = false;					
				try {
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setDataSource(mAudioUrl);
					mMediaPlayer.setOnPreparedListener(this);
					mMediaPlayer.setOnErrorListener(this);	
					mMediaPlayer.setOnBufferingUpdateListener(this);
					mIsLoading = true;
					// Hides the button until buffering updates raise its alpha.
					mPlaybackButton.setAlpha(0);
					mNav.showAlert("loading...");
					mPlaybackButton.setImageResource(android.R.drawable.ic_media_pause);
					mMediaPlayer.prepareAsync(); //prepare async to not block main thread
				} catch (IOException e) {
					e.printStackTrace();
					mNav.showAlert(UI.Message.AudioError);
					// setDataSource throws before mIsLoading is set, so loading stays false and a
					// later tap can try again.
					mMediaPlayer = null;
				}
			}
		}
	}

}
