/*
 * Plays one audio stream at a time through a single shared MediaPlayer that is prepared
 * asynchronously from a URL. stopOrPlay and start both go through togglePlay, which stops a
 * playing stream, restarts an existing player, or builds a new one and begins async preparation.
 * onPrepared and onError then finish that preparation. The flags shared between these calls and
 * the callbacks decide each branch, and togglePlay ignores every call while a preparation is
 * pending. pause releases the player, and start rebuilds it from the last URL only after pause has
 * marked it paused.
 */
package wf.rosetta_nomap.hardware;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.ui.OnNavigateListener;

////////////////////////////////////////////////////////////////////////////////
// BackgroundAudio
////////////////////////////////////////////////////////////////////////////////

public class BackgroundAudio implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener
{
	private String mAudioUrl = "rtsp://203.0.113.10/1.sdp";
	private MediaPlayer mMediaPlayer;
	private boolean mIsPlaying;
	/**
	 * False from the moment a new player starts preparing until onPrepared runs, so pause can tell
	 * a prepared stream from one still loading.
	 */
	private boolean mIsValidStream = true;
	private boolean mIsLoading = false;
	boolean mIsPaused = false;
	private OnNavigateListener mNav;
	
	// singleton
	private static BackgroundAudio instance = null;
	protected BackgroundAudio(OnNavigateListener nav)
	{
		mNav = nav;
	}
	/**
	 * Only the first caller's listener is stored here; stopOrPlay replaces it on each use.
	 */
	public static BackgroundAudio getInstance(OnNavigateListener nav)
	{
		if (instance == null)
		{
			instance = new BackgroundAudio(nav);
		}
		return instance;
	}
	
	// for public use
	public void stopOrPlay(OnNavigateListener nav, String url)
	{
		mNav = nav;
		Log.d("BackgroundAudio", "after playing same audio");
	    // only if nothing is loading or playing, start playing the given audio
		if(mIsLoading == false && mIsPlaying == false)
		{
		// The URL is replaced only when idle, so a call made while a stream plays stops that
		// stream whatever URL is passed.
		mAudioUrl = url;
		
	    togglePlay();
	    
	    Log.d("BackgroundAudio", "start playing audio");
		}
		else
		{
			togglePlay();
			Log.d("BackgroundAudio", "stop playing audio");
		}
	}
	public void pause()
	{
		if (mIsValidStream)
		{
			if (mIsPlaying && mMediaPlayer != null)
			{
				mIsPlaying = false;
				// The player is released rather than paused, so start has to prepare the stream
				// again from mAudioUrl.
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mIsPaused = true;
				mMediaPlayer = null;
			}
		}
		else
		{
			if (mMediaPlayer != null)
			{
				mIsPlaying = false;
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				// A stream still preparing is dropped, so the next stopOrPlay prepares a new one.
				mIsLoading = false;
			}
		}
	}
	public boolean isPlaying()
	{
		// A stream still preparing counts as playing, matching the test stopOrPlay uses to decide
		// whether to stop.
		return mIsLoading || mIsPlaying;
	}
	public void start()
	{
		if (mIsPaused)
		{
			mIsPaused = false;
			togglePlay();
		}
	}
	
    public synchronized void onPrepared(MediaPlayer mp)
    {
    	if (mMediaPlayer != null)
    	{
	        mMediaPlayer.start();
	        // mIsPlaying is false during loading, so this flip sets it to true.
	        mIsPlaying = !mIsPlaying;
	        mIsLoading = false;
	        mIsValidStream = true;
    	}
    }
    
    public void onBufferingUpdate(MediaPlayer mp, int percent) 
    {
    }
    
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) 
    {
    	if (mMediaPlayer != null)
    	{
			// error, notify error
			mNav.showAlert(UI.Message.AudioError);
			mMediaPlayer.release();
			mMediaPlayer = null;
    	}
    	mIsLoading = false;
    	mIsPlaying = false;
        // Returning false tells MediaPlayer the error was not handled here.
        return false;
    }
    
    private synchronized void togglePlay()
    {
    	// ignore if still loading
		if (!mIsLoading)
		{
			if (mIsPlaying)
			{
				// always stop
        		mMediaPlayer.stop();
        		mMediaPlayer.release();
        		mMediaPlayer = null;
				mIsPlaying = !mIsPlaying;
			}
			else if (mMediaPlayer != null)
			{
				mMediaPlayer.start();
		        
		        mIsPlaying = !mIsPlaying;
			}
			else
			{
				// The stream stays marked invalid until onPrepared; if pause runs first, it takes
				// its else branch and drops this player.
				mIsValidStream = false;
		        try 
		        {
		            mMediaPlayer = new MediaPlayer();
		            mMediaPlayer.setDataSource(mAudioUrl);
		            mMediaPlayer.setOnPreparedListener(this);
		            mMediaPlayer.setOnErrorListener(this);
		            mMediaPlayer.setOnBufferingUpdateListener(this);
		            mIsLoading = true;
		            mNav.showAlert("loading...");
		            mMediaPlayer.prepareAsync();
		            
		        } 
		        catch (IOException e) 
		        {
		            e.printStackTrace();
					mNav.showAlert(UI.Message.AudioError);
		            mMediaPlayer = null;
		        }
			}
		}
    }
}
