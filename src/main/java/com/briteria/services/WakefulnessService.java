/*
 * Keeps a foreground notification whose icon, title and text show the wakefulness percent and time
 * stored in the "sleep" preferences. onCreate and every start command run a new WakefulnessTask
 * and redraw from the stored values right away. The task reports back through
 * onWakefulnessUpdated, which rereads the preferences and redraws. updateNotification also tracks
 * the previous percent, so it vibrates once when the value steps from 6 to 5 or from 1 to 0 while
 * not charging. A ReminderRunnable is first posted 60 seconds after creation and is cleared on
 * destroy.
 */
package com.briteria.services;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import app.core.util.TimeSpan;
import app.core.tasks.WakefulnessTask;
import app.core.state.SleepState;
import app.core.runnables.ReminderRunnable;

import com.briteria.R;
import com.briteria.activities.MainActivity;

import java.util.Locale;

public class WakefulnessService extends Service implements WakefulnessTask.WakefulnessListener {

    /**
     * Used only for the reminder runnable; onDestroy removes everything pending on it.
     */
    public Handler periodicHandler = null;
    /**
     * Static and recreated in every onCreate. onWakefulnessUpdated drops all of its pending
     * callbacks.
     */
    public static Handler handler;

    public SharedPreferences prefs = null;

    /**
     * -1 means no override. 0 forces the alert icon and 1 forces the alert-sleep icon. The
     * override is ignored while charging.
     */
    public int iconOverride = -1;
    /**
     * Set after one vibration alert so that it does not repeat. It is reset only when the stored
     * percent rises above 5.
     */
    public boolean alertShown = false;

    /**
     * Starts at 101, so the first notification can never match the 6→5 or 1→0 alert conditions.
     */
    public int lastPercent = 101;

    public final IBinder binder = new LocalBinder();

    /**
     * LOCALBINDER
     */
    public class LocalBinder extends Binder {
        /**
         * Lets in-process clients that bind get this instance directly.
         */
        public WakefulnessService getService() {
            return WakefulnessService.this;
        }
    }

    /**
     * onBind
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * onCreate
     */
    @Override
    public void onCreate() {

        super.onCreate();
        
        prefs = getSharedPreferences("sleep", Context.MODE_PRIVATE);

        periodicHandler = new Handler();
        handler = new Handler();

        // Handler() binds to the current looper. onCreate runs on the main thread, so the reminder
        // runs there too.
        periodicHandler.postDelayed(new ReminderRunnable(this), 60000);

        // The notification below is drawn from stored values at once, so the service goes
        // foreground without waiting for the task.
        runStatsTask();

        updateNotification(SleepState.getInstance().charging,
                prefs.getInt("wakefulnessPercent", 0),
                formatDuration(prefs.getLong("wakefulnessMillis", 0))
        );

    }

    /**
     * onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command reruns the task and redraws from the values stored at that moment.
        runStatsTask();

        updateNotification(SleepState.getInstance().charging,
                prefs.getInt("wakefulnessPercent", 0),
                formatDuration(prefs.getLong("wakefulnessMillis", 0))
        );

        return START_STICKY;

    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // Only the reminder handler is cleared; the static handler is left untouched.
        periodicHandler.removeCallbacksAndMessages(null);

    }

    /**
     * runStatsTask
     */
    public void runStatsTask() {
        // A new task is used on every call. It receives the preferences, and this service as its
        // listener.
        new WakefulnessTask(this).execute(prefs);
    }

    /**
     * onWakefulnessUpdated
     */
    @Override
    public void onWakefulnessUpdated() {

        // Re-arms the vibration alert once the percent is back above 5. If it stays at or below 5
        // after the 5% alert, the 0% alert cannot fire.
        if (prefs.getInt("wakefulnessPercent", 0) > 5) {
            alertShown = false;
        }

        // Any icon override ends with the fresh data, and pending work on the static handler is
        // dropped.
        iconOverride = -1;
        handler.removeCallbacksAndMessages(null);

        updateNotification(SleepState.getInstance().charging,
                prefs.getInt("wakefulnessPercent", 0),
                formatDuration(prefs.getLong("wakefulnessMillis", 0))
        );

    }

