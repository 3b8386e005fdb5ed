/*
 * Tests the app end to end through Launch.launch. Each launch clears MusicPlayerHelper's player,
 * so every test starts with a newly built player and list. Before each test, tagSounds registers
 * each file name as the title metadata for every sound except untagged.ogg. The press helper
 * clicks buttons on a freshly inflated copy of the posted notification, then runs the main looper
 * so the resulting broadcast reaches the player. The playOut helper advances the clock by one
 * second, which is the length Launch gives every sound, so each call ends exactly one track.
 */
package com.ixrerel.skinsforgirlforminecraftheadphones;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrerel.skinsforgirlforminecraftheadphones.activities.MediaPlayerActivity;
import com.ixrerel.skinsforgirlforminecraftheadphones.mediaplayer.MusicPlayer;
import com.ixrerel.skinsforgirlforminecraftheadphones.mediaplayer.MusicPlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as its users do: the notification's buttons, the end of a track, and the public
 * calls of its callers. The sounds, in the order the app plays them, are evening.ogg, morning.ogg
 * and untagged.ogg; here the first two are tagged with their file name as title.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    /**
     * This is the one sound left untagged, so both screens show "Unknown track" and "Unknown
     * artist" for it.
     */
    private static final String UNTAGGED = "untagged.ogg";

    private MediaPlayerActivity activity;
    private MusicPlayer player;
    private NotificationManager notifications;

    @Before
    public void tagSounds() throws Exception {
        // Data sources are told apart by their offset in the resource package: one per sound.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // Iterates the same folder the activity lists, so every sound the player holds, except the
        // untagged one, gets a title.
        for (String file : assets.list("sounds")) {
            if (!file.equals(UNTAGGED)) {
                AssetFileDescriptor afd = assets.openFd("sounds/" + file);
                // The key is built from the asset's descriptor, offset and length. Through the
                // transform above it becomes "asset at <offset>", so metadata read for that asset
                // returns the file name as its title.
                ShadowMediaMetadataRetriever.addMetadata(
                        DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        MediaMetadataRetriever.METADATA_KEY_TITLE, file);
                // The descriptor is only needed to build the key, so it is closed straight away.
                afd.close();
            }
        }
    }

    private void launch(String sound) throws Exception {
        activity = Launch.launch(sound);
        // This must be read after the launch, because Launch.launch clears the helper and the
        // activity then builds a new player.
        player = MusicPlayerHelper.getMusicPlayer();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    private View notificationView() {
        // This fetches the notification posted with id 0, which is the one the tests treat as the
        // player's.
        Notification notification = shadowOf(notifications).getNotification(0);
        // Inflating the big view again on every call means the check sees the latest posted
        // content, not a stale view.
        return notification.bigContentView.apply(activity, new FrameLayout(activity));
    }

    /** Clicks a button of the posted notification; its PendingIntent sends the broadcast. */
    private void press(int button) {
        notificationView().findViewById(button).performClick();
        // Clicking only queues the broadcast; idling the looper delivers it before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int image(View view) {
        // Compares images by the drawable resource id they were created from, so a plain int
        // comparison is enough.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * The player state, the screen button and the notification button must all agree: the pause
     * image while playing, the play image while paused.
     */
    private void assertShown(boolean playing) {
        int expected = playing ? R.drawable.pause_button_bg : R.drawable.play_button_bg;
        assertEquals(playing, player.isPlaying());
        assertEquals(expected, image(activity.findViewById(R.id.play)));
        assertEquals(expected, image(notificationView().findViewById(R.id.notificationPlay)));
    }

    private void playOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void launchPlaysTheGivenSoundAndShowsItOnScreenAndInTheNotification() throws Exception {
        launch(UNTAGGED);
        assertShown(true);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Unknown artist - Unknown track", notification.extras.getString(Notification.EXTRA_TEXT));
        TextView title = notificationView().findViewById(R.id.notificationTitle);
        assertEquals("Unknown track", title.getText().toString());
        assertEquals("Unknown track", title());
        assertEquals("Unknown artist", ((TextView) activity.findViewById(R.id.artist)).getText().toString());
    }

    @Test
    public void unknownSoundStartsTheFirst() throws Exception {
        // No sound has this name, so the player falls back to the first in list order,
        // evening.ogg.
        launch("missing.ogg");
        assertEquals("evening.ogg", title());
        assertTrue(player.isPlaying());
    }

    @Test
    public void playButtonPausesAndResumesKeepingTheNotification() throws Exception {
        launch(UNTAGGED);
        press(R.id.notificationPlay);
        assertShown(false);
        press(R.id.notificationPlay);
        assertShown(true);
    }

    @Test
    public void backAndNextButtonsWrapAroundAndKeepAPausedPlayerPaused() throws Exception {
        launch(UNTAGGED);
        // From untagged.ogg, the last sound, next wraps to evening.ogg. Back from evening wraps to
        // untagged again. After a pause, back goes to morning.ogg and the player stays paused.
        press(R.id.notificationNext);
        assertEquals("evening.ogg", title());
        assertTrue(player.isPlaying());
        press(R.id.notificationBack);
        assertEquals("Unknown track", title());
        press(R.id.notificationPlay);
        press(R.id.notificationBack);
        assertEquals("morning.ogg", title());
        assertFalse(player.isPlaying());
    }

    @Test
    public void closeButtonPausesAndRemovesTheNotification() throws Exception {
        launch(UNTAGGED);
        press(R.id.notificationClose);
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(R.drawable.play_button_bg, image(activity.findViewById(R.id.play)));
    }

    @Test
    public void stopMusicPlayerStopsAndRemovesTheNotification() throws Exception {
        launch(UNTAGGED);
        MusicPlayerHelper.stopMusicPlayer();
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void withoutRepeatTheListPlaysOnceAndStopsOnTheFirst() throws Exception {
        // Three tracks run from evening.ogg. After the third ends, the player returns to
        // evening.ogg but is no longer playing.
        launch("evening.ogg");
        playOut();
        assertEquals("morning.ogg", title());
        assertTrue(player.isPlaying());
        playOut();
        playOut();
        assertEquals("evening.ogg", title());
        assertFalse(player.isPlaying());
    }

    @Test
    public void repeatAllWrapsAndPlaysOn() throws Exception {
        // Starting on the last sound, repeat-all makes its end wrap to evening.ogg and keep
        // playing.
        launch(UNTAGGED);
        player.setRepeateMode(MusicPlayer.REPEATE_ALL);
        playOut();
        assertEquals("evening.ogg", title());
        assertTrue(player.isPlaying());
    }

    @Test
    public void singleTrackRepeatLoopsEvenWithShuffle() throws Exception {
        // Single-track repeat wins over shuffle, so morning.ogg restarts after each of three
        // endings.
        launch("morning.ogg");
        player.setRepeateMode(MusicPlayer.SINGLE_TRACK_REPEATE);
        player.enableShuffleRepeate(true);
        for (int i = 0; i < 3; i++) {
            playOut();
            assertEquals("morning.ogg", title());
            assertTrue(player.isPlaying());
        }
    }

    @Test
    public void shufflePicksATrackOfTheListAndPlaysOn() throws Exception {
        launch(UNTAGGED);
        player.enableShuffleRepeate(true);
        for (int i = 0; i < 3; i++) {
            playOut();
            // The untagged sound shows as "Unknown track", so that label stands for it in the set
            // of allowed titles.
            assertTrue(Arrays.asList("evening.ogg", "morning.ogg", "Unknown track").contains(title()));
            assertTrue(player.isPlaying());
        }
    }
}
