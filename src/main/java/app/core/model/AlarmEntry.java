/*
 * Holds every setting of one alarm as a public field with a same-named getter, so callers read or
 * set values directly. Four wake-up channels follow one pattern: bright light, nature sound,
 * vibration and ringtone each have an Enabled flag, two fields of their own, then FadeIn,
 * Duration, Offset, Basis, Tolerance, Sensitivity and Cycles. Switch-like values are ints rather
 * than booleans. String fields start as empty strings, so a new entry's string getters return ""
 * instead of null.
 */
package app.core.model;

/**
 * One stored alarm. Each setting has a public field and a getter of the same name; SleepState
 * and the backup store the public fields by reflection.
 */
public class AlarmEntry {

    /**
     * Identifies the stored alarm; unlike the settings below, it has no getter, and neither does
     * alarmTimestamp.
     */
    public long id;

    /**
     * The next real instant (epoch ms) the alarm goes off.
     */
    public long alarmTimestamp;

    /**
     * These start as empty strings rather than null.
     */
    public String label = "";
    public String repeat = "";

    /**
     * The shifted UTC wall-clock time the edit screen reads back.
     */
    public long alarmTime;

    /**
     * Shifted timer in ms, 0 for none.
     */
    public int timer;

    /**
     * Plain int settings with no range enforced in this class; any int is accepted here.
     */
    public int powerState;
    public int alwaysState;
    /**
     * An int, unlike the per-channel Basis fields below, which are strings.
     */
    public int basisGlobal;
    /**
     * Bright-light channel: its image and brightness come before the seven shared timing fields.
     */
    public int brightlightEnabled;
    public String brightlightImage = "";
    public int brightlightBrightness;
    public int brightlightFadeIn;
    public int brightlightDuration;
    public int brightlightOffset;
    public String brightlightBasis = "";
    public int brightlightTolerance;
    public int brightlightSensitivity;
    public String brightlightCycles = "";
    /**
     * Nature-sound channel: a sound path and a volume come before the shared fields.
     */
    public int natureSoundEnabled;
    public String natureSoundPath = "";
    public int natureSoundVolume;
    public int natureSoundFadeIn;
    public int natureSoundDuration;
    public int natureSoundOffset;
    public String natureSoundBasis = "";
    public int natureSoundTolerance;
    public int natureSoundSensitivity;
    public String natureSoundCycles = "";
    /**
     * Vibration channel: pulse and pause take the place of a path and a volume.
     */
    public int vibrationEnabled;
    public int vibrationPulse;
    public int vibrationPause;
    public int vibrationFadeIn;
    public int vibrationDuration;
    public int vibrationOffset;
    public String vibrationBasis = "";
    public int vibrationTolerance;
    public int vibrationSensitivity;
    public String vibrationCycles = "";
    /**
     * Ringtone channel: laid out like the nature-sound one, with its own path and volume.
     */
    public int ringtoneEnabled;
    public String ringtonePath = "";
    public int ringtoneVolume;
    public int ringtoneFadeIn;
    public int ringtoneDuration;
    public int ringtoneOffset;
    public String ringtoneBasis = "";
    public int ringtoneTolerance;
    public int ringtoneSensitivity;
    public String ringtoneCycles = "";
    /**
     * Has no channel prefix, so it is one setting for the whole alarm.
     */
    public int difficulty;
    /**
     * Bedtime settings, kept as ints like the channel flags.
     */
    public int bedtimeNotification;
    public int bedtimeFullCycles;
    public int bedtimePrepTime;

    /**
     * Each getter returns its field unchanged, with no copying or defaults applied.
     */
    public String getLabel() {
        return label;
    }

    public String getRepeat() {
        return repeat;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    /**
     * Held as an int, so the largest timer is Integer.MAX_VALUE, 2,147,483,647 ms, about 24.8
     * days.
     */
    public int getTimer() {
        return timer;
    }

    public int getPowerState() {
        return powerState;
    }

    public int getAlwaysState() {
        return alwaysState;
    }

    public int getBasisGlobal() {
        return basisGlobal;
    }

    /**
     * Getters follow the field order, channel by channel.
     */
    public int getBrightlightEnabled() {
        return brightlightEnabled;
    }

    public String getBrightlightImage() {
        return brightlightImage;
    }

    public int getBrightlightBrightness() {
        return brightlightBrightness;
    }

    public int getBrightlightFadeIn() {
        return brightlightFadeIn;
    }

    public int getBrightlightDuration() {
        return brightlightDuration;
    }

    public int getBrightlightOffset() {
        return brightlightOffset;
    }

    public String getBrightlightBasis() {
        return brightlightBasis;
    }

    public int getBrightlightTolerance() {
        return brightlightTolerance;
    }

    public int getBrightlightSensitivity() {
        return brightlightSensitivity;
    }

    public String getBrightlightCycles() {
        return brightlightCycles;
    }

    public int getNatureSoundEnabled() {
        return natureSoundEnabled;
    }

    public String getNatureSoundPath() {
        return natureSoundPath;
    }

    public int getNatureSoundVolume() {
        return natureSoundVolume;
    }

    public int getNatureSoundFadeIn() {
        return natureSoundFadeIn;
    }

    public int getNatureSoundDuration() {
        return natureSoundDuration;
    }

    public int getNatureSoundOffset() {
        return natureSoundOffset;
    }

    public String getNatureSoundBasis() {
        return natureSoundBasis;
    }

    public int getNatureSoundTolerance() {
        return natureSoundTolerance;
    }

    public int getNatureSoundSensitivity() {
        return natureSoundSensitivity;
    }

    public String getNatureSoundCycles() {
        return natureSoundCycles;
    }

    public int getVibrationEnabled() {
        return vibrationEnabled;
    }

    public int getVibrationPulse() {
        return vibrationPulse;
    }

    public int getVibrationPause() {
        return vibrationPause;
    }

    public int getVibrationFadeIn() {
        return vibrationFadeIn;
    }

    public int getVibrationDuration() {
        return vibrationDuration;
    }

    public int getVibrationOffset() {
        return vibrationOffset;
    }

    public String getVibrationBasis() {
        return vibrationBasis;
    }

    public int getVibrationTolerance() {
        return vibrationTolerance;
    }

    public int getVibrationSensitivity() {
        return vibrationSensitivity;
    }

    public String getVibrationCycles() {
        return vibrationCycles;
    }

    public int getRingtoneEnabled() {
        return ringtoneEnabled;
    }

    public String getRingtonePath() {
        return ringtonePath;
    }

    public int getRingtoneVolume() {
        return ringtoneVolume;
    }

    public int getRingtoneFadeIn() {
        return ringtoneFadeIn;
    }

    public int getRingtoneDuration() {
        return ringtoneDuration;
    }

    public int getRingtoneOffset() {
        return ringtoneOffset;
    }

    public String getRingtoneBasis() {
        return ringtoneBasis;
    }

    public int getRingtoneTolerance() {
        return ringtoneTolerance;
    }

    public int getRingtoneSensitivity() {
        return ringtoneSensitivity;
    }

    public String getRingtoneCycles() {
        return ringtoneCycles;
    }

    /**
     * The last four getters cover the settings outside the channels.
     */
    public int getDifficulty() {
        return difficulty;
    }

    public int getBedtimeNotification() {
        return bedtimeNotification;
    }

    public int getBedtimeFullCycles() {
        return bedtimeFullCycles;
    }

    public int getBedtimePrepTime() {
        return bedtimePrepTime;
    }

}
