package com.ixrerel.skinsforgirlforminecraftheadphones;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.widget.TextView;

import com.ixrerel.skinsforgirlforminecraftheadphones.activities.MediaPlayerActivity;
import com.ixrerel.skinsforgirlforminecraftheadphones.mediaplayer.MusicPlayer;
import com.ixrerel.skinsforgirlforminecraftheadphones.mediaplayer.MusicPlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    private MediaPlayerActivity activity;
    private MusicPlayer player;
    private NotificationManager notifications;

    @Before
    public void startApp() throws Exception {
        // Data sources are told apart by their offset in the resource package: one per sound.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        activity = Launch.launch("untagged.ogg");
        player = MusicPlayerHelper.getMusicPlayer();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String playing() throws Exception {
        for (String file : activity.getAssets().list("sounds")) {
            AssetFileDescriptor afd = activity.getAssets().openFd("sounds/" + file);
            if (DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength())
                    .equals(shadowOf(player).getDataSource())) {
                return file;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchPlaysTheGivenSoundAndShowsItOnScreenAndInTheNotification() throws Exception {
        assertEquals("untagged.ogg", playing());
        assertTrue(player.isPlaying());
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Unknown artist - Unknown track", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Unknown track", text(R.id.title));
        assertEquals("Unknown artist", text(R.id.artist));
    }
}
