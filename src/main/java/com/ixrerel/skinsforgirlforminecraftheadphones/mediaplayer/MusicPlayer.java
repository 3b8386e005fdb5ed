/*
 * Plays a list of Sound entries from the app's assets on top of MediaPlayer. It tracks a current
 * index, repeat and shuffle modes, and an ongoing notification whose RemoteViews shows cover art,
 * title, artist and buttons. The constructor registers SwitchButtonListener for the four button
 * actions, and that receiver reaches this player through a static OnButtonsClickListener reference
 * to call back, next, pause, startPlay or stopPlay. Callers set the list with setSounds, set a
 * MusicPlayerListener, then call init to prepare and start the first track; later tracks are
 * loaded by loadTrack from next, back and onCompletion. The static started flag links these paths,
 * and release must be called to unregister the receiver.
 */
package com.ixrerel.skinsforgirlforminecraftheadphones.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixrerel.skinsforgirlforminecraftheadphones.R;
import com.ixrerel.skinsforgirlforminecraftheadphones.activities.MediaPlayerActivity;
import com.ixrerel.skinsforgirlforminecraftheadphones.db.tables.items.Sound;
import com.ixrerel.skinsforgirlforminecraftheadphones.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {

    /**
     * Index into sounds of the track being loaded or played; it starts at 0 and setSounds leaves
     * it unchanged.
     */
    private int currentSound = 0;
    /**
     * artist and track hold the last loaded file's metadata, or placeholders after setName; name
     * is their "artist - track" join shown as the notification text.
     */
    private String name, artist, track;
    private final Context context;
    private List<Sound> sounds;
    /**
     * One of the three repeat constants below; onCompletion switches on it, and setRepeateMode
     * also maps it to MediaPlayer looping.
     */
    private int repeateMode = NO_REPEATE;
    /**
     * When true, next, back and onCompletion pick any index at random, so the same track can be
     * chosen again.
     */
    public boolean shuffleEnabled = false;
    private Random random = new Random();
    private MusicPlayerListener musicPlayerListener;
    private PendingIntent resultPendingIntent;
    private NotificationManager mNotificationManager;
    /**
     * Retriever for the current file's metadata; each load releases the previous one before
     * creating a new one.
     */
    private MediaMetadataRetriever mmr;
    /**
     * Built only by addNotification16; startPlay and stopPlay re-post this same object after
     * changing the play button image.
     */
    private Notification musicNotification;
    private SwitchButtonListener switchButtonListener;

    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;

    /**
     * Static, so shared by every MusicPlayer and readable from the static SwitchButtonListener. It
     * is true after start or startPlay, and false after stop, pause, stopPlay or the NO_REPEATE
     * wrap-around.
     */
    private static boolean started;

    /**
     * One RemoteViews reused for every notification; loads and play-state changes mutate it, and
     * the changes appear only when a notification carrying it is next posted.
     */
    private RemoteViews view;

    /**
     * These actions appear both in the receiver's IntentFilter and in the notification buttons'
     * broadcast intents, so the two must stay identical.
     */
    public static final String WIDGET_BUTTON = "com.ixrerel.skinsforgirlforminecraftheadphones.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_BACK = "com.ixrerel.skinsforgirlforminecraftheadphones.WIDGET_BUTTON_BACK";
    public static final String WIDGET_BUTTON_NEXT = "com.ixrerel.skinsforgirlforminecraftheadphones.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_CLOSE = "com.ixrerel.skinsforgirlforminecraftheadphones.WIDGET_BUTTON_CLOSE";

    public MusicPlayer(Context context) {
        this.context = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.sounds = new ArrayList<Sound>();
        // Looping starts off so that the end of a track reaches onCompletion, which decides what
        // plays next.
        this.setLooping(false);
        this.setOnCompletionListener(this);

        // The click target is a static field, so the MusicPlayer constructed last receives every
        // button broadcast, including those delivered to receivers registered by earlier
        // instances.
        switchButtonListener = new SwitchButtonListener();
        SwitchButtonListener.setListener(this);
        IntentFilter buttonActions = new IntentFilter(WIDGET_BUTTON);
        buttonActions.addAction(WIDGET_BUTTON_BACK);
        buttonActions.addAction(WIDGET_BUTTON_NEXT);
        buttonActions.addAction(WIDGET_BUTTON_CLOSE);
        // Registered on the given context; release is the matching unregister, so each constructed
        // player must be released.
        context.registerReceiver(switchButtonListener, buttonActions);

        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);

        // Builds a back stack from MediaPlayerActivity's declared parents so tapping the
        // notification opens that activity above them; FLAG_UPDATE_CURRENT refreshes any existing
        // PendingIntent with request code 0.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    /**
     * Does nothing for SINGLE_TRACK_REPEATE, where setRepeateMode has turned looping on. Example
     * with three sounds at index 2: NO_REPEATE clears started, so index 0 is prepared but not
     * played, while REPEATE_ALL loads and plays index 0. From index 1, both modes load and play
     * index 2.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (repeateMode != SINGLE_TRACK_REPEATE) {
            if (shuffleEnabled) {
                // nextInt throws IllegalArgumentException on an empty list, so shuffle needs at
                // least one sound.
                currentSound = random.nextInt(sounds.size());
                try {
                    loadTrack();
                    // The listener is called only when loadTrack succeeds; on an IOException the
                    // trace is printed and the index stays changed.
                    musicPlayerListener.onTrackChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                switch (repeateMode) {
                    case NO_REPEATE:
                        if (currentSound < sounds.size() - 1) {
                            currentSound = currentSound + 1;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentSound = 0;
                            started = false;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case REPEATE_ALL:
                        if (currentSound < sounds.size() - 1) {
                            currentSound = currentSound + 1;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentSound = 0;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the given list itself; callers pick the starting track through init's sound id.
     */
    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public boolean isEmpty() {
        return sounds.size() == 0;
    }

    /**
     * Linear search by soundId in which the first match wins; with no match, currentSound keeps
     * its previous value.
     */
    private void selectSound(String soundId) {
        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(soundId)) {
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Used for track changes after init. reset() returns the player to idle so a new data source
     * can be set, and prepare() then loads it synchronously. Metadata is read before setName so
     * the name and the views use the new file's title and artist.
     */
    private void loadTrack() throws IOException {
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null)
            mmr.release();
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        reset();
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        prepare();
        setName();
        // The cover comes from the file's embedded picture when present, otherwise from the
        // default disk drawable.
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        // Plays only if playback was running, so next or back while paused leaves the new track
        // prepared but stopped; start() also re-posts the notification with the updated view.
        if (started) {
            start();
        }
    }

    /**
     * Unlike loadTrack, this never calls reset(), so it relies on the player being idle, as it is
     * right after construction, and it always starts playback. A null, empty or unknown sound id
     * keeps the current index.
     */
    public void init(String sound) throws IOException {
        if (!TextUtils.isEmpty(sound)) {
            selectSound(sound);
        }
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null)
            mmr.release();
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        setName();

        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        prepare();
        setVolume(1, 1);
        // The overridden start posts the notification and sets started.
        start();
    }

    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Writes the placeholders into the fields themselves, so the notification views show them too.
     * Example: artist null and title "Song" give "Unknown artist - Song".
     */
    public void setName() {
        if (TextUtils.isEmpty(artist))
            artist = "Unknown artist";
        if (TextUtils.isEmpty(track))
            track = "Unknown track";
        name = artist + " - " + track;
    }

    /**
     * The default label falls through to NO_REPEATE, so REPEATE_ALL and any unknown value turn
     * looping off, and only SINGLE_TRACK_REPEATE loops the current track. The raw value is stored
     * anyway, and onCompletion ignores values it does not know.
     */
    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
        switch (repeateMode) {
            default:
            case NO_REPEATE:
                setLooping(false);
                break;
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
        }
    }

    public void enableShuffleRepeate(boolean shuffleEnabled) {
        this.shuffleEnabled = shuffleEnabled;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * Also unregisters this player's notification button receiver.
     */
    @Override
    public void release() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a second call on the same instance throws before reaching
        // super.release().
        context.unregisterReceiver(switchButtonListener);
        super.release();
    }

    /**
     * The notification is posted after playback starts. On API 16 and above it carries the custom
     * expanded view with buttons; below that it is a plain text notification.
     */
    @Override
    public void start() {
        super.start();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }

        started = true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {

        // All four PendingIntents use request code 0 but different actions, so Android keeps them
        // as distinct intents instead of reusing one.
        Intent switchIntent = new Intent(WIDGET_BUTTON);
        PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(context, 0, switchIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingSwitchIntent);

        switchIntent = new Intent(WIDGET_BUTTON_NEXT);
        pendingSwitchIntent = PendingIntent.getBroadcast(context, 0, switchIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingSwitchIntent);

        switchIntent = new Intent(WIDGET_BUTTON_CLOSE);
        pendingSwitchIntent = PendingIntent.getBroadcast(context, 0, switchIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingSwitchIntent);

        switchIntent = new Intent(WIDGET_BUTTON_BACK);
        pendingSwitchIntent = PendingIntent.getBroadcast(context, 0, switchIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingSwitchIntent);

        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .build();
        // While playing, the play button shows the pause image.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        // bigContentView is the expanded form; the collapsed form is the standard title and text
        // built above.
        musicNotification.bigContentView = view;
        // Id 0 is shared with addNotification and with the re-posts in startPlay and stopPlay, so
        // each post replaces the previous one.
        mNotificationManager.notify(0, musicNotification);
    }

    /**
     * Plain notification for API levels below 16, with only the text and the tap intent and no
     * buttons.
     */
    private void addNotification() {
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void stop() {
        // cancelAll removes every notification this app posted, not only id 0; the play image is
        // set so a later post shows the stopped state.
        mNotificationManager.cancelAll();
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    @Override
    public void pause() {
        // Reached from the notification's close button. Unlike stopPlay, it removes the
        // notification and reports the paused state to the listener, which must be set.
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    @Override
    public void next() {
        // Example with three sounds: index 2 wraps to 0. With shuffle, any of 0 to 2 may be
        // chosen, including the current index.
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else if (currentSound < sounds.size() - 1) {
            currentSound = currentSound + 1;
        } else {
            currentSound = 0;
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Called even when loadTrack failed, after currentSound has already moved.
        musicPlayerListener.onTrackChanged();
    }

    @Override
    public void back() {
        // Example with three sounds: index 0 wraps to 2, and index 1 goes to 0.
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else if (currentSound > 0) {
            currentSound = currentSound - 1;
        } else {
            currentSound = sounds.size() - 1;
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    @Override
    public void startPlay() {
        // Calls super.start() rather than the overridden start, so the existing notification is
        // re-posted with the pause image instead of being rebuilt.
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }

        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    @Override
    public void stopPlay() {
        // super.pause() bypasses the overridden pause, so the notification stays visible with the
        // play image instead of being cancelled.
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }

        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * onStateChanged(true) follows pause and stopPlay, and onStateChanged(false) follows
     * startPlay; onTrackChanged follows index changes from next, back and onCompletion.
     */
    public interface MusicPlayerListener {
        void onStateChanged(boolean isPaused);

        void onTrackChanged();
    }

    /**
     * Registered at runtime by the MusicPlayer constructor. The static clickListener lets it reach
     * the player without holding an instance, and the null checks ignore broadcasts before any
     * player has set it.
     */
    public static class SwitchButtonListener extends
            BroadcastReceiver {
        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener onButtonsClickListener) {
            clickListener = onButtonsClickListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(WIDGET_BUTTON)) {
                // The play button toggles on the static started flag: while running it pauses in
                // place through stopPlay, otherwise startPlay resumes.
                if (started) {
                    if (clickListener != null)
                        clickListener.stopPlay();
                } else {
                    if (clickListener != null)
                        clickListener.startPlay();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if (clickListener != null)
                    clickListener.next();
            } else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if (clickListener != null)
                    clickListener.back();
            } else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                // The close button maps to pause, which also cancels the notification.
                if (clickListener != null)
                    clickListener.pause();
            }
            Log.d("BUTTON_INTENT", intent.getAction());
        }

    }
}
