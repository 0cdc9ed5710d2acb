/*
 * Plays one stream at a time with a single MediaPlayer kept in a lazily created singleton: each
 * play call drops the previous player, builds a new one and starts it once asynchronous
 * preparation ends.
 */
package com.fenvitor.player.library.managers.media;

import android.media.MediaPlayer;
import android.util.Log;

import com.fenvitor.playerlibrary.model.Stream;

import java.io.IOException;

public class PlayerManager {

    private static final String TAG = "PlayerManager";

    private static PlayerManager instance;

    private MediaPlayer mediaPlayer;

    public static PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    public void play(Stream stream) {
        Log.d(TAG, "play " + stream.getUrl());
        if (mediaPlayer != null) {
            // Released first so the old player's resources are freed and two streams never
            // overlap.
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        // Registered before prepareAsync, so start runs only once the player is prepared.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        try {
            mediaPlayer.setDataSource(stream.getUrl());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Only logged: the caller is not told, and the new player stays unstarted.
            Log.e(TAG, "Could not play " + stream.getUrl(), e);
        }
    }
}
