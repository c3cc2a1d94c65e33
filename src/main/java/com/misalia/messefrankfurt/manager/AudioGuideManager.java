/*
 * Plays audio guide tracks through a single MediaPlayer at a time and mirrors the state in an
 * ongoing notification. A local copy under the app data dir is used when one exists; otherwise the
 * track streams from its URL if the network is available. startPlaying(list, index) sets the
 * playlist and index, playNext moves within them, and onCompletion advances automatically.
 * Playback is asynchronous: prepareAsync hands off to onPrepared, which starts the player,
 * attaches the completion listener, informs the listener and shows the notification. Losing audio
 * focus pauses playback, and a generation counter drops bitmap callbacks that arrive after
 * hideNotification.
 */
package com.misalia.messefrankfurt.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.AudioGuide;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.widget.RemoteAudioGuideControlWidget;

import java.io.File;
import java.io.IOException;

public final class AudioGuideManager implements
                                       AudioManager.OnAudioFocusChangeListener,
                                       MediaPlayer.OnCompletionListener,
                                       MediaPlayer.OnPreparedListener
{
    private static final String TAG = AudioGuideManager.class.getName();
    public static final int NOTIFY_AUDIO_PLAYER_ID = 12345;
    public static final String INTENT_TAG_AUDIO = "AudioGuideFragment";

    public static final int PLAY_NEXT = 1;
    public static final int PLAY_PREVIOUS = -1;

    private AudioGuide mAudioTrack;
    
    private final MesseFrankfurtApp mApp;
    private RemoteAudioGuideControlWidget mRemoteView;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Holds the time of the last startPlaying call, which decides whether "previous" skips back or
     * restarts; -1 makes any later "previous" fall outside the window.
     */
    private long mSkipBackwardTime = -1;
    private AudioGuideListener mListener;

    private AudioGuide.AudioGuideList mPlayList;
    private int mTrackIndex;
    /**
     * hideNotification increments this; a bitmap load started under an older value is ignored when
     * it arrives.
     */
    private int mNotificationGeneration;

    public AudioGuideManager(MesseFrankfurtApp app)
    {
        super();
    	mApp = app;
    }
    
    /**
     * Returns -1 when no player exists, and the same holds for getPlayTime.
     */
    public int getPlayDuration()
    {
        int result = -1;

        if(mMediaPlayer != null)
            result = mMediaPlayer.getDuration();

        return result;
    }
    
    public AudioGuide getPlayingTrack()
    {
    	return mAudioTrack;
    }
    
    public int getPlayTime()
    {
        int result = -1;
    
        if(mMediaPlayer != null)
            result = mMediaPlayer.getCurrentPosition();
    
        return result;
    }

    public String getPlayTimeString()
    {
        return getPlayTimeString(getPlayTime()/1000);
    }


    /**
     * Shows minutes and two-digit seconds, so 125 gives "2:05". Negative input, or 999 minutes or
     * more, gives "". Without a player, getPlayTimeString() computes -1/1000, which is 0 in
     * integer division, and so yields "0:00".
     */
    public String getPlayTimeString(int seconds)
    {
        String result = "";

        if(seconds >= 0)
        {
            int min = seconds / 60;
            int sec = seconds % 60;

            if(min < 999)
                result = String.format("%d:%02d", min, sec);
        }

        return result;
    }

    public boolean isPlaying()
    {
        return (mMediaPlayer != null? mMediaPlayer.isPlaying() : false);
    }
    
    /**
     * A player at position 0 does not count as paused, which includes one that is prepared but not
     * yet started.
     */
    public boolean isPlayPaused()
    {
    	return mMediaPlayer != null && !mMediaPlayer.isPlaying() &&
    			mMediaPlayer.getCurrentPosition() > 0;
    }
    
    public void pausePlaying()
    {
    	if(mMediaPlayer != null)
    	{
    		mMediaPlayer.pause();
    		showNotification(mAudioTrack, false);
    	}
    }
    
    public void resumePlaying()
    {
    	if(mMediaPlayer != null)
    	{
    		requestAudioFocus();
    		mMediaPlayer.start();
    		showNotification(mAudioTrack, true);
    	}
    	else if(mAudioTrack != null)
    		startPlaying(mAudioTrack);

        // Resetting this means the next "previous" restarts the current track instead of skipping
        // back.
        mSkipBackwardTime = -1;
    }
    
    public void setPlayTime(int millis)
    {
    	if(mMediaPlayer != null)
    		mMediaPlayer.seekTo(millis);
    }
    
    /**
     * This path is also where startPlaying looks to decide between a local file and the stream, so
     * a file saved here under the same title takes priority.
     */
    public File createAudioFile(String title)
    {
        File result;
    	String filename = "audio_guide/" + title;

        File dataDir = FileUtils.getDataDir(mApp);
        result = new File(dataDir, filename);

        return result;
    }
    
    public void stopPlaying()
    {
        releasePlayer();
        hideNotification();
    }

    private void releasePlayer()
    {
        if (mMediaPlayer != null)
        {
            try
            {
                // The listener is cleared first so this player can no longer drive onCompletion
                // and advance the playlist.
                mMediaPlayer.setOnCompletionListener(null);
                mMediaPlayer.release();
                // A null player is what the getters, isPlaying and isPlayPaused treat as "nothing
                // loaded".
                mMediaPlayer = null;
            }
            catch (Exception e)
            {
                Log.i(TAG, "releasePlayer: Error occurred", e);
            }
        }
    }

    public boolean playNext()
    {
        return playNext(PLAY_NEXT);
    }

    public boolean playPrevious()
    {
        return playNext(PLAY_PREVIOUS);
    }

    /**
     * move is an index offset. Example: at index 3, "previous" pressed 5 s after the track started
     * sets move to 0 and restarts index 3. That restart resets mSkipBackwardTime, so a second
     * press within 2000 ms moves to index 2.
     */
    public boolean playNext(int move)
    {
        // A single "previous" restarts the current track; only a second press within the window skips back
        if(move == PLAY_PREVIOUS && System.currentTimeMillis() - mSkipBackwardTime > DOUBLECLICK_TIME_MILLIS)
        {
            // Releasing a paused player makes the restart begin at 0; otherwise startPlaying would
            // resume the same paused track from its position.
            if(isPlayPaused())
                releasePlayer();

            move = 0;
        }

        // The target index must lie in [0, size). For example, the last track plus PLAY_NEXT
        // returns false, which onCompletion treats as the end of the list.
        if(mPlayList != null && mPlayList.size() > mTrackIndex + move && mTrackIndex + move >= 0)
        {

            mTrackIndex += move;
            return startPlaying(mPlayList, mTrackIndex);
        }
        else
            return false;
    }

    public boolean startPlaying(AudioGuide.AudioGuideList guideList, int index)
    {
        boolean result;
        AudioGuide audio;

        result = guideList != null && guideList.size() > index;
        if(result)
        {
            // A playing player is dropped so the chosen track starts fresh; a paused one is left
            // for startPlaying(audio) to judge.
            if(isPlaying())
                releasePlayer();

            mPlayList = guideList;
            mTrackIndex = index;

            audio = mPlayList.get(index);
            result = startPlaying(audio);
        }

        return result;
    }

    private static final long DOUBLECLICK_TIME_MILLIS = 2000;
    /**
     * Returns false when there is neither a local file nor a network, or when setting the data
     * source throws IOException; in both cases the player is released.
     */
    private boolean startPlaying(AudioGuide audio)
    {
        boolean result = true;

        mSkipBackwardTime = System.currentTimeMillis();

        // The check is by object identity, so only the same AudioGuide instance, while paused,
        // keeps its player and is resumed below.
        if(isPlaying() || mAudioTrack != audio)
            releasePlayer();

        try
        {
            if(isPlayPaused())
            {
                requestAudioFocus();
                mMediaPlayer.start();
            }
        	else
            {
                mMediaPlayer = new MediaPlayer();
                // The player starts only in onPrepared, so this listener must be set before
                // prepareAsync.
                mMediaPlayer.setOnPreparedListener(this);

                mAudioTrack = audio;

                File audioFile = createAudioFile(audio.getTitle());
                if(audioFile.exists())
                    mMediaPlayer.setDataSource(audioFile.getPath());
                else if(mApp.isNetworkAvailable())
                    mMediaPlayer.setDataSource(mApp, Uri.parse(audio.getStream_url()));
                else
                {
                    // With no local file and no network, the listener gets the no_network string
                    // and no player is kept.
                    if(mListener != null)
                        mListener.onAudioError(mApp.getString(R.string.no_network));
                    releasePlayer();
                    result = false;
                }

                if(result)
                {
                    // prepareAsync returns at once and playback begins later in onPrepared.
                    mMediaPlayer.prepareAsync();
                    requestAudioFocus();
                }
        	}

            // Every successful call is tracked, including the resume of a paused track, with the
            // label "listen_" followed by the title.
            if(result && mApp != null)
                mApp.getTrackingManager().trackAction("audio_guide",
                                                      "28",
                                                      String.format("listen_%s", audio.getTitle()),
                                                      true);

        }
        catch (IOException e)
        {
            Log.i(TAG, "startPlaying: prepare() failed");
            releasePlayer();
            result = false;
        }

        return result;
    }
    
    public void setAudioGuideListener(AudioGuideListener audioGuideListener)
    {
    	mListener = audioGuideListener;
    }

    public void showNotification(final AudioGuide audioGuide, final boolean playing)
    {
        String iconUrl = null;

        if(audioGuide != null)
            iconUrl = audioGuide.getDisplayIconUrl();

        // When there is no icon URL, the notification is shown at once without a bitmap.
        if(!TextUtils.isEmpty(iconUrl))
        {
            // The current generation is captured so the asynchronous callback can tell whether
            // hideNotification ran while the bitmap was loading.
            final int generation = mNotificationGeneration;
            mApp.getImageLoader().loadBitmap(mApp, iconUrl, ((bitmap) -> {
                if(generation == mNotificationGeneration)
                    showNotification(audioGuide, bitmap, playing);
            }));
        }
        else
            showNotification(audioGuide, null, playing);
    }


    public void showNotification(AudioGuide audio, Bitmap bitmap, boolean playing)
    {
        if(mApp != null)
        {
        	Notification notification;
        	NotificationManager notificationManager;
            NotificationCompat.Builder builder;
            // The widget is built once and only updated afterwards; hideNotification clears it, so
            // the next show builds a new one.
            if(mRemoteView == null)
            {
                mRemoteView = new RemoteAudioGuideControlWidget(mApp, mApp.getPackageName(), R.layout.notification_audio_control);
                mRemoteView.setAudio(audio, bitmap, playing);
            }
            else
                mRemoteView.setAudio(audio, bitmap, playing);

            String channelId = mApp.getString(R.string.notification_audio);
            Intent intent = new Intent(mApp, MainActivity.class);
            intent.putExtra("fragment", INTENT_TAG_AUDIO);
            // Tapping opens MainActivity with the fragment extra set to INTENT_TAG_AUDIO, and
            // SINGLE_TOP reuses the activity if it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
            // request code instead of keeping old ones.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    mApp, NOTIFY_AUDIO_PLAYER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder = new NotificationCompat.Builder(mApp).setSmallIcon(R.drawable.ic_dashboard_audioguide)
        			                                      .setAutoCancel(false)
                                                          .setOngoing(true)
                                                          .setCustomContentView(mRemoteView)
                                                          .setChannelId(channelId);

            builder.setContentIntent(resultPendingIntent);
            notification = builder.build();

            notificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created before notify so the notification has a low-importance
            // channel to post to.
            PushManager.createNotificationChannel(notificationManager, channelId, channelId, NotificationManager.IMPORTANCE_LOW);

            // Reusing one id replaces the previous player notification instead of stacking new
            // ones.
            notificationManager.notify(NOTIFY_AUDIO_PLAYER_ID, notification);
        }
    }
    
    public void hideNotification()
    {
    	mNotificationGeneration++;
    	mRemoteView = null;
    	NotificationManagerCompat.from(mApp).cancel(NOTIFY_AUDIO_PLAYER_ID);
    }

    private void requestAudioFocus()
    {
        if(mApp!=null)
        {
            AudioManager am;

            am = (AudioManager)mApp.getSystemService(Context.AUDIO_SERVICE);
            if(am!=null)
                am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    // Audio Manager
	@Override
	public void onAudioFocusChange(int focusChange)
	{
	    // All focus-loss constants are negative and gains are positive, so any loss pauses
	    // playback and regaining focus does not resume it.
	    if(focusChange<=0)
	    {
	    	pausePlaying();
	    }
	}

	// Media Player listener
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
        if(mediaPlayer != null)
        {
            mediaPlayer.start();

            // The completion listener is attached only once playback has started, and
            // releasePlayer removes it again.
            mediaPlayer.setOnCompletionListener(this);
            if(mListener != null)
                mListener.onAudioPlay(mAudioTrack);

            showNotification(mAudioTrack, true);
        }
	}

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // When playNext returns false, because there is no playlist or the last track has ended,
        // the listener is told and the notification is removed.
        if(mMediaPlayer != null && !playNext())
        {
            if(mListener != null)
                mListener.onAudioComplete();

            hideNotification();
        }
    }
    
    public interface AudioGuideListener
    {
    	void onAudioError(String error);
    	void onAudioPlay(AudioGuide audioGuide);
    	void onAudioComplete();
    }
}
