/*
 * Pauses the audio player when Android broadcasts that audio is about to become noisy, such as
 * when headphones are disconnected. The shared filter is the one the session handler registers
 * with. The player is held weakly, so the receiver does nothing once it has been collected.
 */
package com.obnomex.audio.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

public class PlayerBecomingNoisyReceiver extends BroadcastReceiver {
    public static IntentFilter INTENT_FILTER = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    protected WeakReference<AudioPlayer> mPlayer;
    public PlayerBecomingNoisyReceiver(AudioPlayer player){
        this.mPlayer = new WeakReference<>(player);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            AudioPlayer player = mPlayer.get();
            if(player != null){
                player.pause();
            }

        }
    }
}
