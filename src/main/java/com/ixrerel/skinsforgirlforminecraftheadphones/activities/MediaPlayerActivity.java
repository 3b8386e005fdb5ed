/*
 * Runs the screen for the shared music player. On first creation it builds the player's list from
 * every file in the assets "sounds" folder and starts at the sound named by the intent extra.
 * After that it registers itself as the player's listener, so onStateChanged and onTrackChanged
 * can repaint the play button and the title and artist labels. The player is held by
 * MusicPlayerHelper rather than the activity, so a recreated activity reuses the same player.
 */
package com.ixrerel.skinsforgirlforminecraftheadphones.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixrerel.skinsforgirlforminecraftheadphones.R;
import com.ixrerel.skinsforgirlforminecraftheadphones.db.tables.items.Sound;
import com.ixrerel.skinsforgirlforminecraftheadphones.mediaplayer.MusicPlayer;
import com.ixrerel.skinsforgirlforminecraftheadphones.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, and the screen that the player's notification opens: plays the sounds under
 * assets/sounds/, beginning with the intent's "sound" extra, and shows the current track.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener {

    /**
     * The value is a bare file name from the sounds folder, such as "morning.ogg", because that is
     * what each Sound's id is set to below.
     */
    public static final String EXTRA_SOUND = "sound";
    private static final String SOUNDS_FOLDER = "sounds";

    private TextView title, artist;
    private ImageButton play;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        title = findViewById(R.id.title);
        artist = findViewById(R.id.artist);
        play = findViewById(R.id.play);

        // Only the first creation builds and initialises the player. Any later instance reuses the
        // helper's player, so its intent's extra is ignored.
        if (MusicPlayerHelper.getMusicPlayer() == null) {
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
            MusicPlayer musicPlayer = MusicPlayerHelper.getMusicPlayer();
            try {
                List<Sound> sounds = new ArrayList<Sound>();
                for (String file : getAssets().list(SOUNDS_FOLDER)) {
                    // The id is the bare file name and the value is the path inside assets; for
                    // example, "evening.ogg" becomes "sounds/evening.ogg".
                    sounds.add(new Sound(file, SOUNDS_FOLDER + "/" + file));
                }
                musicPlayer.setSounds(sounds);
                // With an empty folder, init is skipped and no track is selected.
                if (!musicPlayer.isEmpty()) {
                    musicPlayer.init(getIntent().getStringExtra(EXTRA_SOUND));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is final so the click listener below can capture it.
        final MusicPlayer musicPlayer = MusicPlayerHelper.getMusicPlayer();
        // Registration happens outside the first-creation branch, so a reused player reports to
        // this new instance.
        musicPlayer.setMusicPlayerListener(this);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicPlayer.isPlaying()) {
                    musicPlayer.stopPlay();
                } else {
                    musicPlayer.startPlay();
                }
            }
        });
        // onTrackChanged reads the current track's metadata, so it is skipped when there is
        // nothing to show.
        if (!musicPlayer.isEmpty()) {
            onTrackChanged();
        }
        // The callback takes "paused", so the playing state is negated: a playing player shows the
        // pause image.
        onStateChanged(!musicPlayer.isPlaying());
    }

    @Override
    public void onStateChanged(boolean isPaused) {
        play.setImageResource(isPaused ? R.drawable.play_button_bg : R.drawable.pause_button_bg);
    }

    @Override
    public void onTrackChanged() {
        MediaMetadataRetriever mmr = MusicPlayerHelper.getMusicPlayer().getMediaMetadataRetriever();
        String track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String trackArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // A missing or empty tag falls back to fixed text, which is what an untagged sound shows.
        title.setText(TextUtils.isEmpty(track) ? "Unknown track" : track);
        artist.setText(TextUtils.isEmpty(trackArtist) ? "Unknown artist" : trackArtist);
    }
}
