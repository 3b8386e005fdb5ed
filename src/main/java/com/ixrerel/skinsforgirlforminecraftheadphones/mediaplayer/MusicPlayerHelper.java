/*
 * Holds one static MusicPlayer: initMusicPlayer releases any previous player, which unregisters
 * its receiver, before creating a new one, and stopMusicPlayer stops the current player.
 */
package com.ixrerel.skinsforgirlforminecraftheadphones.mediaplayer;

import android.content.Context;

public class MusicPlayerHelper {

    private static MusicPlayer musicPlayer;

    public static void initMusicPlayer(Context context) {
        if (musicPlayer != null)
            musicPlayer.release();
        musicPlayer = new MusicPlayer(context);
    }

    public static MusicPlayer getMusicPlayer() {
        return musicPlayer;
    }

    public static void stopMusicPlayer() {
        musicPlayer.stop();
    }

}
