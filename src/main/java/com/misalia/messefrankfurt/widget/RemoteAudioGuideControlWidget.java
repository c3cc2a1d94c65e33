/*
 * Builds a RemoteViews for audio guide controls. The constructor wires the play/pause, skip-back
 * and skip-forward buttons to explicit broadcasts that carry one of the three action strings to
 * AudioGuideBroadcastReceiver. setAudio then refreshes the title, the play/pause icon and the
 * thumbnail whenever the playback state changes.
 */
package com.misalia.messefrankfurt.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.AudioGuideBroadcastReceiver;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.AudioGuide;

public class RemoteAudioGuideControlWidget extends RemoteViews {

    public static final String ACTION_NEXT = "com.misalia.messefrankfurt.ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "com.misalia.messefrankfurt.ACTION_PREVIOUS";
    public static final String ACTION_PLAY = "com.misalia.messefrankfurt.ACTION_PLAY";
    private final MesseFrankfurtApp mContext;

    public RemoteAudioGuideControlWidget(MesseFrankfurtApp context, String packageName, int layoutId) {
        super(packageName, layoutId);
        mContext = context;

        setOnClickPendingIntent(R.id.playPause, createIntent(100, ACTION_PLAY));
        setOnClickPendingIntent(R.id.skipBack, createIntent(101, ACTION_PREVIOUS));
        setOnClickPendingIntent(R.id.skipForward, createIntent(102, ACTION_NEXT));
    }

    /**
     * The intent names the receiver class directly, so only AudioGuideBroadcastReceiver gets these
     * broadcasts. FLAG_CANCEL_CURRENT replaces any matching earlier PendingIntent. The three
     * buttons still get distinct PendingIntents because their actions differ, and
     * Intent.filterEquals compares actions.
     */
    private PendingIntent createIntent(final int requestId, final String action) {
        final Context appContext = mContext.getApplicationContext();
        final Intent intent = new Intent(appContext, AudioGuideBroadcastReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(appContext, 12345, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void setAudio(final AudioGuide audioGuide, final Bitmap thumbnail, final boolean playing) {
        // A null guide leaves the previous title in place, but the icon and thumbnail are still
        // updated.
        if (audioGuide != null) {
            audioGuide.getDisplayIconUrl();
            setTextViewText(R.id.title, audioGuide.getDisplayTitle());
        }
        setImageViewResource(R.id.playPause, playing ? R.drawable.ic_audio_pause : R.drawable.ic_audio_play);
        setImageViewBitmap(R.id.image, thumbnail);
    }
}
