package app.core.alarm;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import java.io.File;
import java.util.ArrayList;

/**
 * Owns what AlarmReceiver rings: the MediaPlayers of the alarm and reminder sounds, the vibrator
 * it started, the bright-light screen, and the handler that runs their fade-ins and duration
 * limits. stopAll() stops all of it.
 */
public class AlarmOutputs {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final ArrayList<MediaPlayer> players = new ArrayList<>();
    public static Vibrator vibrator = null;
    /** The bright-light screen while it shows. */
    public static Activity brightLight = null;

    /**
     * Plays path (a content/file URI or a file path) at volume percent. The volume rises from 0
     * over fadeIn seconds; duration seconds (0 or 9999 = not limited) stops it.
     */
    public static void play(Context context, String path, int volume, final int fadeIn, int duration, boolean loop) {
        final MediaPlayer player = new MediaPlayer();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            } else {
                player.setAudioStreamType(AudioManager.STREAM_ALARM);
            }
            player.setDataSource(context.getApplicationContext(), path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path)));
            player.setLooping(loop);
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            player.release();
            return;
        }
        final float target = Math.max(0, Math.min(100, volume)) / 100f;
        player.setVolume(fadeIn > 0 ? 0f : target, fadeIn > 0 ? 0f : target);
        player.start();
        players.add(player);

        // one volume step per second until the target is reached
        if (fadeIn > 0) {
            handler.postDelayed(new Runnable() {
                int step = 1;

                @Override
                public void run() {
                    if (!players.contains(player)) {
                        return;
                    }
                    float level = target * Math.min(step, fadeIn) / fadeIn;
                    player.setVolume(level, level);
                    if (step++ < fadeIn) {
                        handler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }
        if (duration > 0 && duration != 9999) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stop(player);
                }
            }, duration * 1000L);
        }
    }

    static void stop(MediaPlayer player) {
        if (players.remove(player)) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.release();
        }
    }

    /**
     * Stops every sound and the vibration, and drops all pending starts and fade steps.
     */
    public static void stopAll() {
        handler.removeCallbacksAndMessages(null);
        for (MediaPlayer player : new ArrayList<>(players)) {
            stop(player);
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (brightLight != null) {
            brightLight.finish();
            brightLight = null;
        }
    }
}