    /**
     * updateNotification
     */
    public final void updateNotification(boolean charging, int percent, String text) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "BRITERIA_MAIN_CHANNEL");

        int resIconId = R.drawable.battery_alert;

        // In this branch resIconId is not used; the small icon is set directly.
        if(iconOverride != -1 && !charging) {

            if (iconOverride == 0) {
                mBuilder.setSmallIcon(R.drawable.battery_alert);
            } else if (iconOverride == 1) {
                mBuilder.setSmallIcon(R.drawable.battery_alert_sleep);
            }

        } else {

            // No accumulated sleep yet and not charging: the icon shows unknown.
            if (prefs.getLong("accuSleepMillis", 0) == 0 && !charging) {
                resIconId = R.drawable.battery_unknown;
            } else if (percent < 0) {
                // A negative percent always shows the empty icon, in its charging or plain form.
                resIconId = charging ? R.drawable.battery_charging_0 : R.drawable.battery_0;
            } else {

                int roundedPercent;

                if (percent == 100) {
                    roundedPercent = percent;
                } else if (percent == 0) {
                    roundedPercent = percent;
                } else {
                    // Rounds down to a step of 5 and clamps. For example, 47 gives 45, 103 gives
                    // 100, and 1 to 4 give 0.
                    roundedPercent = Math.min(100, Math.max(0, percent / 5 * 5));
                }

                // 5% shares the 0 case, so when not charging it shows the alert icon rather than
                // battery_5.
                if (percent == 5) roundedPercent = 0;

                switch (roundedPercent) {
                    // When not charging, resIconId keeps its initial battery_alert value.
                    case 0:
                        // not charging keeps the alert icon
                        if (charging) {
                            resIconId = R.drawable.battery_charging_0;
                        }
                        break;
                    case 5:
                        resIconId = charging ? R.drawable.battery_charging_5 : R.drawable.battery_5;
                        break;
                    case 10:
                        resIconId = charging ? R.drawable.battery_charging_10 : R.drawable.battery_10;
                        break;
                    case 15:
                        resIconId = charging ? R.drawable.battery_charging_15 : R.drawable.battery_15;
                        break;
                    case 20:
                        resIconId = charging ? R.drawable.battery_charging_20 : R.drawable.battery_20;
                        break;
                    case 25:
                        resIconId = charging ? R.drawable.battery_charging_25 : R.drawable.battery_25;
                        break;
                    case 30:
                        resIconId = charging ? R.drawable.battery_charging_30 : R.drawable.battery_30;
                        break;
                    case 35:
                        resIconId = charging ? R.drawable.battery_charging_35 : R.drawable.battery_35;
                        break;
                    case 40:
                        resIconId = charging ? R.drawable.battery_charging_40 : R.drawable.battery_40;
                        break;
                    case 45:
                        resIconId = charging ? R.drawable.battery_charging_45 : R.drawable.battery_45;
                        break;
                    case 50:
                        resIconId = charging ? R.drawable.battery_charging_50 : R.drawable.battery_50;
                        break;
                    case 55:
                        resIconId = charging ? R.drawable.battery_charging_55 : R.drawable.battery_55;
                        break;
                    case 60:
                        resIconId = charging ? R.drawable.battery_charging_60 : R.drawable.battery_60;
                        break;
                    case 65:
                        resIconId = charging ? R.drawable.battery_charging_65 : R.drawable.battery_65;
                        break;
                    case 70:
                        resIconId = charging ? R.drawable.battery_charging_70 : R.drawable.battery_70;
                        break;
                    case 75:
                        resIconId = charging ? R.drawable.battery_charging_75 : R.drawable.battery_75;
                        break;
                    case 80:
                        resIconId = charging ? R.drawable.battery_charging_80 : R.drawable.battery_80;
                        break;
                    case 85:
                        resIconId = charging ? R.drawable.battery_charging_85 : R.drawable.battery_85;
                        break;
                    case 90:
                        resIconId = charging ? R.drawable.battery_charging_90 : R.drawable.battery_90;
                        break;
                    case 95:
                        resIconId = charging ? R.drawable.battery_charging_95 : R.drawable.battery_95;
                        break;
                    case 100:
                        resIconId = charging ? R.drawable.battery_charging_100 : R.drawable.battery_100;
                        break;
                    default:
                        resIconId = R.drawable.battery_50;
                }

            }

            mBuilder.setSmallIcon(resIconId);
        }

        mBuilder.setSubText(String.format(Locale.getDefault(), "%s %s",
                getResources().getString(R.string.wakefulness),
                getResources().getString(R.string.battery)
        ));

        // Same unknown condition as the icon, so the title and the icon agree.
        if (prefs.getLong("accuSleepMillis", 0) == 0 && !charging) {
            mBuilder.setContentTitle(String.format(Locale.getDefault(), "%s",
                    getResources().getString(R.string.unknown)));
            mBuilder.setContentText(String.format(Locale.getDefault(), "%s",
                    getResources().getString(R.string.title_section1)));
        } else {
            // The title is clamped to 0–100, so -3 shows "0%".
            mBuilder.setContentTitle(String.format(Locale.getDefault(), "%d%%",
                    Math.min(100, Math.max(0, percent))));
            // At zero or below, the "remaining" suffix is left off.
            if(percent <= 0) {
                mBuilder.setContentText(String.format(Locale.getDefault(), "%s", text));
            } else {
                mBuilder.setContentText(String.format(Locale.getDefault(), "%s %s", text, getResources().getString(R.string.remaining)));
            }
        }

        Intent tapIntent = new Intent(getApplicationContext(), MainActivity.class);
        tapIntent.putExtra("tab", 0);
        // CLEAR_TOP plus SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntentTap = PendingIntent.getActivity(getApplicationContext(), 234, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(pendingIntentTap);

        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Notification notification = mBuilder.build();

        // Vibrates only when two consecutive updates go from exactly 6 to 5. A jump from 7 to 5
        // does not vibrate.
        if (percent == 5 && lastPercent == 6 && !alertShown && !charging) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            alertShown = true;
        }

        // The same rule for the step from 1 to 0. It is skipped if the 5% alert already fired and
        // was not re-armed.
        if (percent == 0 && lastPercent == 1 && !alertShown && !charging) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            alertShown = true;
        }

        // The fixed id 234 replaces the previous notification on every update.
        startForeground(234, notification);

        // Recorded after the alert checks so that the next call compares against this value.
        lastPercent = percent;

    }

    /**
     * formatDuration
     */
    public static String formatDuration(long millis) {

        String padding = "";

        // Pads the second field to two digits. For example, 7 becomes "07", so the text reads
        // "1:07".
        if (String.valueOf(Math.abs(TimeSpan.split(millis).second)).length() == 1) {
            padding = "0";
        }

        String time = String.format(Locale.getDefault(), "%d:%s%d", TimeSpan.split(millis).first,
                padding,
                Math.abs(TimeSpan.split(millis).second));

        // The minus is added only when the text starts with "0". A text that already begins with a
        // sign, such as "-1:30", does not get a second one.
        if (millis <= 0 && time.substring(0, 1).equals("0")) {
            time = "-".concat(time);
        }

        return time;

    }

    /**
     * onActivityAttached
     */
    public void onActivityAttached(MainActivity activity) {
    }

}
