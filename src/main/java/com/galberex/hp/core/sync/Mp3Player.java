/*
 * Plays one bundled sound as soon as it is constructed, choosing the dog clip for 1 and the cat
 * clip for 2. When playback completes or fails, the listeners stop, reset and release the player
 * and clear the field, so each instance plays once.
 */
package com.galberex.hp.core.sync;

import android.content.Context;
import android.media.MediaPlayer;

import com.galberex.hp.R;
import com.galberex.hp.util.Logger;

public class Mp3Player {
    private MediaPlayer player;
    private Boolean isPlaying = false;

    public Mp3Player(Context context, int i) {
        if (1 == i) {
            player = MediaPlayer.create(context, R.raw.dog);
        } else if (2 == i) {
            player = MediaPlayer.create(context, R.raw.cat);
        } else {
            player = new MediaPlayer();
            player.release();
        }

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayback();
                releasePlayer();
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int i, int i1) {
                stopPlayback();
                releasePlayer();
                return false;
            }
        });
        play();
    }

    /**
     * MediaPlayer.create returns an already prepared player, and prepare() is not allowed in that
     * state. stop() first moves it to the stopped state, where prepare() and then start() are
     * valid.
     */
    public void play() {
        try {
            if (null != player) {
                player.stop();
            }
            player.prepare();
            player.start();
        } catch (Exception e) {
            Logger.logThrowable("Mp3Player", e);
        }
    }

    /**
     * 停止播放
     */
    private void stopPlayback() {
        try {
            if (null != player) {
                player.stop();
            }
            // reset returns the player to its idle state before releasePlayer frees it.
            player.reset();
        } catch (Exception e) {
            Logger.logThrowable("Mp3Player", e);
        }
    }

    /**
     * 释放资源
     */
    private void releasePlayer() {
        try {
            player.release();
            player = null;
        } catch (Exception e) {
            Logger.logThrowable("Mp3Player", e);
        }
    }
}
