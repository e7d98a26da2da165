/*
 * Adds a looping MediaPlayer to KeepAliveService. Playback starts when the service is created, and
 * the player is released before the parent unregisters its close receiver.
 */
package com.velvefen.shopmanager.keepAlive;

import android.media.MediaPlayer;

import com.velvefen.shopmanager.R;

/**
 * 循环播放无声音乐保活，收到关闭广播后停止
 */
public class PlayerMusicService extends KeepAliveService {
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = MediaPlayer.create(this, R.raw.silent);
        // create returns null if the resource cannot be prepared; the service then runs without a
        // player.
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
