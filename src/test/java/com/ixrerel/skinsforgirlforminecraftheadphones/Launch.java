package com.ixrerel.skinsforgirlforminecraftheadphones;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixrerel.skinsforgirlforminecraftheadphones.activities.MediaPlayerActivity;
import com.ixrerel.skinsforgirlforminecraftheadphones.mediaplayer.MusicPlayerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (the README's start command): launches the app on Robolectric's stand-in device as the
 * launcher would, with the "sound" system property as the intent's sound extra, and prints what the
 * screen and the notification show. Robolectric has no decoder: every sound is given one second.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static MediaPlayerActivity launch(String sound) throws Exception {
        // A new process: MusicPlayerHelper holds no player yet.
        Field helperPlayer = MusicPlayerHelper.class.getDeclaredField("musicPlayer");
        helperPlayer.setAccessible(true);
        helperPlayer.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra(MediaPlayerActivity.EXTRA_SOUND, sound);
        return Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        MediaPlayerActivity activity = launch(System.getProperty("sound"));
        ImageButton play = activity.findViewById(R.id.play);
        System.out.println("Screen: " + ((TextView) activity.findViewById(R.id.title)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.artist)).getText() + " / button: "
                + activity.getResources().getResourceEntryName(shadowOf(play.getDrawable()).getCreatedFromResId()));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
