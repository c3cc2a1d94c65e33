/*
 * Turns the play, next and previous actions of an incoming broadcast into calls on the audio guide
 * manager held by the application object. Play toggles between pausing and resuming.
 */
package com.misalia.messefrankfurt.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misalia.messefrankfurt.manager.AudioGuideManager;

public class AudioGuideBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = AudioGuideBroadcastReceiver.class.getCanonicalName();


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Log.d(TAG, action);

        // The manager is reached through the application context. If that context is not a
        // MesseFrankfurtApp, or it has no audio manager, the broadcast is dropped.
        final Context appContext = context.getApplicationContext();
        AudioGuideManager audioGuideManager = null;
        if (appContext instanceof MesseFrankfurtApp) {
            MesseFrankfurtApp app = (MesseFrankfurtApp) appContext;
            audioGuideManager = app.getAudioManager();
        }

        if (audioGuideManager == null) {
            return;
        }

        // Actions other than these three, after passing the null check, fall through with no
        // effect.
        if ("com.misalia.messefrankfurt.ACTION_PLAY".equals(action)) {
            if (audioGuideManager.isPlaying()) {
                audioGuideManager.pausePlaying();
            } else {
                audioGuideManager.resumePlaying();
            }
        } else if ("com.misalia.messefrankfurt.ACTION_NEXT".equals(action)) {
            audioGuideManager.playNext();
        } else if ("com.misalia.messefrankfurt.ACTION_PREVIOUS".equals(action)){
            audioGuideManager.playPrevious();
        }

    }
}
