package com.briteria.activities;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import app.core.alarm.AlarmOutputs;
import app.core.data.backup.CsvExporter;
import app.core.fragments.ActivitiesFragment;
import app.core.fragments.ActivitiesTooltipListener;
import app.core.fragments.AlarmsFragment;
import app.core.fragments.AlarmsTooltipListener;
import app.core.fragments.DreamJournalFragment;
import app.core.fragments.DreamTooltipListener;
import app.core.fragments.NapHistoryFragment;
import app.core.fragments.SleepFragment;
import app.core.fragments.StatsFragment;
import app.core.helpers.LocaleHelper;
import app.core.helpers.StatusBarHelper;
import app.core.listeners.BannerAdListener;
import app.core.listeners.OfflineBannerTask;
import app.core.listeners.SkuDetailsListener;
import app.core.model.NapRecord;
import app.core.state.SleepState;
import app.core.util.NapListAdapter;
import app.core.util.TimeSpan;

import b.a.a.a.i;
import b.b.b.a.h.a.w32;
import b.b.b.c.a.k;
import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.android.billingclient.api.ProxyBillingActivity;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.briteria.R;
import com.briteria.extra.intropager.IntroPager;
import com.briteria.receivers.AlarmReceiver;
import com.briteria.services.ActigraphService;
import com.briteria.services.OverlayService;
import com.briteria.services.WakefulnessService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Besides the fragment listeners, the class implements a(int, List), the purchase-update callback
 * handled near the end. Fragment requests arrive as string actions in onFragmentEvent,
 * onFragmentAction and onFragmentSelected and mostly become page switches, adapter notifications
 * or purchase launches.
 */
public class MainActivity extends AppCompatActivity implements i, SleepFragment.Listener, DreamJournalFragment.Listener,
        ActivitiesFragment.Listener, AlarmsFragment.Listener,
        NapListAdapter.Listener, NapHistoryFragment.Listener {

    /**
     * Set to the running activity in onCreate. Code that holds no reference to the activity,
     * including the options-menu handlers below, reaches it through getInstance.
     */
    public static MainActivity instance = null;

    /**
     * Created in onCreate. SectionPagerAdapter.instantiateItem reads fragments back through this
     * field, so it must be assigned before the pager first asks for pages.
     */
    public SectionPagerAdapter pagerAdapter;

    public LinearLayout bannerLayout = null;

    /**
     * Static, so it refers to the pager of whichever activity last ran onCreate. Positions 0 to 5
     * are sleep, alarms, nap history, dream journal, statistics and activities, in the order
     * SectionPagerAdapter.getItem builds them.
     */
    public static ViewPager viewPager;

    /**
     * Position last reported by onTabSelected. onResume only offers the write-settings rationale
     * dialog while this is 0.
     */
    public static int currentTab = 0;

    /**
     * Refreshes the drawer header once a second while the drawer is open. onDrawerOpened replaces
     * it and onDrawerClosed cancels it and clears it to null.
     */
    public static CountDownTimer awakeTimeTimer = null;

    /**
     * Obtained in updateAdTabDistance just before an interstitial is shown. The interstitial
     * callback set up in onCreate uses it to restore savedVolume.
     */
    public AudioManager audioManager = null;

    /**
     * Music stream volume read just before an interstitial is shown, so the ad callback can put it
     * back after the volume was lowered.
     */
    public int savedVolume = 0;

    /**
     * Turned on by queryPurchasesAndSkus when ads have not been removed. updateAdTabDistance
     * returns early while it is still false, so no interstitial logic runs before the first
     * purchase query has finished.
     */
    public boolean adsDisabled = false;

    /**
     * The first showBannerAd call shows the offline ad layout instead of requesting a banner; this
     * flag records that the first call has happened.
     */
    public boolean bannerFirstShow = true;

    /**
     * This and the five fragment fields below are filled by SectionPagerAdapter.instantiateItem
     * and set back to null by destroyItem. Each is therefore null whenever its page is not
     * attached, and callers either check for null or retry through a Handler until it is set.
     */
    public NapHistoryFragment napHistoryFragment = null;

    public StatsFragment statsFragment = null;

    public DreamJournalFragment dreamJournalFragment = null;

    public SleepFragment sleepFragment = null;

    public AlarmsFragment alarmsFragment = null;

    public ActivitiesFragment activitiesFragment = null;

    public LinearLayout unlockLayout = null;

    public LinearLayout offlineAdLayout = null;

    public LinearLayout offlineAdLayout2 = null;

    public ImageView unlockIcon = null;

    public TextView unlockText = null;

    public LinearLayout mainLayout = null;

    /**
     * Used by the sleep tooltip posted after the intro slides. The first pass that finds the sleep
     * fragment only sets this and waits one more second, so the tooltip appears a second after the
     * fragment exists.
     */
    public boolean recentlyShown = false;

    public boolean shareEnabled = true;

    /**
     * Set once an interstitial has been shown. After that, updateAdTabDistance offers the
     * remove-ads bar one step after each ad.
     */
    public boolean adShownFlag = false;

    public int adRequestCode = 13436;

    public int adRequestCodeAlt = 498;

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target; a target held only
     * by a local variable could be collected before the bitmap arrives.
     */
    public Target backgroundTarget;

    /**
     * Starting interval, in counted tab switches, between interstitials when the "adModuloNumber"
     * preference is not set yet. After each ad the interval drops by adModuloStep down to
     * adModuloMin, so it goes 14, 12, 10, 8 and then stays at 8.
     */
    public int adModuloDefault = 14;

    /**
     * Lower bound for the interstitial interval kept in "adModuloNumber".
     */
    public int adModuloMin = 8;

    /**
     * Amount subtracted from "adModuloNumber" after each interstitial.
     */
    public int adModuloStep = 2;

    public NavigationView navigationView;

    public DrawerLayout drawerLayout;

    public Toolbar toolbar = null;

    /**
     * Popup holding the brightness bar, the red filter switch and its bar. It is built once in
     * onCreate and shown from the toolbar's brightness item.
     */
    public PopupWindow brightnessPopup = null;

    public SeekBar brightnessSeekBar = null;

    public SeekBar redFilterSeekBar = null;

    public SwitchCompat redFilterSwitch = null;

    public TextView nightModeLabel = null;

    /**
     * One-shot flag that lets a programmatic setProgress on the brightness bar apply brightness.
     * The bar's listener clears it as soon as it applies a value, so only the next change counts.
     */
    public boolean brightnessChanging = false;

    public TextView awakeTimeText = null;

    public TextView sleepStateText = null;

    /**
     * The window's attributes, read in onCreate with the screen brightness override removed. The
     * brightness listener sets buttonBrightness on it by reflection and writes it back with
     * setAttributes.
     */
    public WindowManager.LayoutParams windowParams = null;

    /**
     * Counts the times the user was sent to the write-settings screen. onResume compares it with
     * permissionPromptCount to decide whether to show the rationale dialog.
     */
    public int writeSettingsRequests = 0;

    /**
     * Value of writeSettingsRequests at the last rationale dialog. It keeps one batch of requests
     * from raising the dialog more than once.
     */
    public int permissionPromptCount = 0;

    /**
     * Tab positions at or above this value show the purchase bar in onTabSelected; with 5 that is
     * only the activities page.
     */
    public int menuTabThreshold = 5;

    public TabLayout tabLayout = null;

    public SharedPreferences prefs = null;

    /**
     * Set when updateAdTabDistance shows the remove-ads bar, so the tab selection that caused it
     * does not hide the bar again. onTabSelected clears it at the end of every selection.
     */
    public boolean adPending = false;

    /**
     * Last value read from the system SCREEN_BRIGHTNESS setting, 0 to 255, or -1 when the setting
     * could not be read.
     */
    public int systemBrightness = 0;

    /**
     * Time at which the nap history left its action mode. A back press within the next 500 ms is
     * ignored so it does not also close the activity.
     */
    public long actionModeExitTime = 0L;

    public FirebaseAnalytics analytics;

    /**
     * Set only by unlockPremium. Once true, showUnlockButton no longer shows the purchase bar and
     * onTabSelected skips the bar setup.
     */
    public boolean purchased = false;

    /**
     * Passed as the last argument when onCreate constructs licenseChecker.
     */
    public String licenseKey = "YOUR_LICENSE_PUBLIC_KEY";

    // Generate your own 20 random bytes, and put them here.
    public static final byte[] licenseSalt = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Built in onCreate from the salt, package name and hashed device id; showLicenseRecheck calls
     * its a method with licenseCallback.
     */
    public b.b.b.c.a.c licenseChecker;

    public b.b.b.c.a.e licenseCallback;

    /**
     * This and the next two flags record the outcome reported to LicenseCallback.
     */
    public boolean licensed;

    public boolean licenseChecking;

    public boolean licenseError;

    /**
     * onFragmentEvent calls dataChanged on it for the "updateTabsBeforeBar" action.
     */
    public BackupManager backupManager = null;

    /**
     * True when the system setting "button_key_light" reads anything other than -1; a missing
     * setting reads as the default 0 and so also counts as true. The brightness listener writes
     * "button_key_light" itself only while this is false.
     */
    public boolean buttonLightAvailable = false;

    public androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = null;

    public b.a.c.a.a_2 billingService;

    /**
     * Created in onCreate and cast to b.a.a.a.c wherever it is used. Its a() result is checked
     * before each purchase query, SKU query or purchase flow.
     */
    public b.a.a.a.b_2 billingClientBase;

    /**
     * Each of the six handlers below is created on the main thread in onCreate and used to retry
     * its runnable until the matching fragment exists.
     */
    public Handler alarmsTooltipHandler = null;

    public Handler dreamTooltipHandler = null;

    public Handler activitiesTooltipHandler = null;

    public Handler sleepTooltipHandler = null;

    /**
     * Retries the auto-tracking setup in onResume once a second until the sleep fragment exists.
     */
    public Handler autoTrackHandler = null;

    public Handler autoStopHandler = null;

    /**
     * Created and applied only on Lollipop and later.
     */
    public StatusBarHelper statusBarHelper = null;

    public WakefulnessService wakefulnessService = null;

    public static OverlayService overlayService = null;

    /**
     * On connect it takes the service from the local binder and hands it this activity. On
     * disconnect only the bound flag is cleared; the service reference stays set.
     */
    public ServiceConnection wakefulnessConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            WakefulnessService.LocalBinder binder = (WakefulnessService.LocalBinder) service;
            wakefulnessService = binder.getService();
            wakefulnessService.onActivityAttached(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            wakefulnessBound = false;
        }
    };

    /**
     * Holds the result of bindService, so unbindWakefulness only unbinds after a bind that
     * succeeded.
     */
    public boolean wakefulnessBound = false;

    /**
     * Hides the tab bar and the toolbar. scheduleScreensaver posts it 60 seconds ahead, and
     * touches on the pager postpone it while the screensaver option is on.
     */
    public Runnable screensaverRunnable = null;

    public Handler screensaverHandler = null;

    /**
     * Set by showUnlockButton(true). Once set, onTabSelected no longer hides the purchase bar on
     * low tabs; nothing in this class clears it.
     */
    public boolean bannerRequested = false;

    /**
     * Built and given its listener in onCreate. updateAdTabDistance tests its a() before calling
     * a_5.c(), and loadInterstitialAd sends requests through a_5.
     */
    public b.b.b.a.a.i interstitialAd;

    /**
     * Created on the second showBannerAd call and added to bannerLayout once; later calls only
     * send new requests through it.
     */
    public b.b.b.a.a.f topBannerAd = null;

    /**
     * Matches screen on and off broadcasts. screenReceiver is registered with it on the
     * "sleepOnset" event and unregistered on "sleepStop".
     */
    public IntentFilter screenFilter;

    public BroadcastReceiver screenReceiver;

    /**
     * Set in onCreateOptionsMenu. stopNightMode polls until it is non-null before it touches the
     * brightness item.
     */
    public Menu optionsMenu = null;

    /**
     * Carries the 45 second automatic switch-off posted by setTorch(true); setTorch(false) clears
     * everything pending on it.
     */
    public Handler torchHandler;

    public CameraManager cameraManager;

    public String cameraId;

    /**
     * Tracks the last state setTorch asked for; the flashlight menu item toggles against it.
     */
    public boolean torchOn = false;

    public MainActivity() {
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = b.a.c.a.a_2.a_3.a(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    /**
     * Runs before onCreate. The base context is wrapped for Calligraphy's font injection first,
     * and only then does LocaleHelper attach the stored locale to this activity.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        LocaleHelper.onAttach(this);
    }

    /**
     * Returns the activity that onCreate stored in instance. The options-menu handlers use it to
     * reach updateAdTabDistance.
     */
    public static synchronized MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Static setter for the overlay service reference shared with the rest of the app.
     */
    public static void setOverlayService(OverlayService service) {
        overlayService = service;
    }

    /**
     * Binds through the application context with BIND_AUTO_CREATE, which starts the service if
     * needed. The flag keeps bindService's result, so a refused bind leaves it false and
     * unbindWakefulness then does nothing.
     */
    public void bindWakefulness() {
        Intent intent = new Intent(getBaseContext(), WakefulnessService.class);
        wakefulnessBound = getApplicationContext().bindService(intent, wakefulnessConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds through the same application context used for binding. The flag check matters
     * because unbinding a connection that is not bound throws IllegalArgumentException.
     */
    public void unbindWakefulness() {
        if (wakefulnessBound && wakefulnessConnection != null) {
            getApplicationContext().unbindService(wakefulnessConnection);
            wakefulnessBound = false;
        }
    }

    /**
     * Puts the purchase-bar tab threshold back to 5. It is called once during onCreate and again
     * for the "updateTabsBeforeBar" fragment event.
     */
    public final void resetTabDistance() {
        Math.max(70, 100 - (int) prefs.getLong("nights", 0L));
        menuTabThreshold = 5;
    }

    /**
     * Called by a fragment listener; it only forwards to the dream journal while that page is
     * attached.
     */
    @Override
    public void onDreamJournalRefresh()
    {
        if (dreamJournalFragment != null)
            dreamJournalFragment.refresh();
    }

    /**
     * Public entry point that lets other components ask for a fresh banner through showBannerAd.
     */
    public void refreshBanner() {
        showBannerAd();
    }

    /**
     * Preferences are loaded here too, since the interstitial callback can call this method on its
     * own. The request adds the AdMob "npa" extra when the user chose non-personalized ads and
     * registers the test device before it is sent.
     */
    public final void loadInterstitialAd() {
        if (prefs == null) {
            prefs = getSharedPreferences("sleep", Context.MODE_PRIVATE);
        }

        Bundle extras = new Bundle();
        // The extras bundle is attached for AdMobAdapter. With "npa" set to "1" the request asks
        // for non-personalized ads; otherwise the bundle stays empty.
        if (prefs.getBoolean("npa", false)) {
            extras.putString("npa", "1");
        }

        b.b.b.a.a.d.a_2 builder = new b.b.b.a.a.d.a_2();
        builder.a(AdMobAdapter.class, extras);
        builder.a.a("YOUR_TEST_DEVICE_ID");
        b.b.b.a.a.d adRequest = builder.a();

        interstitialAd.a_5.a(adRequest.a);
    }

    /**
     * Waits 15 seconds, then refreshes the banner on the UI thread if the banner container exists.
     * The Handler is bound to the calling thread's looper, so the delay runs there and
     * runOnUiThread moves the work to the main thread.
     */
    public void scheduleBannerRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bannerLayout != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBannerAd();
                        }
                    });
                }
            }
        }, 15000L);
    }

    /**
     * Decides whether ads stay visible by multiplying SleepState.unlockCode by
     * SleepFragment.unlockFactor and comparing the product with a fixed value. The first visible
     * call shows the offline layout and schedules OfflineBannerTask 30 seconds later. Later calls
     * create the banner view once and send a new request each time.
     */
    public final void showBannerAd() {
        // premium unlock check
        int adCheck = SleepState.getInstance().unlockCode * SleepFragment.unlockFactor;
        StatsFragment.checkUnlock();
        // The banner shows only while the product differs from the fixed value and ads are not
        // removed, so either unlock indicator alone is enough to hide it. SleepState.bannerVisible
        // follows the result, and the tooltip placement code reads it.
        if (adCheck != 245786442 && !SleepState.getInstance().adsRemoved) {
            bannerLayout.setVisibility(View.VISIBLE);

            SleepState.getInstance().bannerVisible = true;

            // On the first visible call, the offline ad that leads to the purchase is shown
            // instead of a network banner, and the second offline layout is hidden.
            if (bannerFirstShow) {
                bannerFirstShow = false;
                offlineAdLayout2.setVisibility(View.GONE);
                offlineAdLayout.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new OfflineBannerTask(this), 30000L);
            }
            else {
                // The banner view is created only once, from the application context, and added to
                // the container. "bannerSet" records in preferences that this has happened.
                if (topBannerAd == null) {
                    topBannerAd = new b.b.b.a.a.f(this.getApplicationContext());
                    topBannerAd.setTag("banner");
                    topBannerAd.setAdSize(b.b.b.a.a.e.g);
                    topBannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                    topBannerAd.setAdListener(new BannerAdListener(this));

                    bannerLayout.addView(topBannerAd);

                    prefs.edit().putBoolean("bannerSet", true).apply();
                }

                // A new request is built on every call with the same "npa" rule as the
                // interstitial, so each refresh loads a new banner into the same view.
                Bundle extras = new Bundle();
                if (prefs.getBoolean("npa", false)) {
                    extras.putString("npa", "1");
                }

                b.b.b.a.a.d.a_2 builder = new b.b.b.a.a.d.a_2();
                builder.a(AdMobAdapter.class, extras);
                builder.a.d.add("YOUR_TEST_DEVICE_ID");
                b.b.b.a.a.d adRequest = builder.a();

                w32.a().a(getApplicationContext(), "YOUR_BANNER_AD_UNIT_ID", null);

                topBannerAd.a(adRequest);
            }
        }
        else {
            SleepState.getInstance().bannerVisible = false;
        }
    }

    /**
     * Only successful results are handled. Code 100 is the image picker started by openImagePicker
     * and by the storage permission result; 123 is the intro slides started by onStart on the
     * first launch and by the drawer item.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // The picker must return both "title" and "path". They are stored as title, ":::",
                // path, and loadBackgroundImage later splits this at the first ":::" to get the
                // path back.
                if (data.getExtras().containsKey("title") && data.getExtras().containsKey("path")) {
                    String title = data.getStringExtra("title");
                    String path = data.getStringExtra("path");

                    // commit writes synchronously, so the value is in place before
                    // loadBackgroundImage reads it on the next line.
                    prefs.edit().putString("backgroundImage", title + ":::" + path).commit();
                    loadBackgroundImage();
                }
            }
            else if (requestCode == 123) // received result from introslides
            {
                // Shows the sleep tooltip after the intro slides. It retries every second until
                // the sleep fragment exists and then waits one more pass through recentlyShown.
                // Each run first records the tooltip as shown, so a later tab switch does not
                // queue it again.
                Runnable sleepTooltip = new Runnable() {
                    public void run() {
                        prefs.edit().putBoolean("tooltipMeinSchlafShown", true).commit();
                        if (sleepFragment != null) {
                            if (recentlyShown) {
                                sleepFragment.showTooltip();
                                sleepTooltipHandler.removeCallbacks(this);
                            } else {
                                recentlyShown = true;
                                sleepTooltipHandler.postDelayed(this, 1000);
                            }
                        } else {
                            sleepTooltipHandler.postDelayed(this, 1000);
                        }
                    }
                };

                sleepTooltipHandler.removeCallbacks(sleepTooltip);
                // The first attempt is posted with a 1 ms delay, so it runs after the current
                // result handling has returned, and only while the tooltip has not been marked as
                // shown.
                if (!prefs.getBoolean("tooltipMeinSchlafShown",
                        false)) {
                    sleepTooltipHandler.postDelayed(sleepTooltip, 1);
                }
            }
        }
    }

    /**
     * Load the background image for the activity layout
     */
    public void loadBackgroundImage() {
        // Picasso delivers the bitmap here. It becomes the main layout's background, and the
        // multiply filter scales every channel by 0x35/0xFF, about 21 percent, so a white pixel
        // ends up as 0x35 grey and text stays readable on top.
        backgroundTarget = new Target() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mainLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
                } else {
                    mainLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                }

                // darken the background image
                mainLayout.getBackground().setColorFilter(0xFF353535, PorterDuff.Mode.MULTIPLY);
            }

            @Override public void onBitmapFailed(Drawable errorDrawable) {  }

            @Override public void onPrepareLoad(Drawable placeHolderDrawable) {  }
        };

        // The built-in choices use the same "label:::path" form as user picks. "standard" is the
        // label, and only the part after ":::" is used when loading.
        ArrayList<String> backgrounds = new ArrayList<String>();

        backgrounds.add("standard:::///android_asset/beach.jpg");
        backgrounds.add("standard:::///android_asset/canyon.jpg");
        backgrounds.add("standard:::///android_asset/leaves.jpg");
        backgrounds.add("standard:::///android_asset/neighborhood.jpg");
        backgrounds.add("standard:::///android_asset/newyork.jpg");
        backgrounds.add("standard:::///android_asset/palm.jpg");
        backgrounds.add("standard:::///android_asset/earth.jpg");
        backgrounds.add("standard:::///android_asset/sky.jpg");
        backgrounds.add("standard:::///android_asset/sunrise.jpg");
        backgrounds.add("standard:::///android_asset/tree.jpg");
        backgrounds.add("standard:::///android_asset/island.jpg");
        backgrounds.add("standard:::///android_asset/winter.jpg");

        if (backgrounds.size() == 0) {
            return;
        }

        // On the first run nothing is stored yet, so one built-in background is picked at random
        // and saved. From then on the same image loads on every start until the user picks
        // another.
        String backgroundImage = prefs.getString("backgroundImage", "");
        if (backgroundImage.equals("")) {
            prefs.edit().putString("backgroundImage", backgrounds.get(new Random().nextInt(backgrounds.size()))).apply();
        }

        // The image is resized to the pager's measured width and height and center-cropped, so it
        // needs a measured size. During onCreate the pager usually has not been laid out yet and
        // the else branch is taken.
        if (viewPager.getMeasuredHeight() != 0) {
            // split with limit 2 keeps everything after the first ":::" as the path, even if the
            // path itself contains ":::". A stored value without ":::" has no second element and
            // throws.
            RequestCreator req = Picasso.with(this)
                    .load(new File(prefs.getString("backgroundImage", backgrounds.get(new Random().nextInt(backgrounds.size()))).split(":::", 2)[1]));
            int width = viewPager.getMeasuredWidth();
            int height = viewPager.getMeasuredHeight();
            req.resize(width, height);
            req.centerCrop();
            req.into(backgroundTarget);
        }
        else {
            // Polls every 100 ms until layout has given the pager a height, then loads with the
            // same resize and crop as the branch above. Each poll reposts the same runnable, so
            // only one poll is pending at a time.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (viewPager.getMeasuredHeight() != 0) {
                        RequestCreator req = Picasso.with(MainActivity.this)
                                .load(new File(prefs.getString("backgroundImage", backgrounds.get(new Random().nextInt(backgrounds.size()))).split(":::", 2)[1]));
                        int width = viewPager.getMeasuredWidth();
                        int height = viewPager.getMeasuredHeight();
                        req.resize(width, height);
                        req.centerCrop();
                        req.into(backgroundTarget);
                    }
                    else {
                        handler.postDelayed(this, 100);
                    }
                }
            }, 100);
        }
    }

    /**
     * Shows the "sleep well" title while SleepState reports sleeping and the app name otherwise;
     * onFragmentEvent calls this for "setSleepWellTitle".
     */
    public void updateTitle() {
        if (SleepState.getInstance().isSleeping) {
            setTitle(getResources().getString(R.string.str_sleep_well));
        }
        else {
            setTitle(getResources().getString(R.string.app_name));
        }
    }

    public void showTrackingPrompt(boolean remember) {
        // OptionsActivity calls this on the stored instance: skip it when that one has no window
        if (getBaseContext() == null || isFinishing() || isDestroyed()) {
            return;
        }

        // The dialog only informs the user: its single OK button has no listener, so confirming
        // just closes it.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.str_tracking_prompt_title))
                .setMessage(getResources().getString(R.string.str_tracking_prompt_text))
                .setPositiveButton(android.R.string.ok, null)
                .create().show();

        // the prompt then waits a week before it shows again
        if (remember) {
            SleepState.getInstance().trackingPromptTime = System.currentTimeMillis();
        }
    }


    /**
     * Back is handled per page: nap history first leaves its selection or action mode, the dream
     * journal asks before discarding an unsaved entry, and the activities page can return to the
     * page that opened it. Every other page uses the default back behaviour, which finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        int currentPage = viewPager.getCurrentItem();

        switch (currentPage) {
            case 2:  // nap history
                // Back only closes the activity from nap history when neither action mode nor a
                // selected nap is active; otherwise it first undoes that state and scrolls the
                // list.
                if (napHistoryFragment != null
                        && (SleepState.getInstance().actionModeActive || SleepState.getInstance().selectedNap != -1)) {

                    int scrollPosition;
                    // With both action mode and a selected nap, only the second menu item is
                    // hidden and the list is filtered from the start time of the first shown
                    // record, so action mode stays on.
                    if (SleepState.getInstance().actionModeActive && SleepState.getInstance().selectedNap != -1) {
                        napHistoryFragment.setMenuItemVisible(false, 2);
                        TimeSpan.records = SleepState.getInstance().filterNaps(
                                TimeSpan.records.get(0).startTime);

                        napHistoryFragment.refresh(true);
                    }
                    else {
                        // exit actionmode
                        if (napHistoryFragment.selectionBar != null) {
                            napHistoryFragment.selectionBar.setVisibility(View.INVISIBLE);
                        }

                        // Selections are cleared only when naps exist, because the adapter has
                        // nothing to clear on an empty list. Both menu items are hidden, the full
                        // list is restored and the exit time is stored for the 500 ms guard below.
                        if (SleepState.getInstance().naps.size() > 0) {
                            NapHistoryFragment.napAdapter.clearSelections();
                        }

                        napHistoryFragment.setMenuItemVisible(false, 1);
                        napHistoryFragment.setMenuItemVisible(false, 2);

                        SleepState.getInstance().actionModeActive = false;
                        TimeSpan.records = SleepState.getInstance().filterNaps(
                                0L);
                        actionModeExitTime = System.currentTimeMillis();
                    }

                    // Without a selection the list scrolls to its end, the size of the unfiltered
                    // list. With one, the target is the selected nap minus its day index minus
                    // one: selected nap 10 with day index 3 scrolls to 10 − 2 = 8.
                    if (SleepState.getInstance().selectedNap == -1) {
                        scrollPosition = SleepState.getInstance().filterNaps(0L).size();
                    }
                    else {
                        scrollPosition = SleepState.getInstance().selectedNap - (SleepState.getInstance().naps.get(NapHistoryFragment.findNapIndex(SleepState.getInstance().selectedNap)).dayIndex - 1);

                        napHistoryFragment.refresh(true);
                    }

                    // The selection flags are cleared only after scrollPosition has been computed
                    // from selectedNap.
                    SleepState.getInstance().selectedNap = -1;
                    SleepState.getInstance().selectionActive = false;
                    SleepState.getInstance().scrolledToNap = false;

                    napHistoryFragment.getRecyclerView().getAdapter().notifyDataSetChanged();
                    ((LinearLayoutManager) napHistoryFragment.getRecyclerView().getLayoutManager())
                            .scrollToPositionWithOffset(scrollPosition, 0);
                }
                else {
                    // Ignores a back press that arrives within 500 ms of leaving action mode, so
                    // the same gesture does not also close the activity.
                    if (System.currentTimeMillis() - 500 > actionModeExitTime) {
                        super.onBackPressed();
                    }
                }
                break;

            case 3:  // dream journal
                // Confirming closes the whole activity through finish, not just the dream page;
                // cancelling keeps the unsaved entry.
                if (dreamJournalFragment != null && !dreamJournalFragment.isSaved()) {
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.str_confirmation_required))
                            .setMessage(getResources().getString(R.string.str_are_you_sure))
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    }).create().show();
                }
                else {
                    super.onBackPressed();
                }
                break;

            // SleepState.returnTarget names the page that opened the activities page. Switching on
            // a null String throws NullPointerException, so the field must hold a string, and the
            // empty string falls to default.
            case 5:
                switch (SleepState.getInstance().returnTarget)
                {
                    // Coming from a dream, the activities chosen before are restored from the
                    // saved copy, so changes made here are dropped, and the dream journal page is
                    // shown.
                    case "dream":
                        SleepState.getInstance().returnTarget = "";
                        SleepState.getInstance().dreamActivities = SleepState.getInstance().savedDreamActivities;
                        viewPager.setCurrentItem(3, false);
                        break;

                    // Coming from the day view, the chosen daytime activities are stored in
                    // preferences first, and then the sleep page is shown.
                    case "day":
                        prefs.edit().putString("daytimeActivities", SleepState
                                .getInstance().daytimeActivities).apply();
                        SleepState.getInstance().returnTarget = "";
                        viewPager.setCurrentItem(0, false);
                        break;

                    default:
                        super.onBackPressed();
                        break;
                }

                break;

            default:
                super.onBackPressed();
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The device id given to the license policy is the MD5 hash of ANDROID_ID in upper-case
        // hex. A missing or empty id becomes "no_account", and a platform without MD5 yields an
        // empty string.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.equals("")) {
            deviceId = "no_account";
        }
        else {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(deviceId.getBytes(Charset.forName("US-ASCII")), 0, deviceId.length());
                byte[] magnitude = digest.digest();
                BigInteger bi = new BigInteger(1, magnitude);
                // The width is twice the digest length, so the 16 byte MD5 digest prints as
                // exactly 32 hex digits with leading zeros kept. The BigInteger is built with sign
                // 1 so the hash never prints with a minus sign.
                deviceId = String.format(Locale.getDefault(), "%0" + (magnitude.length << 1) + "x", bi);
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                deviceId = "";
            }
        }
        deviceId = deviceId.toUpperCase();

        // The callback is created before the checker; showLicenseRecheck later passes it to the
        // checker's a method.
        licenseCallback  = new LicenseCallback();

        // Construct the LicenseChecker with a Policy.
        licenseChecker = new b.b.b.c.a.c(
                this, new k(this,
                new b.b.b.c.a.a_2(
                    licenseSalt, getPackageName(), deviceId
                )), licenseKey
        );

        // The status bar helper only runs on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusBarHelper = new StatusBarHelper(this);

            statusBarHelper.apply(this);
        }

        if (prefs == null) {
            prefs = getSharedPreferences("sleep", Context.MODE_PRIVATE);
        }

        // Two launch counters are kept. "launchTimes" drives the first-launch check in onStart and
        // is raised again there; "launchTimes2" only drives the rating prompt below.
        prefs.edit().putInt("launchTimes", prefs.getInt("launchTimes", 0) + 1).apply();
        prefs.edit().putInt("launchTimes2", prefs.getInt("launchTimes2", 0) + 1).apply();

        // The prompt opens when launchTimes2 equals 2^(ratingDialogs+2) − 1, at most five times
        // and only until rating is complete. With ratingDialogs at 0 that is the third launch,
        // then 7, 15, 31 and 63 as the count rises.
        if (prefs.getInt("launchTimes2", 0) + 2 == Math.pow(2.0, prefs.getInt("ratingDialogs", 0) + 2) + 1
                && !prefs.getBoolean("ratingComplete", false)
                && prefs.getInt("ratingDialogs", 0) < 5) {
            startActivity(new Intent(this, RatingActivity.class));
        }

        // Connect to the billing service
        billingClientBase = new b.a.a.a.c(this, this);

        // Connection result listener. Code 0 means connected and triggers the purchase and SKU
        // queries; every other code, and the second callback, is ignored.
        b.a.a.a.e listener = new b.a.a.a.e() {
            @Override
            public void a(int responseCode) {
                if (responseCode == 0) {
                    queryPurchasesAndSkus();
                }
            }

            @Override
            public void a() {
            }
        };

        b.a.a.a.c billingClient = (b.a.a.a.c) billingClientBase;
        // An existing valid connection is reported as code 0 at once, so the queries run without
        // binding again.
        if (billingClient.a()) {
            b.a.a.b.a_2.b("BillingClient", "Service connection is valid. No need to re-initialize.");
            listener.a(0);
        }
        else {
            // Client state 1 means connecting and 3 means closed; both only log and report code 5
            // without starting anything.
            int clientState = billingClient.a;
            if (clientState == 1) {
                b.a.a.b.a_2.c("BillingClient", "Client is already in the process of connecting to billing service.");
                listener.a(5);
            }
            else if (clientState == 3) {
                b.a.a.b.a_2.c("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                listener.a(5);
            }
            else {
                // The state is set to connecting before any receiver is registered, so a second
                // call during setup takes the branch above.
                billingClient.a = 1;
                b.a.a.a.a_2 broadcastManager = billingClient.c;
                b.a.a.a.a_2.b_2 purchasesReceiver = broadcastManager.b_4;

                Context context = broadcastManager.a;
                IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // The purchase-update receiver's own flag ensures it is registered only once,
                // however often setup runs.
                if (!purchasesReceiver.b_4) {
                    context.registerReceiver(broadcastManager.b_4, intentFilter);
                    purchasesReceiver.b_4 = true;
                }
                IntentFilter proxyFilter = new IntentFilter("proxy_activity_response_intent_action");
                b.a.a.a.g.a(billingClient.d).a(billingClient.k, proxyFilter);

                b.a.a.b.a_2.b("BillingClient", "Starting in-app billing setup.");
                billingClient.f = billingClient.new b_2(listener);
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                // Only the first service resolved for the billing bind action is considered. It is
                // bound only when it belongs to the Play Store package and has a class name.
                List<ResolveInfo> queryIntentServices = billingClient.d.getPackageManager().queryIntentServices(intent, 0);
                if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
                    ResolveInfo resolveInfo = queryIntentServices.get(0);
                    ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                    if (serviceInfo != null) {
                        String packageName = serviceInfo.packageName;
                        String className = resolveInfo.serviceInfo.name;
                        if ("com.android.vending".equals(packageName) && className != null) {
                            ComponentName componentName = new ComponentName(packageName, className);
                            Intent intent2 = new Intent(intent);
                            intent2.setComponent(componentName);
                            intent2.putExtra("libraryVersion", "1.1");
                            // The flag value 1 is Context.BIND_AUTO_CREATE. If binding is refused,
                            // or any earlier check fails, the state returns to 0 and code 3 is
                            // reported after logging that billing is unavailable.
                            if (billingClient.d.bindService(intent2, billingClient.f, 1)) {
                                b.a.a.b.a_2.b("BillingClient", "Service was bonded successfully.");
                            }
                            else {
                                b.a.a.b.a_2.c("BillingClient", "Connection to Billing service is blocked.");
                                billingClient.a = 0;
                                b.a.a.b.a_2.b("BillingClient", "Billing service unavailable on device.");
                                listener.a(3);
                            }
                        }
                        else {
                            b.a.a.b.a_2.c("BillingClient", "The device doesn't have valid Play Store.");
                            billingClient.a = 0;
                            b.a.a.b.a_2.b("BillingClient", "Billing service unavailable on device.");
                            listener.a(3);
                        }
                    }
                    else {
                        billingClient.a = 0;
                        b.a.a.b.a_2.b("BillingClient", "Billing service unavailable on device.");
                        listener.a(3);
                    }
                }
                else {
                    billingClient.a = 0;
                    b.a.a.b.a_2.b("BillingClient", "Billing service unavailable on device.");
                    listener.a(3);
                }
            }
        }

        // The static reference is set only here, after licensing and billing setup, so getInstance
        // returns this activity from now on.
        instance = this;

        w32.a().a(getApplicationContext(), "YOUR_INTERSTITIAL_AD_UNIT_ID", null);

        // Creating the channel is repeated on every start; creating a channel that already exists
        // keeps it and only updates its name and description.
        createNotificationChannel(this);

        setTitle(getResources().getString(R.string.app_name));

        analytics = FirebaseAnalytics.getInstance(this);

        // All handlers are created here on the main thread, so their posted runnables can touch
        // views.
        alarmsTooltipHandler = new Handler();
        dreamTooltipHandler = new Handler();
        activitiesTooltipHandler = new Handler();
        sleepTooltipHandler = new Handler();
        autoTrackHandler = new Handler();
        autoStopHandler = new Handler();

        // Stored sleep data is loaded into SleepState before any fragment is created, so the
        // fragments find it when the pager instantiates them.
        SleepState.getInstance().loadData(MainActivity.this);

        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The callback passed to the ad restores the music volume saved in updateAdTabDistance and
        // loads the next ad right away, so one is ready for the next count.
        interstitialAd = new b.b.b.a.a.i(this);
        interstitialAd.a("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.a(new b.b.b.a.a.b_2() {
            @Override public void a() {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                loadInterstitialAd();
            }
        });

        // The first ad is loaded unless both unlock indicators are present, the same product test
        // showBannerAd uses.
        int adCheck = SleepState.getInstance().unlockCode * SleepFragment.unlockFactor;
        StatsFragment.checkUnlock();
        if (adCheck != 245786442 || !SleepState.getInstance().adsRemoved) {
            loadInterstitialAd();
        }

        // The filter covers screen on and off; it is used only when a sleep session starts.
        screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenStateReceiver();

        // Preferences are read again from the same "sleep" file, so the lazily created object
        // above is replaced by an equivalent one.
        prefs = getSharedPreferences("sleep", Context.MODE_PRIVATE);
        // Each launch clears the id of the last started alarm to -1 and the statistics date to 0.
        prefs.edit().putLong("lastStartedAlarmId", -1L).apply();
        prefs.edit().putLong("statDate", 0).apply();
        // Reading with a default of 0 means a device without the setting counts as available, and
        // only an explicit -1 marks the button light as unavailable.
        buttonLightAvailable =
                Settings.System.getInt(
                        getApplicationContext().getContentResolver(),
                        "button_key_light",
                        0
                ) != -1;
        // Used to tell the backup service that data changed.
        backupManager = new BackupManager(getApplicationContext());

        Calendar.getInstance();

        torchHandler = new Handler();

        // These views exist in activity_main, while toolbar is only looked up further down, after
        // the drawer toggle is built.
        bannerLayout = findViewById(R.id.llBannerAd);

        mainLayout = findViewById(R.id.llMain);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.left_drawer);

        // Both header labels belong to the drawer's first header view and are refreshed when the
        // drawer opens or is dragged.
        awakeTimeText = navigationView.getHeaderView(0).findViewById(R.id.tvAwakeTime);

        sleepStateText = navigationView.getHeaderView(0).findViewById(R.id.tvAwake);

        navigationView.setItemIconTintList(null);
        // Drawer items either switch the pager or run a menu action. The listener returns false,
        // so NavigationView does not mark the tapped item as selected; the page mapping is kept in
        // sync through selectNavigationItem instead.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Set item in checked state
                        menuItem.setChecked(!menuItem.isChecked());

                        drawerLayout.closeDrawers();

                        // The page items map to pager positions 0 to 5 without animation;
                        // onTabSelected then handles analytics, tooltips and nav-item marking for
                        // the new page.
                        switch (menuItem.getItemId()) {
                            case R.id.tabSleep:
                                viewPager.setCurrentItem(0, false);
                                break;

                            case R.id.tab_alarms:
                                viewPager.setCurrentItem(1, false);
                                break;

                            case R.id.tab_history:
                                viewPager.setCurrentItem(2, false);
                                break;

                            case R.id.tab_journal:
                                viewPager.setCurrentItem(3, false);
                                break;

                            case R.id.tab_stats:
                                viewPager.setCurrentItem(4, false);
                                break;

                            case R.id.tab_activities:
                                viewPager.setCurrentItem(5, false);
                                break;

                            case R.id.action_activate:
                                launchPurchase();
                                break;

                            // From Marshmallow on, the storage permission is requested with code
                            // 12 if missing, and onRequestPermissionsResult then opens the image
                            // picker; otherwise the picker opens at once.
                            case R.id.action_toggle_background:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (androidx.core.content.ContextCompat.checkSelfPermission(
                                            MainActivity.this,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    ) != PackageManager.PERMISSION_GRANTED) {
                                        androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE}, 12);
                                    }
                                    else {
                                        openImagePicker();
                                    }
                                }
                                else {
                                    openImagePicker();
                                }
                                break;

                            // The "menu" preference hides or shows the tab bar and toolbar for
                            // good. When the bars return while the screensaver is on, its 60
                            // second timer restarts from now.
                            case R.id.action_toggle_menu:
                                if (prefs.getBoolean("menu", true)) {
                                    prefs.edit().putBoolean("menu", false).commit();
                                    tabLayout.setVisibility(View.GONE);
                                    toolbar.setVisibility(View.GONE);
                                }
                                else {
                                    prefs.edit().putBoolean("menu", true).commit();
                                    tabLayout.setVisibility(View.VISIBLE);
                                    toolbar.setVisibility(View.VISIBLE);
                                    if (prefs.getBoolean("screensaver", false)) {
                                        screensaverHandler.removeCallbacks(screensaverRunnable);
                                        scheduleScreensaver();
                                    }
                                }
                                break;

                            // Turning the screensaver on schedules the first hide in 60 seconds;
                            // turning it off cancels a pending hide and brings the bars back. The
                            // item title is changed to offer the opposite action.
                            case R.id.action_toggle_screensaver:
                                if (prefs != null && navigationView != null) {
                                    if (prefs.getBoolean("screensaver", false)) {
                                        navigationView.getMenu().findItem(R.id.action_toggle_screensaver)
                                                .setTitle(R.string.action_enable_screensaver);
                                        prefs.edit().putBoolean("screensaver",
                                                false).commit();
                                        screensaverHandler
                                                .removeCallbacks(screensaverRunnable);
                                        tabLayout.setVisibility(View.VISIBLE);
                                        toolbar.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        navigationView.getMenu().findItem(R.id.action_toggle_screensaver)
                                                .setTitle(R.string.action_disable_screensaver);
                                        prefs.edit().putBoolean("screensaver",
                                                true).commit();
                                        scheduleScreensaver();
                                    }
                                }
                                break;

                            // If the sleep page has not been created, selecting tab 0 makes the
                            // pager create it; the runnable below retries every second until it
                            // exists.
                            case R.id.action_toggle_autotracking: {
                                if (sleepFragment == null) {
                                    tabLayout.getTabAt(0).select();
                                }

                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sleepFragment != null) {
                                            sleepTooltipHandler.removeCallbacks(this);

                                            // Turning auto tracking on sets the tracking mode,
                                            // clicks the sleep button as the user would, starts
                                            // auto tracking on the fragment and checks its switch.
                                            if (!prefs.getBoolean("autoTracking", false)) {
                                                prefs.edit().putBoolean("autoTracking",
                                                        true).apply();
                                                SleepState.getInstance().trackingMode = "autoTracking";
                                                sleepFragment.sleepButton.performClick();

                                                sleepFragment.startAutoTracking();

                                                sleepFragment.autoTrackingSwitch.setChecked(true);
                                            }
                                            else {
                                                // Turning it off switches back to sleep tracking,
                                                // stops ActigraphService, removes its notification
                                                // and stops the tracking animation.
                                                SleepState.getInstance().trackingMode = "sleepTracking";
                                                sleepFragment.getActivity().stopService(new Intent(sleepFragment.getActivity(),
                                                        ActigraphService.class));
                                                ((NotificationManager) sleepFragment.getActivity().getSystemService(NOTIFICATION_SERVICE)).cancel(ActigraphService.NOTIFICATION_ID);
                                                prefs.edit().putBoolean("autoTracking", false).apply();

                                                // A repeat count of 0 lets the running rotation
                                                // finish its current cycle; cancelling the animator
                                                // set stops it at once, so the button's rotation is
                                                // reset to 0.
                                                if (SleepFragment.trackingAnimator != null) {
                                                    SleepFragment.trackingAnimator.setRepeatCount(0);
                                                }
                                                if (SleepFragment.trackingAnimatorSet != null) {
                                                    SleepFragment.trackingAnimatorSet.cancel();
                                                    sleepFragment.sleepButton.setRotation(0);
                                                }

                                                sleepFragment.autoTrackingSwitch.setChecked(false);
                                            }
                                        }
                                        else {
                                            sleepTooltipHandler.postDelayed(this, 1000);
                                        }
                                    }
                                };

                                // The first attempt is posted with a 1 ms delay on the sleep
                                // tooltip handler, so it runs after the drawer listener has
                                // returned.
                                sleepTooltipHandler.removeCallbacks(runnable);
                                sleepTooltipHandler.postDelayed(runnable, 1);

                                break;
                            }

                            // The "npa" preference is read by both ad request builders. An
                            // analytics event is logged only when the option is switched on.
                            case R.id.action_toggle_npa:
                                if (prefs != null && navigationView != null) {
                                    if (prefs.getBoolean("npa", false)) {
                                        navigationView.getMenu().findItem(R.id.action_toggle_npa)
                                                .setTitle(R.string.action_enable_npa);
                                        prefs.edit().putBoolean("npa",
                                                false).commit();
                                    }
                                    else {
                                        Bundle params = new Bundle();
                                        analytics.a("activate_npa_button_pressed", params);
                                        navigationView.getMenu().findItem(R.id.action_toggle_npa)
                                                .setTitle(R.string.action_disable_npa);
                                        prefs.edit().putBoolean("npa",
                                                true).commit();
                                    }
                                }
                                break;

                            // Import runs only after confirmation. From Marshmallow on, a missing
                            // storage permission is requested with code 11, and the import then
                            // runs from onRequestPermissionsResult.
                            case R.id.action_import:
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(getResources().getString(R.string.str_confirmation_required))
                                        .setMessage(String.format(Locale.getDefault(), "%s \n%s",
                                                getResources().getString(R.string.str_are_you_sure),
                                                getResources().getString(R.string.str_import_confirmation)))
                                        .setNegativeButton(android.R.string.no, null)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                        CsvExporter.getInstance().importData(MainActivity.this);
                                                    } else {
                                                        androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                                                Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
                                                    }
                                                }
                                                else {
                                                    CsvExporter.getInstance().importData(MainActivity.this);
                                                }

                                                // Data is reloaded and the history list refreshed in
                                                // both branches, so the history shows what is stored
                                                // right after the dialog closes.
                                                SleepState.getInstance().loadData(MainActivity.this);
                                                TimeSpan.records = SleepState.getInstance().naps;
                                                if (napHistoryFragment != null) {
                                                    napHistoryFragment.getRecyclerView().getAdapter()
                                                            .notifyDataSetChanged();
                                                }
                                            }
                                        }).create().show();
                                break;

                            // Export also waits for confirmation. A missing write permission is
                            // requested with code 10, and the export then runs from
                            // onRequestPermissionsResult.
                            case R.id.action_export:
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(getResources()
                                                .getString(R.string.str_confirmation_required))
                                        .setMessage(String.format(Locale.getDefault(), "%s \n%s",
                                                getResources().getString(R.string.str_are_you_sure),
                                                getResources().getString(R.string.str_export_confirmation)))
                                        .setNegativeButton(android.R.string.no, null)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                    CsvExporter.getInstance().exportData(MainActivity.this);
                                                } else {
                                                    androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                                                }
                                            }
                                        }).create().show();
                                break;

                            // The CSV export needs write permission; without it, the request uses
                            // code 9 and the export runs once it is granted.
                            case R.id.action_export_csv:
                                if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    exportSleepCsv();
                                }
                                else {
                                    androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
                                }
                                break;

                            // Every tooltip popup that is still open is dismissed before the intro
                            // slides start, so none stays on top of them. The result comes back
                            // with code 123.
                            case R.id.action_introslides: {
                                Intent intent = new Intent(MainActivity.this, IntroPager.class);

                                if (SleepFragment.tooltipPopup != null) {
                                    SleepFragment.tooltipPopup.dismiss();
                                }

                                if (AlarmsFragment.tooltipPopup != null) {
                                    AlarmsFragment.tooltipPopup.dismiss();
                                }

                                if (DreamJournalFragment.tooltipPopup != null) {
                                    DreamJournalFragment.tooltipPopup.dismiss();
                                }

                                if (ActivitiesFragment.tooltipPopup != null) {
                                    ActivitiesFragment.tooltipPopup.dismiss();
                                }

                                startActivityForResult(intent, 123);

                                // All four tooltip flags are reset, so each page shows its tooltip
                                // again after the intro; onActivityResult schedules the sleep
                                // tooltip first.
                                prefs.edit().putBoolean("tooltipAlarmClocksNewAlarmShown", false)
                                        .commit();
                                prefs.edit().putBoolean("tooltipDreamConfigurationShown", false)
                                        .commit();
                                prefs.edit().putBoolean("tooltipMeinSchlafShown", false)
                                        .commit();
                                prefs.edit().putBoolean("tooltipActivitiesShown", false)
                                        .commit();

                                break;
                            }

                            case R.id.action_share:
                                shareApp(getBaseContext());
                                break;

                            default:
                                break;
                        }

                        // Returning false leaves the tapped item unselected in the drawer.
                        return false;
                    }
                }
        );

        // This toggle is built while toolbar is still null, because the toolbar is looked up
        // later; the home button still opens and closes the drawer through onOptionsItemSelected.
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.str_open, R.string.str_close
        ){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // The header is filled only when at least one nap exists; otherwise it keeps its
                // previous text.
                if (SleepState.getInstance().naps != null && SleepState.getInstance().naps
                        .size() != 0) {
                    // The first label reads "sleeping" or "awake" depending on SleepState.
                    sleepStateText.setText(SleepState.getInstance().isSleeping ? getResources()
                            .getString(R.string.title_section1) : getResources()
                            .getString(R.string.str_awake));
                    // While sleeping, the elapsed time counts from the start of the newest nap
                    // (index 0); while awake it counts from its end. Each number is followed by
                    // the singular unit word when it equals 1 and the plural otherwise.
                    awakeTimeText.setText(
                            SleepState.getInstance().isSleeping ? String.format(Locale.getDefault(), "%d %s %d %s",
                                    TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                            .get(0).startTime).first,
                                    TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                            .get(0).startTime).first == 1 ? getResources()
                                            .getString(R.string.str_hour) : getResources()
                                            .getString(R.string.str_hours),
                                    TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                            .get(0).startTime).second,
                                    TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                            .get(0).startTime).second == 1 ? getResources()
                                            .getString(R.string.str_minute) : getResources()
                                            .getString(R.string.str_minutes))
                                    : String.format(Locale.getDefault(), "%d %s %d %s",
                            TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                    .get(0).endTime).first,
                            TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                    .get(0).endTime).first == 1 ? getResources()
                                    .getString(R.string.str_hour) : getResources()
                                    .getString(R.string.str_hours),
                            TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                    .get(0).endTime).second,
                            TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                    .get(0).endTime).second == 1 ? getResources()
                                    .getString(R.string.str_minute) : getResources()
                                    .getString(R.string.str_minutes))
                    );
                }

                // A timer left over from an earlier opening is cancelled before a new one starts.
                if (awakeTimeTimer != null) {
                    awakeTimeTimer.cancel();
                }

                if (SleepState.getInstance().naps.size() > 0) {
                    // keep the awake time updated for up to 99 hours
                    if (System.currentTimeMillis() - SleepState.getInstance().naps.get(0).endTime < 356400000L) {
                        // The timer only runs for what is left of the 99 hour window: after 10
                        // hours awake (36,000,000 ms) it lasts 356,400,000 − 36,000,000 =
                        // 320,400,000 ms and ticks every 1000 ms.
                        awakeTimeTimer = new CountDownTimer(
                                356400000L
                                        - (System.currentTimeMillis() - SleepState.getInstance().naps.get(0).endTime),
                                1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Each tick rebuilds the text with the same rules as on opening.
                                // If the nap list became empty meanwhile, the timer cancels
                                // itself.
                                if (SleepState.getInstance().naps.size() != 0) {
                                    awakeTimeText.setText(SleepState.getInstance().isSleeping ? String
                                            .format(Locale.getDefault(), "%d %s %d %s",
                                                    TimeSpan.toHoursAndMinutes(
                                                            System.currentTimeMillis() - SleepState
                                                                    .getInstance().naps.get(0).startTime).first,
                                                    TimeSpan.toHoursAndMinutes(
                                                            System.currentTimeMillis() - SleepState
                                                                    .getInstance().naps.get(0).startTime).first == 1
                                                            ? getResources()
                                                            .getString(R.string.str_hour)
                                                            : getResources()
                                                                    .getString(R.string.str_hours),
                                                    TimeSpan.toHoursAndMinutes(
                                                            System.currentTimeMillis() - SleepState
                                                                    .getInstance().naps.get(0).startTime).second,
                                                    TimeSpan.toHoursAndMinutes(
                                                            System.currentTimeMillis() - SleepState
                                                                    .getInstance().naps.get(0).startTime).second == 1
                                                            ? getResources()
                                                            .getString(R.string.str_minute)
                                                            : getResources()
                                                                    .getString(R.string.str_minutes))
                                            : String.format(Locale.getDefault(), "%d %s %d %s",
                                                    TimeSpan.toHoursAndMinutes(
                                                            System.currentTimeMillis() - SleepState
                                                                    .getInstance().naps.get(0).endTime).first,
                                                    TimeSpan.toHoursAndMinutes(
                                                            System.currentTimeMillis() - SleepState
                                                                    .getInstance().naps.get(0).endTime).first == 1
                                                            ? getResources()
                                                            .getString(R.string.str_hour)
                                                            : getResources()
                                                                    .getString(R.string.str_hours),
                                                    TimeSpan.toHoursAndMinutes(
                                                            System.currentTimeMillis() - SleepState
                                                                    .getInstance().naps.get(0).endTime).second,
                                                    TimeSpan.toHoursAndMinutes(
                                                            System.currentTimeMillis() - SleepState
                                                                    .getInstance().naps.get(0).endTime).second == 1
                                                            ? getResources()
                                                            .getString(R.string.str_minute)
                                                            : getResources()
                                                                    .getString(R.string.str_minutes))
                                    );
                                }
                                else {
                                    cancel();
                                }
                            }
                            @Override
                            public void onFinish() {

                            }
                        }.start();
                    }
                }
            }

            // Closing the drawer stops the ticking and clears the timer, so nothing updates hidden
            // views.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (awakeTimeTimer != null) {
                    awakeTimeTimer.cancel();
                    awakeTimeTimer = null;
                }
            }

            // While the drawer is dragged open by hand, the header is filled once so the text is
            // already right during the slide.
            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_DRAGGING) {
                    if (SleepState.getInstance().naps != null && SleepState.getInstance().naps
                            .size() != 0) {
                        sleepStateText.setText(SleepState.getInstance().isSleeping ? getResources()
                                .getString(R.string.title_section1) : getResources()
                                .getString(R.string.str_awake));
                        awakeTimeText.setText(
                                SleepState.getInstance().isSleeping ? String.format(Locale.getDefault(), "%d %s %d %s",
                                        TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                                .get(0).startTime).first,
                                        TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                                .get(0).startTime).first == 1 ? getResources()
                                                .getString(R.string.str_hour) : getResources()
                                                .getString(R.string.str_hours),
                                        TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                                .get(0).startTime).second,
                                        TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                                .get(0).startTime).second == 1 ? getResources()
                                                .getString(R.string.str_minute) : getResources()
                                                .getString(R.string.str_minutes))
                                        : String.format(Locale.getDefault(), "%d %s %d %s",
                                TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                        .get(0).endTime).first,
                                TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                        .get(0).endTime).first == 1 ? getResources()
                                        .getString(R.string.str_hour) : getResources()
                                        .getString(R.string.str_hours),
                                TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                        .get(0).endTime).second,
                                TimeSpan.toHoursAndMinutes(System.currentTimeMillis() - SleepState.getInstance().naps
                                        .get(0).endTime).second == 1 ? getResources()
                                        .getString(R.string.str_minute) : getResources()
                                        .getString(R.string.str_minutes))
                        );
                    }
                }
            }
        };

        // The toggle is added as a drawer listener and its indicator state is synced once now;
        // onPostCreate syncs it again.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        Typeface monospace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        try {
            final Field staticField = Typeface.class
                    .getDeclaredField("MONOSPACE");
            staticField.setAccessible(true);
            staticField.set(null, monospace);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The drawer header uses Roboto Medium for the state label and Roboto Regular for the
        // elapsed time.
        Typeface medium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        sleepStateText.setTypeface(medium);
        awakeTimeText.setTypeface(regular);

        // Set default
        selectNavigationItem(0);

        // These views make up the purchase bar and the two offline ad layouts used by
        // showBannerAd.
        unlockLayout = findViewById(R.id.llUnlock);
        offlineAdLayout = findViewById(R.id.llOfflineAd);
        offlineAdLayout2 = findViewById(R.id.llOfflineAd2);
        unlockIcon = findViewById(R.id.ivUnlock);
        unlockText = findViewById(R.id.tvUnlock);

        String base64EncodedPublicKey = "YOUR_BILLING_PUBLIC_KEY";

        // Invoking purchases
        unlockLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                launchPurchase();
            }
        });

        // Offline ad linking to the Play Store
        offlineAdLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no connection and Wi-Fi switched off, the tap only shows a toast asking the
                // user to go online; otherwise it opens the app's store page.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (SleepFragment.isOffline(MainActivity.this) && !wifiManager.isWifiEnabled()) {
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.go_online), Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id=sleep.sounds"));
                    startActivity(intent);
                }
            }
        });

        // Offline ad leading to the purchase
        offlineAdLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                launchPurchase();
            }
        });

        // Brightness view with popup window
        View popupView = getLayoutInflater().inflate(R.layout.popup_brightness, null);
        // The popup is built once with wrap-content size and kept; onResume and the menu item
        // reuse the same seek bars and switch.
        brightnessPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        brightnessSeekBar = brightnessPopup.getContentView().findViewById(R.id.sbBrightness);
        redFilterSeekBar = brightnessPopup.getContentView().findViewById(R.id.sbRedfilter);
        redFilterSwitch = brightnessPopup.getContentView().findViewById(R.id.swRedfilter);
        nightModeLabel = brightnessPopup.getContentView().findViewById(R.id.tvNightMode);
        // The red filter bar is shown only while the switch is on, and the choice is stored.
        // Afterwards the brightness listener is made to run again so the overlay picks up the new
        // red setting.
        redFilterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // start red filter
                if (isChecked) {
                    redFilterSeekBar.setVisibility(View.VISIBLE);
                    prefs.edit().putBoolean("redfilterSwitch", true).apply();
                } else {
                    redFilterSeekBar.setVisibility(View.GONE);
                    prefs.edit().putBoolean("redfilterSwitch", false).apply();
                }
                // A SeekBar only notifies its listener when the value changes, so the bar is moved
                // to another value (0, or 1 if it is already 0) and back. Only the move back
                // applies, because brightnessChanging is still false during the first move and set
                // just before the second; progress 30 goes 30 → 0 → 30.
                int savedProgress = brightnessSeekBar.getProgress();

                if (savedProgress != 0) {
                    brightnessSeekBar.setProgress(0);
                } else {
                    brightnessSeekBar.setProgress(1);
                }

                brightnessChanging = true;
                brightnessSeekBar.setProgress(savedProgress);
            }

        });

        // Each red value is stored and the brightness bar is re-triggered the same way as for the
        // switch, so the overlay restarts with the new red value.
        redFilterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("redfilterValue", progress).apply();

                // update the brightness after changing the red filter bar
                int savedProgress = brightnessSeekBar.getProgress();
                if (savedProgress != 0) {
                    brightnessSeekBar.setProgress(0);
                } else {
                    brightnessSeekBar.setProgress(1);
                }

                brightnessChanging = true;
                brightnessSeekBar.setProgress(savedProgress);

                String redVal = "";

                if (Integer.toString(progress, 16).length() == 1) {
                    redVal = "E3" + "0" + Integer.toString(progress, 16) + "0000";
                } else {
                    redVal = "E3" + Integer.toString(progress, 16) + "0000";
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

                // While the red bar is being dragged its thumb uses the hover drawable; the normal
                // one returns when the drag ends.
                redFilterSeekBar.setThumb(androidx.core.content.ContextCompat.getDrawable(getBaseContext(), R.drawable.a_custom_seekbar_cursor_hover));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                redFilterSeekBar.setThumb(androidx.core.content.ContextCompat.getDrawable(getBaseContext(), R.drawable.a_custom_seekbar_cursor));
            }

        });

        resetTabDistance();

        // Read once here with -1 when unreadable; onResume and the brightness item read it again.
        systemBrightness = Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,-1);

        // Carries the delayed BrightnessRestoreTask posted when the bar moves into its upper half.
        final Handler screenHandler = new Handler();

        // Progress above 50 sets the system brightness to (progress − 50) / 50 × 255, so 75 gives
        // 127 and 100 gives 255. Progress 50 or below starts the overlay with opacity 255 −
        // progress / 50 × 255, so 20 gives 153 and 50 gives 0.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int alpha, boolean fromUser)
            {
                // The raw progress is stored on every change; the brightness item restores it
                // later as the starting value.
                prefs.edit().putInt("sbBrightnessProgress", alpha).apply();

                // From 06:00 to 19:59 the bar cannot go below 10. A lower value is moved back to
                // 10, which calls this listener again, and the current call stops.
                if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 6 &&
                        Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 19 ) {
                    if (alpha < 10) {
                        brightnessSeekBar.setProgress(10);
                        return;
                    }
                }

                // Nothing is applied until the user has moved the bar once; after that the stored
                // flag lets programmatic changes through this outer check too.
                if (fromUser || prefs.getBoolean("userActivatedBrightness",
                        false)) {
                    prefs.edit().putBoolean("userActivatedBrightness", true).apply();

                    // A change is applied only when the user made it or brightnessChanging was set
                    // for it, and never while SleepState has brightness locked. The flag is
                    // cleared first, so it covers one change.
                    if ((fromUser || brightnessChanging) &&
                            !(SleepState.getInstance().brightnessLocked)) {
                        brightnessChanging = false;
                        int mAlpha = 0;

                        // global brightness
                        if (alpha > 50) {
                            // The upper half of the bar is rescaled to 0–50 for the system setting
                            // and hides the night-mode controls.
                            mAlpha = alpha - 50;
                            nightModeLabel.setText(getResources().getString(R.string.str_action_brightness));
                            redFilterSwitch.setVisibility(View.GONE);
                            redFilterSeekBar.setVisibility(View.GONE);

                            // Leaving night mode stops the overlay service and marks the overlay
                            // inactive before the system brightness is written.
                            if (SleepState.getInstance().overlayActive) {
                                stopService(new Intent(MainActivity.this,
                                        OverlayService.class));
                                SleepState.getInstance().overlayActive = false;

                                // Restore float value
                                if (prefs.getFloat("buttonBrightness", -1f) == -1f) {
                                    // buttonBrightness is restored only if the value saved in
                                    // onCreate was -1. It is set by reflection on the window
                                    // parameters, and a failure is only printed.
                                    try {
                                        Field f = windowParams.getClass().getField("buttonBrightness");
                                        f.set(windowParams, -1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Restore settings
                                    if (!buttonLightAvailable) {
                                        // The button-light setting is written back to -1 only on
                                        // devices where the setting read -1 at start. From
                                        // Marshmallow on this needs the write-settings permission;
                                        // without it the user is sent to grant it and the request
                                        // is counted.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (Settings.System.canWrite(MainActivity.this)) {
                                                Settings.System.putInt(getApplicationContext().getContentResolver(),
                                                        "button_key_light", -1);
                                            }
                                            else {
                                                writeSettingsRequests++;
                                                Intent intent2 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                intent2.setData(Uri.parse("package:" + getPackageName()));
                                                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent2);
                                            }
                                        }
                                        else {
                                            Settings.System.putInt(getApplicationContext().getContentResolver(),
                                                    "button_key_light", -1);
                                        }
                                    }
                                }
                            }
                            // The window attributes are applied even when nothing in them changed,
                            // so the window follows the current parameters.
                            getWindow().setAttributes(windowParams);

                            // From Marshmallow on, brightness mode and level are written only with
                            // write-settings permission. Without it, only user moves open the
                            // permission screen, so programmatic re-runs never do.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (Settings.System.canWrite(getApplicationContext())) {
                                    Settings.System.putInt(getBaseContext().getContentResolver(),
                                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                                    // The mode is set to manual first, because an automatic
                                    // brightness mode would override the level written next.
                                    Settings.System.putInt(getBaseContext().getContentResolver(),
                                            Settings.System.SCREEN_BRIGHTNESS,
                                            (int) (mAlpha / 50f * 255.0f));
                                }
                                else {
                                    if (fromUser) {
                                        writeSettingsRequests++;
                                        Intent intent1 = new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                                        .setData(Uri.parse("package:" + getApplicationContext().getPackageName()))
                                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent1);
                                    }
                                }
                            }
                            else {
                                Settings.System.putInt(getBaseContext().getContentResolver(),
                                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                                Settings.System.putInt(getBaseContext().getContentResolver(),
                                        Settings.System.SCREEN_BRIGHTNESS,
                                        (int)(mAlpha / 50f * 255.0f));
                            }

                            // "alpha" is stored as 50, the value meaning no overlay, which
                            // onResume and stopNightMode also use.
                            prefs.edit().putInt("alpha", 50).apply();

                            // Half a second later the task writes the same level again, but only
                            // if the overlay is active by then.
                            BrightnessRestoreTask task =
                                    new BrightnessRestoreTask(MainActivity.this, mAlpha);
                            screenHandler.removeCallbacks(task);
                            screenHandler.postDelayed(task, 500);

                        } else {
                            // The lower half of the bar shows the night-mode label and the red
                            // filter switch, plus the red bar when the switch is on.
                            nightModeLabel.setText(getResources().getString(R.string.str_night_mode));
                            redFilterSwitch.setVisibility(View.VISIBLE);

                            // handling custom filter values
                            if (redFilterSwitch.isChecked()) {
                                // The red bar is set to its stored value, so it matches what is
                                // sent to the overlay below.
                                redFilterSeekBar.setVisibility(View.VISIBLE);

                                redFilterSeekBar.setProgress(prefs.getInt("redfilterValue", 0));
                            }

                            // The raw progress, 0 to 50, is stored as "alpha" and read back by
                            // onResume while the overlay is active.
                            prefs.edit().putInt("alpha", alpha).apply();

                            // Button brightness is set to 0 in night mode, by reflection as in the
                            // upper branch; a failure is only printed.
                            try {
                                Field f = windowParams.getClass().getField("buttonBrightness");
                                f.set(windowParams, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The button-light setting is written as 0 under the same condition
                            // and permission rules as in the upper branch, and write errors are
                            // only printed.
                            if (!buttonLightAvailable) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (Settings.System.canWrite(MainActivity.this)) {
                                        try {
                                            Settings.System.putInt(getApplicationContext().getContentResolver(),
                                                    "button_key_light", 0);
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else {
                                        if (fromUser) {
                                            writeSettingsRequests++;
                                            Intent intent2 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            intent2.setData(Uri.parse("package:" + getPackageName()));
                                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent2);
                                        }
                                    }
                                }
                                else {
                                    try {
                                        Settings.System.putInt(getApplicationContext().getContentResolver(),
                                                "button_key_light", 0);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Example: progress 10 gives 255 − 51 = 204, a nearly opaque overlay;
                            // the value goes to OverlayService as the "alpha" extra.
                            int opacity = 255 - (int) (alpha / 50f * 255.0f);

                            // SleepState keeps the raw progress for other components.
                            SleepState.getInstance().overlayAlpha = alpha;

                            Intent intent = new Intent(MainActivity.this,
                                    OverlayService.class);

                            // Only when night mode starts from off are the window attributes
                            // applied and the system brightness dropped to 0, so the overlay
                            // darkens a screen already at its lowest level; later moves only
                            // change the overlay.
                            if (!SleepState.getInstance().overlayActive) {
                                // Set screen brightness to 0
                                getWindow().setAttributes(windowParams);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (Settings.System.canWrite(MainActivity.this)) {
                                        Settings.System
                                                .putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                                                        0);
                                    }
                                    else {
                                        if (fromUser) {
                                            writeSettingsRequests++;
                                            Intent intent2 = new Intent(
                                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            intent2.setData(Uri.parse("package:" + getPackageName()));
                                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent2);
                                        }
                                    }
                                }
                                else {
                                    Settings.System
                                            .putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                                                    0);
                                }
                            }

                            // The overlay is marked active before the service starts; the
                            // permission branch below can leave it marked while the service does
                            // not run.
                            SleepState.getInstance().overlayActive = true;

                            // The stored red value is sent only while the switch is on; otherwise
                            // 0 is sent.
                            if (redFilterSwitch.isChecked()) {
                                intent.putExtra("redfilterValue", prefs.getInt("redfilterValue", 0));
                            } else {
                                intent.putExtra("redfilterValue", 0);
                            }

                            intent.putExtra("alpha", opacity);

                            // From Marshmallow on, drawing over other apps needs the overlay
                            // permission. With it the service is started as a foreground service
                            // from Oreo on and as a plain service before.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (Settings.canDrawOverlays(MainActivity.this)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // A service started this way has to call startForeground
                                        // shortly after it starts, or the system stops it.
                                        startForegroundService(intent);
                                    }
                                    else {
                                        startService(intent);
                                    }
                                }
                                else {
                                    // Without the permission, the settings screen for it opens and
                                    // the bar is moved back to 50, the value meaning no overlay.
                                    Intent permissionIntent = new Intent(Settings
                                            .ACTION_MANAGE_OVERLAY_PERMISSION);
                                    permissionIntent
                                            .setData(Uri.parse("package:" + getPackageName()));
                                    permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(permissionIntent);
                                    brightnessSeekBar.setProgress(50);
                                }
                            }
                            else {
                                startService(intent);
                            }
                        }
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) 	{ }

        });

        // Focusable and outside-touchable with a transparent background, the popup closes on a tap
        // outside it; on older platforms a background drawable is also needed for that to work.
        brightnessPopup.setFocusable(true);
        brightnessPopup.setOutsideTouchable(true);
        brightnessPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        brightnessPopup.setAnimationStyle(android.R.style.Animation_Dialog);

        // The toolbar becomes the action bar; the home button enabled here is answered in
        // onOptionsItemSelected.
        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Use the system brightness for this window
        windowParams = getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE is -1, so the window follows the system brightness that the
        // popup writes.
        windowParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

        // The starting button brightness is saved, so the brightness listener can tell later
        // whether it was -1 and restore it.
        prefs.edit().putFloat("buttonBrightness", windowParams.buttonBrightness).apply();

        // The attributes are applied once at start so the override takes effect before any
        // brightness change.
        getWindow().setAttributes(windowParams);

        // Create and set the adapter for the fragments
        pagerAdapter = new SectionPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.viewpager);

        // The background image is loaded only when the pager exists, because loadBackgroundImage
        // measures it.
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            loadBackgroundImage();
        }

        // setupWithViewPager creates one tab per adapter page; getPageTitle returns null, so the
        // tabs show only the icons set below.
        tabLayout = findViewById(R.id.sliding_tabs);
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
        }

        // One icon per page, in pager order: sleep, alarms, history, journal, statistics,
        // activities.
        int tabIcons[] = {
                R.drawable.ic_hotel_white_36dp,
                R.drawable.ic_alarm_white_36dp,
                R.drawable.ic_timeline_white_36dp,
                R.drawable.ic_book_white_36dp,
                R.drawable.ic_lightbulb_outline_white_36dp,
                R.drawable.ic_golf_course_white_36dp
        };

        if (tabLayout != null) {
            tabLayout.getTabAt(0).setIcon(tabIcons[0]);
            tabLayout.getTabAt(1).setIcon(tabIcons[1]);
            tabLayout.getTabAt(2).setIcon(tabIcons[2]);
            tabLayout.getTabAt(3).setIcon(tabIcons[3]);
            tabLayout.getTabAt(4).setIcon(tabIcons[4]);
            tabLayout.getTabAt(5).setIcon(tabIcons[5]);
        }

        // Re-tapping a tab refreshes its content. Selecting a tab dismisses the other pages'
        // tooltips, counts towards the next interstitial, sets the purchase bar, logs analytics,
        // marks the drawer item and schedules this page's tooltip.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting alarms, history or activities refreshes that page; history also
                // clears its reselected and scrolled flags.
                switch (tab.getPosition()) {
                    case 1:
                        if (alarmsFragment != null) {
                            alarmsFragment.refreshAlarms(MainActivity.this);
                        }
                        break;

                    case 2:
                        if (napHistoryFragment != null) {
                            napHistoryFragment.refresh(true);
                        }
                        SleepState.getInstance().historyReselected = false;
                        SleepState.getInstance().scrolledToNap = false;
                        break;

                    case 5:
                        if (activitiesFragment != null) {
                            activitiesFragment.refresh();
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Stored first, because the checks below and onResume read it.
                currentTab = tab.getPosition();

                // A tooltip belonging to another page is dismissed and its animator cancelled, so
                // it does not stay over the new page.
                if (AlarmsFragment.tooltipPopup != null && currentTab != 1) {
                    if (AlarmsFragment.tooltipPopup.isShowing()) {
                        AlarmsFragment.tooltipPopup.dismiss();
                        AlarmsFragment.tooltipAnimator.cancel();
                    }
                }

                if (SleepFragment.tooltipPopup != null && currentTab != 0) {
                    if (SleepFragment.tooltipPopup.isShowing()) {

                        try {
                            SleepFragment.tooltipPopup.dismiss();
                            SleepFragment.tooltipAnimator.cancel();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (DreamJournalFragment.tooltipPopup != null && currentTab != 3) {
                    if (DreamJournalFragment.tooltipPopup.isShowing()) {
                        DreamJournalFragment.tooltipPopup.dismiss();
                        DreamJournalFragment.tooltipAnimator.cancel();
                    }
                }

                if (ActivitiesFragment.tooltipPopup != null && currentTab != 5) {
                    if (ActivitiesFragment.tooltipPopup.isShowing()) {
                        ActivitiesFragment.tooltipPopup.dismiss();
                        ActivitiesFragment.tooltipAnimator.cancel();
                    }
                }

                int adCheck = SleepState.getInstance().unlockCode * SleepFragment.unlockFactor;
                StatsFragment.checkUnlock();
                // The tab switch counts towards an interstitial unless both unlock indicators are
                // present. On the sleep page it counts only while the user is neither sleeping nor
                // auto tracking, so switching to that page during a night never triggers an ad.
                if ((adCheck != 245786442
                    || !SleepState.getInstance().adsRemoved)
                    && (!SleepState.getInstance().isSleeping && !SleepState.getInstance().autoTrackingActive
                            || currentTab != 0)) {
                    updateAdTabDistance(false);
                }

                // Pages from menuTabThreshold on bring back the bars hidden by the "menu" option
                // and set up the purchase bar; lower pages hide them again.
                if (currentTab >= menuTabThreshold) {
                    if (!prefs.getBoolean("menu", true)) {
                        tabLayout.setVisibility(View.VISIBLE);
                        toolbar.setVisibility(View.VISIBLE);
                    }

                    if (purchased == false) {
                        // Purchase-bar text and click action depend on which unlocks are missing:
                        // neither unlock offers the full purchase, and the other two cases name
                        // the single missing part. When both are unlocked nothing is changed.
                        if (!SleepState.getInstance().cycleAlarmsUnlocked && !SleepState.getInstance().adsRemoved) {
                            unlockText.setText(getResources().getString(R.string.purchase));
                            showUnlockButton(false);
                            unlockLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    launchPurchase();
                                }
                            });
                        } else if (SleepState.getInstance().adsRemoved && !SleepState.getInstance().cycleAlarmsUnlocked) {
                            unlockText.setText(getResources().getString(R.string
                                    .str_introslides_cycle_alarms_title));
                            showUnlockButton(false);
                            unlockLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onSleepStopEmpty();
                                }
                            });
                        } else if (SleepState.getInstance().cycleAlarmsUnlocked && !SleepState.getInstance().adsRemoved) {
                            unlockText.setText(getResources().getString(R.string
                                    .str_remove_ads));
                            showUnlockButton(false);
                            unlockLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onSleepStartEmpty();
                                }
                            });
                        }
                    }
                }
                else {
                    if (!prefs.getBoolean("menu", true)) {
                        tabLayout.setVisibility(View.GONE);
                        toolbar.setVisibility(View.GONE);
                    }

                    // On low pages the purchase bar is hidden, unless a fragment asked for it to
                    // stay or updateAdTabDistance has just shown it.
                    if (!bannerRequested && !adPending) {
                        hideUnlockButton();
                    }
                }

                // The flag protects only the selection during which it was set.
                adPending = false;

                // Each page logs its analytics event and marks its drawer item; the sleep, alarms,
                // journal and activities pages also schedule their one-time tooltip.
                switch (currentTab) {
                    case 0:
                        Bundle params = new Bundle();
                        analytics.a("tab_sleep", params);
                        selectNavigationItem(0);

                        // The sleep tooltip is marked as shown before it is shown, and it retries
                        // every second until the sleep fragment exists.
                        Runnable sleepTooltip = new Runnable() {
                            @Override
                            public void run() {
                                prefs.edit().putBoolean("tooltipMeinSchlafShown", true)
                                        .commit();
                                if (sleepFragment != null) {
                                    sleepFragment.showTooltip();
                                    sleepTooltipHandler.removeCallbacks(this);
                                } else {
                                    sleepTooltipHandler.postDelayed(this, 1000);
                                }
                            }
                        };

                        // Posting with a 1 ms delay moves the tooltip out of this callback, so it
                        // runs after the page switch has been processed.
                        sleepTooltipHandler.removeCallbacks(sleepTooltip);
                        if (!prefs.getBoolean("tooltipMeinSchlafShown",
                                false)) {
                            sleepTooltipHandler.postDelayed(sleepTooltip, 1);
                        }

                        break;

                    case 1:
                        params = new Bundle();
                        analytics.a("tab_alarms", params);
                        selectNavigationItem(1);

                        // The alarms tooltip retries every 100 ms until the alarms fragment
                        // exists. Its text view is built in code beside the fragment's add button.
                        Runnable alarmTooltip = new Runnable() {
                            @Override
                            public void run() {
                                prefs.edit().putBoolean("tooltipAlarmClocksNewAlarmShown", true)
                                        .commit();
                                if (alarmsFragment != null) {
                                    if (alarmsFragment.getContext() != null) {
                                        TextView tooltipView = new TextView(alarmsFragment.getContext());
                                        tooltipView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        tooltipView.setText(alarmsFragment.getResources().getString(R.string.str_tooltip_new_alarms));

                                        // The popup is as wide as the screen minus the add button
                                        // and is not focusable, so touches still reach the page
                                        // underneath.
                                        AlarmsFragment.tooltipPopup = new PopupWindow(tooltipView, SleepState.getInstance().screenWidth - alarmsFragment.addButton.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, false);

                                        // 24 dp converted to pixels with the density stored in
                                        // onResume; with density 3 the padding is 72 px.
                                        int padding = (int)(SleepState.getInstance().density * 24f);
                                        int[] loc = { 0, 0 };

                                        // Measuring with 0, 0 means no limit in either direction,
                                        // which gives the text's natural size used for placement.
                                        tooltipView.measure(0, 0);
                                        // The tooltip ends left of the button with padding. For a
                                        // 1080 px screen, a 168 px button, 400 px of text and 72
                                        // px padding, the end position is 1080 − 168 − 400 − 72 =
                                        // 440.
                                        loc[0] = SleepState.getInstance().screenWidth - alarmsFragment.addButton.getWidth() - tooltipView.getMeasuredWidth() - padding;
                                        // Vertically it centres on the button and moves up by 50
                                        // dp for a visible banner and 36 dp for a visible purchase
                                        // bar. For 1920 px height, a 168 px button, 60 px of text,
                                        // 72 px padding and a banner at density 3: 1920 − 84 − 30
                                        // − 72 − 150 = 1584.
                                        loc[1] = SleepState.getInstance().screenHeight - alarmsFragment.addButton.getHeight() / 2 - tooltipView.getMeasuredHeight() / 2 - padding
                                                - (SleepState.getInstance().bannerVisible ? (int) (SleepState.getInstance().density * 50f) : 0)
                                                - (SleepState.getInstance().unlockBarVisible ? (int) (SleepState.getInstance().density * 36f) : 0);

                                        // The popup starts shifted left by half the text width;
                                        // the animation below then moves the text into place.
                                        AlarmsFragment.tooltipPopup.showAtLocation(alarmsFragment.addButton, Gravity.TOP | Gravity.START, -tooltipView.getMeasuredWidth() / 2, loc[1]);

                                        // The text slides from fully off its start to the computed
                                        // position in one second, then an animator to the same
                                        // position keeps it there for five more seconds.
                                        ObjectAnimator slideInRight = ObjectAnimator.ofFloat(tooltipView, "translationX", -tooltipView.getMeasuredWidth(), loc[0]);
                                        slideInRight.setDuration(1000);
                                        slideInRight.setInterpolator(new AccelerateDecelerateInterpolator());
                                        ObjectAnimator hold = ObjectAnimator.ofFloat(tooltipView, "translationX", loc[0]);
                                        hold.setDuration(5000);
                                        hold.setInterpolator(new AccelerateDecelerateInterpolator());

                                        // The set is stored on the fragment class, so
                                        // onTabSelected can cancel it; the listener from the
                                        // fragment package handles the end of the animation.
                                        AlarmsFragment.tooltipAnimator = new AnimatorSet();
                                        AlarmsFragment.tooltipAnimator.playSequentially(slideInRight, hold);

                                        AlarmsFragment.tooltipAnimator.addListener(new AlarmsTooltipListener(alarmsFragment));
                                        AlarmsFragment.tooltipAnimator.start();
                                    }

                                    alarmsTooltipHandler.removeCallbacks(this);
                                } else {
                                    alarmsTooltipHandler.postDelayed(this, 100);
                                }
                            }
                        };

                        // The alarms tooltip is queued only while its flag is unset, so it appears
                        // once until the intro slides reset it.
                        alarmsTooltipHandler.removeCallbacks(alarmTooltip);
                        if (!prefs.getBoolean("tooltipAlarmClocksNewAlarmShown",
                                false)) {
                            alarmsTooltipHandler.postDelayed(alarmTooltip, 1);
                        }
                        break;

                    case 2:
                        params = new Bundle();
                        analytics.a("tab_naphistory", params);
                        selectNavigationItem(2);

                        // If the history page exists but no naps are loaded, data is read again
                        // and the record list is rebuilt when naps now exist.
                        if (napHistoryFragment != null) {
                            if (SleepState.getInstance().naps.size() == 0) {
                                SleepState.getInstance().loadData(MainActivity.this);
                                if (SleepState.getInstance().naps.size() != 0) {
                                    TimeSpan.records = SleepState.getInstance().filterNaps(
                                            0L);
                                }
                            }
                        }
                        break;

                    case 3:
                        params = new Bundle();
                        analytics.a("tab_dreamjournal", params);
                        selectNavigationItem(3);

                        // A dream id left in SleepState, anything but -1, is opened in the journal
                        // when the page is shown.
                        if (dreamJournalFragment != null) {
                            if (SleepState.getInstance().pendingDreamId != -1L) {
                                dreamJournalFragment.openDream(SleepState.getInstance().pendingDreamId);
                            }
                        }

                        // The journal tooltip is placed beside the configuration button, with the
                        // same position rules and animation as the alarms tooltip.
                        Runnable dreamTooltip = new Runnable() {
                            @Override
                            public void run() {
                                prefs
                                        .edit().putBoolean("tooltipDreamConfigurationShown", true)
                                        .commit();

                                if (dreamJournalFragment != null) {
                                    if (dreamJournalFragment.getContext() != null) {
                                        TextView tooltipView = new TextView(dreamJournalFragment.getContext());
                                        tooltipView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        tooltipView.setText(dreamJournalFragment.getResources()
                                                .getString(R.string.str_tooltip_open_dream_journal));

                                        DreamJournalFragment.tooltipPopup = new PopupWindow(tooltipView, SleepState.getInstance().screenWidth - dreamJournalFragment.configButton.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, false);

                                        int padding = (int)(SleepState.getInstance().density * 24f);
                                        int[] loc = { 0, 0 };

                                        tooltipView.measure(0, 0);
                                        loc[0] = SleepState.getInstance().screenWidth - dreamJournalFragment.configButton.getWidth() - tooltipView.getMeasuredWidth() - padding;
                                        loc[1] = SleepState.getInstance().screenHeight - dreamJournalFragment.configButton.getHeight() / 2 - tooltipView.getMeasuredHeight() / 2 - padding
                                                - (SleepState.getInstance().bannerVisible ? (int) (SleepState.getInstance().density * 50f) : 0)
                                                - (SleepState.getInstance().unlockBarVisible ? (int) (SleepState.getInstance().density * 36f) : 0);

                                        DreamJournalFragment.tooltipPopup.showAtLocation(dreamJournalFragment.configButton, Gravity.TOP | Gravity.START, -tooltipView.getMeasuredWidth() / 2, loc[1]);

                                        ObjectAnimator slideInRight = ObjectAnimator.ofFloat(tooltipView, "translationX", -tooltipView.getMeasuredWidth(), loc[0]);
                                        slideInRight.setDuration(1000);
                                        slideInRight.setInterpolator(new AccelerateDecelerateInterpolator());
                                        ObjectAnimator hold = ObjectAnimator.ofFloat(tooltipView, "translationX", loc[0]);
                                        hold.setDuration(5000);
                                        hold.setInterpolator(new AccelerateDecelerateInterpolator());

                                        DreamJournalFragment.tooltipAnimator = new AnimatorSet();
                                        DreamJournalFragment.tooltipAnimator.playSequentially(slideInRight, hold);

                                        DreamJournalFragment.tooltipAnimator.addListener(new DreamTooltipListener(dreamJournalFragment));
                                        DreamJournalFragment.tooltipAnimator.start();
                                    }

                                    dreamTooltipHandler.removeCallbacks(this);
                                } else {
                                    dreamTooltipHandler.postDelayed(this, 100);
                                }
                            }
                        };


                        dreamTooltipHandler.removeCallbacks(dreamTooltip);
                        if (!prefs.getBoolean("tooltipDreamConfigurationShown",
                                false)) {
                            dreamTooltipHandler.postDelayed(dreamTooltip, 1);
                        }

                        break;

                    case 4:
                        params = new Bundle();
                        analytics.a("tab_statistics", params);
                        selectNavigationItem(4);

                        // Statistics are recomputed only when SleepState marks them outdated.
                        if (SleepState.getInstance().statsOutdated) {
                            if (statsFragment != null) {
                                statsFragment.refresh();
                            }
                        }

                        break;

                    case 5:
                        params = new Bundle();
                        analytics.a("tab_activities", params);
                        selectNavigationItem(5);

                        // The activities tooltip uses the static add button on ActivitiesFragment
                        // but otherwise follows the alarms tooltip's placement and animation.
                        Runnable activitiesTooltip = new Runnable() {
                            @Override
                            public void run() {

                                prefs.edit().putBoolean("tooltipActivitiesShown", true)
                                        .commit();

                                if (activitiesFragment != null) {
                                    if (activitiesFragment.getContext() != null) {
                                        TextView tooltipView = new TextView(activitiesFragment.getContext());
                                        tooltipView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        tooltipView.setText(activitiesFragment.getResources().getString(R.string.str_tooltip_new_activity));

                                        ActivitiesFragment.tooltipPopup = new PopupWindow(tooltipView, SleepState.getInstance().screenWidth - ActivitiesFragment.addButton.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, false);

                                        int padding = (int)(SleepState.getInstance().density * 24f);
                                        int[] loc = { 0, 0 };

                                        tooltipView.measure(0, 0);
                                        loc[0] = SleepState.getInstance().screenWidth - ActivitiesFragment.addButton.getWidth() - tooltipView.getMeasuredWidth() - padding;
                                        loc[1] = SleepState.getInstance().screenHeight - ActivitiesFragment.addButton.getHeight() / 2 - tooltipView.getMeasuredHeight() / 2 - padding
                                                - (SleepState.getInstance().bannerVisible ? (int) (SleepState.getInstance().density * 50f) : 0)
                                                - (SleepState.getInstance().unlockBarVisible ? (int) (SleepState.getInstance().density * 36f) : 0);

                                        ActivitiesFragment.tooltipPopup.showAtLocation(ActivitiesFragment.addButton, Gravity.TOP | Gravity.START, -tooltipView.getMeasuredWidth() / 2, loc[1]);

                                        ObjectAnimator slideInRight = ObjectAnimator.ofFloat(tooltipView, "translationX", -tooltipView.getMeasuredWidth(), loc[0]);
                                        slideInRight.setDuration(1000);
                                        slideInRight.setInterpolator(new AccelerateDecelerateInterpolator());
                                        ObjectAnimator hold = ObjectAnimator.ofFloat(tooltipView, "translationX", loc[0]);
                                        hold.setDuration(5000);
                                        hold.setInterpolator(new AccelerateDecelerateInterpolator());

                                        ActivitiesFragment.tooltipAnimator = new AnimatorSet();
                                        ActivitiesFragment.tooltipAnimator.playSequentially(slideInRight, hold);

                                        ActivitiesFragment.tooltipAnimator.addListener(new ActivitiesTooltipListener(activitiesFragment));
                                        ActivitiesFragment.tooltipAnimator.start();
                                    }

                                    activitiesTooltipHandler.removeCallbacks(this);
                                } else {
                                    activitiesTooltipHandler.postDelayed(this, 100);
                                }
                            }
                        };

                        activitiesTooltipHandler.removeCallbacks(activitiesTooltip);
                        if (!prefs.getBoolean("tooltipActivitiesShown",
                                false)) {
                            activitiesTooltipHandler.postDelayed(activitiesTooltip, 1);
                        }
                        break;

                    default:
                        break;
                }

                // Keeps the pager in step when the selection came from the tab bar; when the pager
                // itself changed page this sets the page it already shows.
                viewPager.setCurrentItem(currentTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
        });

        // The runnable only hides the bars; the touch listener below shows them again and restarts
        // the timer.
        screensaverHandler = new Handler();
        screensaverRunnable = new Runnable() {
            @Override
            public void run() {
                tabLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
            }
        };

        // At start the screensaver item's title follows the stored option, and a first hide is
        // scheduled when the option is on.
        if (prefs != null && navigationView != null) {
            if (prefs.getBoolean("screensaver", false)) {
                navigationView.getMenu().findItem(R.id.action_toggle_screensaver)
                        .setTitle(R.string.action_disable_screensaver);
                scheduleScreensaver();
            }
            else {
                navigationView.getMenu().findItem(R.id.action_toggle_screensaver)
                        .setTitle(R.string.action_enable_screensaver);
                screensaverHandler.removeCallbacks(screensaverRunnable);
            }
        }

        // Touches on the pager refresh history and alarms when a finger lifts and postpone the
        // screensaver. Returning false leaves the touch to the pager, so swiping still works.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (napHistoryFragment != null) {
                        napHistoryFragment.refresh(false);
                    }
                    if (alarmsFragment != null) {
                        alarmsFragment.refreshAlarms(MainActivity.this);
                    }
                }

                // While the screensaver is on and the bars are not hidden by the "menu" option,
                // each touch shows the bars and restarts the 60 second timer.
                if (prefs.getBoolean("screensaver", false) &&
                    prefs.getBoolean("menu", true)) {
                    screensaverHandler.removeCallbacks(screensaverRunnable);
                    tabLayout.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.VISIBLE);
                    scheduleScreensaver();
                }
                return false;
            }
        });

        // The "menu" option is applied last, after the tab listener and screensaver setup, so the
        // bars start hidden when the user chose that.
        if (!prefs.getBoolean("menu", true)) {
            tabLayout.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
        }

        // The event name carries the system language code, so German gives "language_set_isde".
        Bundle params = new Bundle();
        analytics.a("language_set_is" + Resources.getSystem().getConfiguration().locale.getLanguage(), params);
    }

    /**
     * Only posts the hide; callers that may already have one pending remove it first so only one
     * stays queued.
     */
    public final void scheduleScreensaver() {
        screensaverHandler.postDelayed(screensaverRunnable, 60_000L);
    }

    /**
     * Applies a system brightness level a moment after night mode was left. It writes the level
     * only if the overlay is active again by the time it runs, and it keeps its own context for
     * the write.
     */
    public class BrightnessRestoreTask implements Runnable {
        public int brightnessValue;
        public Context context;

        public BrightnessRestoreTask(Context context, int brightnessValue) {
            this.brightnessValue = brightnessValue;
            this.context = context;
        }

        @Override
        public void run() {
            if (SleepState.getInstance().overlayActive) {
                // The level uses the same scale as the listener: a value of 25 writes 25 / 50 ×
                // 255 = 127. Without write permission on Marshmallow or later, the permission
                // screen opens instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(context)) {
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS,
                                (int) (brightnessValue / 50f * 255.0f));
                    } else {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    Settings.System.putInt(context.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS,
                            (int) (brightnessValue / 50f * 255.0f));
                }
            }
        }
    }

    /**
     * Static so other components can create the channel from any context. It does nothing before
     * Oreo, and a NullPointerException while creating the channel is only printed.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.str_channel_name);
            String description = context.getString(R.string.str_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Low importance shows notifications on this channel without sound.
            NotificationChannel channel = new NotificationChannel("BRITERIA_MAIN_CHANNEL", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.
                    getSystemService(NotificationManager.class);
            try {
                notificationManager.createNotificationChannel(channel);
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Result code 100 brings the chosen image back to onActivityResult.
     */
    public final void openImagePicker() {
        Intent intent = new Intent(MainActivity.this, PlayListImageSoundActivity.class);
        intent.putExtra("type", "image");
        startActivityForResult(intent, 100);
    }

    /**
     * Built for the showDialog(0) calls in LicenseCallback; the id is not checked, so every id
     * gets this dialog. It cannot be cancelled, so the user has to pick one of the three buttons.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
                .setTitle("UNLICENSED APPLICATION")
                .setMessage("This application is not licensed, please buy it from the play store.")
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Buy opens the app's store page and then closes this activity.
                        Intent marketIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                        startActivity(marketIntent);
                        finish();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                })
                .setNeutralButton("Re-Check", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                showLicenseRecheck(MainActivity.this);
            }
        })
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Any key event, including back, closes the activity, so the dialog cannot be
                    // left by key.
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        Log.i("License" ,"Key Listener");
                        finish();
                        return true;
                    }
                }).create();
    }

    /**
     * Placeholder page that getItem returns for positions outside 0 to 5; it only inflates
     * fragment_main and stores its number in the arguments.
     */
    public static class SectionFragment extends androidx.fragment.app.Fragment {
        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main, container, false);
        }
    }

    /**
     * Registered only during a sleep session. Screen on and off are passed to SleepState, and
     * turning the screen on can also reload data and end night mode.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                SleepState.getInstance().setScreenOff(false);

                // An empty record list, not a null one, triggers a reload so the history has data
                // when the user looks at it.
                ArrayList<NapRecord> records = TimeSpan.records;
                if (records != null
                    && records.size() == 0) {
                    SleepState.getInstance().loadData(MainActivity.this);
                    TimeSpan.records = SleepState
                            .getInstance().filterNaps(0L);
                }

                if (SleepState.getInstance().isSleeping && SleepState.getInstance().overlayActive) {
                    int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                    // Night mode ends by itself when the screen turns on from 05:00 on, but only
                    // if the stored "lastDurationInSeconds" is at least 60.
                    if (MainActivity.this.prefs.getLong("lastDurationInSeconds", 0) >= 60
                            && hourOfDay >= 5)
                        stopNightMode(false);
                }
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                SleepState.getInstance().setScreenOff(true);
            }

        }
    }

    /**
     * Ends the overlay at once and then waits in 100 ms steps for the options menu. With the menu
     * present it can open the brightness popup and pushes the bar to 51, which makes the listener
     * set the system brightness to 1 / 50 × 255 = 5.
     */
    public final void stopNightMode(final boolean openBrightnessMenu) {
        // "alpha" is reset to 50 before the service stops, so onResume does not restore the
        // overlay.
        prefs.edit().putInt("alpha", 50).apply();
        stopService(new Intent(MainActivity.this,
                OverlayService.class));
        SleepState.getInstance().overlayActive = false;

        final Handler overlayHandler = new Handler();
        overlayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (optionsMenu != null) {
                    overlayHandler.removeCallbacks(this);

                    // Opening the popup goes through onOptionsItemSelected, so it also runs that
                    // item's ad counting and sets the bar from stored values, which the lines
                    // below then overwrite.
                    if (openBrightnessMenu) {
                        onOptionsItemSelected(optionsMenu.findItem(R.id.action_brightness));
                    }

                    // The move to 0 only ensures the next value differs, so the listener fires.
                    // The move to 51 applies because brightnessChanging is set just before it.
                    brightnessSeekBar.setProgress(0);

                    brightnessChanging = true;
                    brightnessSeekBar.setProgress(51);
                }
                else {
                    overlayHandler.postDelayed(this, 100);
                }
            }
        }, 100);
    }

    /**
     * Marks everything as unlocked in SleepState and fills the check fields. unlockCode is then
     * computed from them, and showBannerAd, onTabSelected and updateAdTabDistance multiply it by
     * SleepFragment.unlockFactor in their checks.
     */
    public final void unlockPremium() {
        SleepState.getInstance().setUnlocked(true);

        SleepState.getInstance().adsRemoved = true;
        SleepState.getInstance().cycleAlarmsUnlocked = true;
        SleepState.getInstance().checkOffset = 85;
        SleepState.getInstance().checkSeed = 3739;
        SleepState.getInstance().checkSalt = 2942;
        SleepState.getInstance().checkShift = 9345;
        SleepState.getInstance().checkStep = 766;
        // checkSum comes from SleepState's checkLow and checkHigh, which this method does not set.
        SleepState.getInstance().checkSum = SleepState.getInstance().checkLow + SleepState.getInstance().checkHigh;

        SleepState.getInstance().unlockCode = 10115;
        SleepState.getInstance().checkCorrection = 2617;
        SleepState.getInstance().checkTail = 57;
        // The sum uses the fields set just above, so it must come after them.
        SleepState state = SleepState.getInstance();
        state.unlockCode = state.unlockCode + state.checkStep + state.checkSeed + state.checkSalt + 564 + 754
                + state.checkTail - state.checkCorrection + state.checkSum + state.checkShift + state.checkOffset;

        // The purchase bar and banner are hidden at once. purchased keeps showUnlockButton from
        // showing the bar again.
        purchased = true;
        hideUnlockButton();
        bannerLayout.setVisibility(View.GONE);
        unlockLayout.setVisibility(View.GONE);
    }

    /**
     * Counts tab switches and menu actions and shows an interstitial every "adModuloNumber"
     * counts, or at once when playFlashlight is true. With the interval at 14, the 14th count
     * shows an ad, the interval becomes 12 and the count goes back to 0; the next count is 1 = 1 %
     * 12, which offers the remove-ads bar.
     */
    public void updateAdTabDistance(boolean playFlashlight) {
        // Both counters go up before any check, so they keep counting even when ads are off.
        // commit writes at once, so the reads below see the new value.
        prefs.edit().putInt("tabDistance",
                prefs.getInt("tabDistance", 0) + 1).commit();
        prefs.edit().putInt("adTabDistance", prefs.getInt("adTabDistance", 0) + 1).commit();

        int adCheck = SleepState.getInstance().unlockCode * SleepFragment.unlockFactor;
        StatsFragment.checkUnlock();
        // Nothing more happens when both unlock indicators are present.
        if (adCheck == 245786442
            && SleepState.getInstance().adsRemoved) {
            return;
        }

        // No ad logic runs until queryPurchasesAndSkus has set adsDisabled, which happens when ads
        // have not been removed.
        if (!adsDisabled) {
            return;
        }

        // One count after an ad has been shown, the purchase bar offers ad removal; adPending
        // keeps the current tab selection from hiding it again.
        if (prefs.getInt("adTabDistance", 0)
                % prefs.getInt("adModuloNumber", adModuloDefault) == 1 && adShownFlag){
            unlockText.setText(getResources().getString(R.string.str_remove_ads));
            showUnlockButton(false);
            adPending = true;
            unlockLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchPurchase();
                }
            });
        }

        // An ad that is not ready is requested now, so it can be shown at a later count.
        if (interstitialAd != null && !interstitialAd.a()) {
            loadInterstitialAd();
        }

        // The ad shows on a count that divides evenly, or when playFlashlight is true, and only if
        // one is loaded and the unlock check still allows ads.
        if ((prefs.getInt("adTabDistance", 0)
            % prefs.getInt("adModuloNumber", adModuloDefault) == 0
            || playFlashlight)
            && interstitialAd.a()
            && ((SleepState.getInstance().unlockCode
                    * SleepFragment.unlockFactor) !=
                    245786442
                || !SleepState.getInstance().adsRemoved)) {
            // The current music volume is saved first so the ad callback can restore it.
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // A volume above half the maximum is first cut to a third. With maximum 15 and volume
            // 12, this gives 4.
            if (savedVolume > audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume / 3, 0);
            }

            // The caps below start again from the saved volume. On Marshmallow or later with
            // write-settings permission, 06:00–22:59 allows at most half the maximum and other
            // hours a third, so the example above ends at min(7, 12) = 7. Without that permission
            // the volume stays at 4.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(MainActivity.this)) {
                    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 22 &&
                            Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 6) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                Math.min(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, savedVolume), 0);

                    } else {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                Math.min(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3, savedVolume), 0);
                    }
                }
            } else {
                if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 22 &&
                        Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 6) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            Math.min(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3, savedVolume), 0);

                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            Math.min(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4, savedVolume), 0);
                }
            }

            // The flag is set before the ad shows; it enables the remove-ads offer one count
            // later.
            adShownFlag = true;
            interstitialAd.a_5.c();

            // Each shown ad shortens the interval by adModuloStep, never below adModuloMin.
            prefs.edit()
                    .putInt("adModuloNumber", Math.max(adModuloMin, prefs.getInt("adModuloNumber", adModuloDefault) - adModuloStep)).commit();
            // The count restarts from 0, so the next ad comes a full interval later.
            prefs.edit().putInt("adTabDistance", 0).commit();
        }
    }

    /**
     * keepShown marks the bar as requested by a fragment, so low tabs stop hiding it.
     */
    public final void showUnlockButton(boolean keepShown) {
        if (keepShown) {
            bannerRequested = true;
        }

        // After a purchase the bar stays hidden; SleepState records its visibility because the
        // tooltip placement subtracts its height.
        if (!purchased) {
            unlockLayout.setVisibility(View.VISIBLE);
            SleepState.getInstance().unlockBarVisible = true;
        }

        // The icon is looked up by resource name at run time.
        unlockIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this,
                getResources().getIdentifier("@drawable/unlock", null, getPackageName())));
    }

    /**
     * Hides the purchase bar and records that in SleepState, so tooltips are placed without its
     * height.
     */
    public final void hideUnlockButton() {
        unlockLayout.setVisibility(View.GONE);
        SleepState.getInstance().unlockBarVisible = false;
    }

    /**
     * onCreate has already raised "launchTimes" by then, so a value of 1 means the first launch
     * ever.
     */
    @Override
    public void onStart() {
        super.onStart();

        // On the first launch the install time is saved, the intro slides open with code 123, and
        // the counter is raised to 2 so later starts skip this block.
        if (prefs.getInt("launchTimes", 0) == 1) {
            prefs.edit().putLong("installTimestamp",
                    System.currentTimeMillis()).apply();

            Intent intent = new Intent(MainActivity.this, IntroPager.class);
            startActivityForResult(intent, 123);
            prefs.edit().putInt("launchTimes", prefs.getInt("launchTimes", 0) + 1).apply();
        }

        // Copied on every start; the menu handlers compare it with the current time for their
        // one-week checks, and it reads 0 if never saved.
        SleepState.getInstance().installTimestamp = prefs.getLong("installTimestamp", 0);
    }

    /**
     * Rechecks purchases, may explain write settings, stores the screen size and density, acts on
     * the launching intent's extras, and syncs the brightness bar with the system or overlay
     * state.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Purchases are queried again on every resume while billing is connected, so a purchase
        // made elsewhere unlocks as soon as the user returns.
        if(billingClientBase.a()) {
            queryPurchasesAndSkus();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (currentTab == 0) {
                // On the sleep page, without permission, the dialog appears only when more
                // write-settings requests were made than at the last dialog. With 2 requests and a
                // prompt count of 1, it shows and sets the count to 2.
                if (!Settings.System.canWrite(getApplicationContext()) && writeSettingsRequests > permissionPromptCount) {
                    permissionPromptCount = writeSettingsRequests;

                    new AlertDialog.Builder(this).setCancelable(true)
                            .setTitle(getResources()
                                    .getString(R.string.str_permission_rationale_title_write_settings))
                            .setMessage(getResources()
                                    .getString(R.string.str_permission_rationale_text_write_settings))
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            intent.setData(Uri.parse("package:" + getPackageName()));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            }).create().show();
                }
            }

        }

        // Screen size and density are stored for the tooltip placement; density is densityDpi /
        // 160, so 480 dpi gives 3.0.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        SleepState.getInstance().screenWidth = size.x;
        SleepState.getInstance().screenHeight = size.y;
        SleepState.getInstance().density = getResources().getDisplayMetrics().densityDpi / 160f;

        // Notification intents carry "tab" with a page number. The other extras are handled only
        // when "tab" is present, and "tab" is removed at the end so a later resume does not act
        // again.
        if (getIntent().hasExtra("tab")) { // go for the tab we want
            viewPager.setCurrentItem(getIntent().getIntExtra("tab", 0), false);

            // The first attempt runs at once. If the sleep fragment does not exist yet it retries
            // every second, then passes the times, value and date from the intent to onAutoStop.
            if (getIntent().hasExtra("autoStoppingHit")) {
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (sleepFragment != null) {
                            sleepFragment.onAutoStop(getIntent().getLongExtra("startTime", 0),
                                    getIntent().getLongExtra("finishTime", 0),
                                    getIntent().getLongExtra("durationMinuteChange", 0),
                                    getIntent().getShortExtra("storeValue", (short) 0),
                                    getIntent().getStringExtra("date"), "autoStoppingHit");
                            autoStopHandler.removeCallbacks(this);
                        } else {
                            autoStopHandler.postDelayed(this, 1000);
                        }
                    }
                };

                // run is called directly, so an existing fragment is handled without delay.
                runnable.run();
            }

            // Auto tracking ends by stopping ActigraphService, showing the graph with the chart
            // data stored on SleepFragment, disabling the controls, and starting regular sleep
            // tracking through the sleep button.
            if (getIntent().hasExtra("autoTrackingHit")) {
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (sleepFragment != null) {
                            sleepFragment.getActivity().stopService(new Intent(sleepFragment.getActivity(),
                                    ActigraphService.class));

                            sleepFragment.sleepButton.show();
                            sleepFragment.graphLayout.setVisibility(View.VISIBLE);
                            sleepFragment.stopButton.show();

                            // In landscape the graph gets a 2.2 aspect ratio and the header and
                            // footer are hidden to make room.
                            if (sleepFragment.getResources().getConfiguration().orientation
                                    == Configuration.ORIENTATION_LANDSCAPE) {
                                sleepFragment.graphView.setAspectRatio(2.2f);
                                sleepFragment.headerLayout.setVisibility(View.GONE);
                                sleepFragment.footerLayout.setVisibility(View.GONE);
                            }

                            sleepFragment.graphView.plot(
                                    sleepFragment.graphPoints,
                                    SleepFragment.chartFrom, SleepFragment.chartTo, 0L,
                                    -1, SleepFragment.chartLabels);

                            // Controls are disabled while the graph is shown.
                            sleepFragment.setControlsEnabled(false);

                            sleepFragment.emptyView.setVisibility(View.GONE);
                            sleepFragment.detailsLayout.removeAllViews();
                            sleepFragment.graphLayout.bringToFront();
                            sleepFragment.graphLayout.setVisibility(View.VISIBLE);
                            sleepFragment.stopButton.show();
                            sleepFragment.graphLayout.invalidate();
                            sleepFragment.graphLayout.setVisibility(View.VISIBLE);
                            sleepFragment.sleepButton.show();

                            // The mode is set before the click, so the sleep button starts regular
                            // tracking.
                            SleepState.getInstance().trackingMode = "sleepTracking";
                            sleepFragment.sleepButton.performClick();

                            autoTrackHandler.removeCallbacks(this);
                        } else {
                            autoTrackHandler.postDelayed(this, 1000);
                        }
                    }
                };

                runnable.run();
            }

            // Tapping the active-alarm notification asks before dismissing it. Yes removes
            // notification 1 and stores the alarm id, so that alarm's notification is known as
            // dismissed.
            if (getIntent().hasExtra("alarmActiveNotification")
                    && getIntent().hasExtra("alarmId")) {
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.str_confirmation_required))
                        .setMessage(getResources()
                                .getString(R.string.str_dismiss_alarm_notification))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ((NotificationManager) getBaseContext()
                                        .getSystemService(NOTIFICATION_SERVICE)).cancel(1);

                                prefs
                                        .edit().putLong("alarmActiveNotificationDismissedAlarmId",
                                        getIntent().getLongExtra("alarmId", -1))
                                        .commit();
                            }
                        }).create().show();
            }

            // The general bedtime notification stops every alarm output, removes notification 4
            // and starts sleep at once if the sleep page exists.
            if (getIntent().hasExtra("bedtimeNotificationGeneral")) {
                AlarmOutputs.stopAll();

                ((NotificationManager) getApplicationContext()
                        .getSystemService(NOTIFICATION_SERVICE)).cancel(4);

                if (sleepFragment != null) {
                    sleepFragment.sleepButton.performClick();
                }
            }

            // The bedtime reminder is stopped only while both handler and runnable are set; both
            // are cleared so a later call does nothing, and notification 3 is always removed.
            if (getIntent().hasExtra("bedtimeNotification")) {
                if (AlarmReceiver.reminderHandler != null
                    && AlarmReceiver.reminderRunnable != null) { // stop sleepreminder alarm
                    AlarmReceiver.reminderHandler.removeCallbacks(AlarmReceiver.reminderRunnable);
                    AlarmReceiver.reminderHandler = null;
                    AlarmReceiver.reminderRunnable = null;
                    AlarmOutputs.stopAll();
                }

                ((NotificationManager) getApplicationContext()
                        .getSystemService(NOTIFICATION_SERVICE)).cancel(3);
            }

            getIntent().removeExtra("tab");
        }
        // The "eye" extra ends night mode and opens the brightness popup once the options menu
        // exists; the extra is removed so this runs once.
        if (getIntent().hasExtra("eye")) { // go for the tab we want
            viewPager.setCurrentItem(getIntent().getIntExtra("tab", 0), false);
            stopNightMode(true);

            getIntent().removeExtra("eye");
        }

        // The system brightness is read again, since it may have changed while the app was away.
        systemBrightness = Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,-1);

        // With the overlay active, the bar shows the stored overlay value; otherwise system
        // brightness 0 to 255 maps to 50 to 100, so 128 gives round(25.1) + 50 = 75.
        if (SleepState.getInstance().overlayActive) {
            brightnessSeekBar.setProgress(prefs.getInt("alpha", 50));

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getApplicationContext())) {
                // From Marshmallow on, the bar moves only when the app may write settings; an
                // unreadable value of -1 rounds to 0 and gives 50.
                brightnessSeekBar.setProgress(Math.round((float) systemBrightness / 255 * 50) + 50);
            }
        } else {
            brightnessSeekBar.setProgress(Math.round((float) systemBrightness / 255 * 50) + 50);
        }

        // The red filter switch follows the stored choice. Its change listener, if the state
        // changes, also re-triggers the brightness bar.
        if (prefs.getBoolean("redfilterSwitch", false)) {
            redFilterSwitch.setChecked(true);
        } else {
            redFilterSwitch.setChecked(false);
        }

        // The same move away and back as elsewhere makes the listener apply the restored value
        // once.
        int savedProgress = brightnessSeekBar.getProgress();

        if (savedProgress != 0) {
            brightnessSeekBar.setProgress(0);
        } else {
            brightnessSeekBar.setProgress(1);
        }

        brightnessChanging = true;
        brightnessSeekBar.setProgress(savedProgress);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unbinds the wakefulness service and stops all alarm outputs when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unbindWakefulness();

        AlarmOutputs.stopAll();
    }

    /**
     * The hardware menu key is swallowed; every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Writes one CSV row per sleep record to SleepTable.csv in a BriteRia folder on external
     * storage, overwriting any earlier export. Each row joins the record's activities, durations,
     * naps, comments and dream reports. A toast reports success, or failure on an IOException.
     */
    public final void exportSleepCsv() {
        try {
            // mkdirs creates the folder if it is missing and does nothing if it exists.
            new File(Environment.getExternalStorageDirectory(), "BriteRia").mkdirs();
            FileWriter writer =
                    new FileWriter(Environment
                            .getExternalStorageDirectory() + "/BriteRia/SleepTable.csv");
            // Sixteen columns; the string and seconds pairs for duration, REM, light and deep
            // sleep come out in the same order below.
            writer.write("Date,Activities,Duration,Duration(sec),Naps,Times,Comments,Cycles,Dreams,REM,REM(sec),Light,Light(sec),Deep,Deep(sec),Dream Reports"
                    + System.getProperty("line.separator"));
            // Records are loaded fresh from storage before the loop.
            SleepState.getInstance().loadSleepRecords(getBaseContext());
            SimpleDateFormat exportDateFormat = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
            SimpleDateFormat recordDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale
                    .getDefault());
            int i = 0;
            while (i < SleepState.getInstance().getSleepRecords().size()) {
                String activities = "";
                // An activity is listed when its id appears in the record's comma-separated id
                // list; names are joined with spaces.
                for (int j = 0; j < SleepState.getInstance().getActivities().size(); j++) {
                    if (Arrays.asList(
                            SleepState.getInstance().getSleepRecords().get(i).getActivityIds().split(",")
                            ).indexOf(String.valueOf(SleepState.getInstance().getActivities().get(j).getId())) !=
                            -1) {
                        activities += SleepState.getInstance().getActivities().get(j).getName() + " ";
                    }
                }
                // Drops the trailing space left by the join.
                if (activities.length() > 0) {
                    activities = activities.substring(0, activities.length() - 1);
                }

                // the sleep date is the recorded date shifted back by 12 hours
                String sleepDateString = "";
                // A date that cannot be parsed leaves the field empty. The 12 hour shift moves a
                // record stamped 07:30 to the previous day, while one stamped 13:00 keeps its own
                // date.
                try {
                    sleepDateString = exportDateFormat.format(recordDateFormat.parse(
                            SleepState.getInstance().getSleepRecords().get(i).getDateTime()).getTime() - 43200000L);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Dream reports are reloaded for every record before they are matched below.
                SleepState.getInstance().loadDreamReports(getBaseContext());

                String sleepNapsIds = "";
                boolean napsFound = false;

                // A nap belongs to the record when its date, with dots replaced by underscores,
                // equals the record's date key. Matching ids are collected with "#" after each
                // one.
                for (int j = 0; j < SleepState.getInstance().getAllNaps().size(); j++) {
                    if (SleepState.getInstance().getSleepRecords().get(i).getDateKey().equals(SleepState
                            .getInstance().getAllNaps().get(j).getDate()
                            .replace(".", "_")
                    )) {
                        sleepNapsIds += String.valueOf(SleepState.getInstance().getAllNaps().get(j).getId()) + "#";
                        napsFound = true;
                    }
                    else if (napsFound) {
                        // The scan stops at the first non-matching nap after a match, so it relies
                        // on each date's naps being next to each other in the list.
                        break;
                    }
                }

                // With no matching naps this gives one empty string, which matches no id, so the
                // columns below stay empty.
                String[] sleepNaps = sleepNapsIds.split("#");

                String usedReports = "";

                // Reports are scanned from last to first. Each report matching one of the naps
                // adds its title and text followed by a blank line, and the inner break stops it
                // from being added twice.
                for (int z = SleepState.getInstance().getDreamReports().size() - 1; z >= 0; z--) {
                    for (int n = 0; n < sleepNaps.length; n++) {
                        if (String.valueOf(SleepState
                                .getInstance().getDreamReports().get(z).getNapId())
                                .equals(sleepNaps[n])) {
                            usedReports += SleepState
                                    .getInstance().getDreamReports().get(z).getTitle() + "\n "
                                    + SleepState
                                    .getInstance().getDreamReports().get(z).getText() + "\n \n";
                            break;
                        }
                    }
                }

                // The final newline, space and newline are removed. A field containing a comma or
                // newline is wrapped in double quotes so it stays one CSV cell.
                if (!usedReports.equals("")) {
                    usedReports = usedReports.substring(0, usedReports
                            .length() - 3);

                    if (usedReports.contains(",") || usedReports.contains("\n")) {
                        usedReports = "\"" + usedReports + "\"";
                    }
                }

                // naps
                SimpleDateFormat napTimeFormat =
                        new SimpleDateFormat("HH:mm", Locale.getDefault());
                String combinedNapTimes = "";
                String combinedNapComments = "";
                // Nap times and comments are collected the same way, one line per matching nap,
                // from the last nap to the first.
                for (int z = SleepState.getInstance().getAllNaps().size() - 1; z >= 0; z--) {
                    for (int n = 0; n < sleepNaps.length; n++) {
                        if (String.valueOf(SleepState
                                .getInstance().getAllNaps().get(z).getId())
                                .equals(sleepNaps[n])) {

                            // The end time is start plus duration minus start offset. A nap
                            // starting 23:10 with 2 h 10 min duration and a 10 minute offset gives
                            // "23:10 - 01:10".
                            combinedNapTimes += napTimeFormat.format(
                                    SleepState.getInstance().getAllNaps().get(z).getStart());

                            // end hour
                            combinedNapTimes += " - " + napTimeFormat.format(
                                    SleepState.getInstance().getAllNaps().get(z).getDuration() -
                                            SleepState.getInstance().getAllNaps().get(z).getStartOffset() +
                                            SleepState.getInstance().getAllNaps().get(z).getStart());

                            combinedNapTimes += "\n";

                            // A nap without a comment adds a space line, so comment lines stay in
                            // step with time lines.
                            if (SleepState.getInstance().getAllNaps().get(z).getComment() != null) {
                                combinedNapComments += SleepState.getInstance().getAllNaps().get(z).getComment() + "\n";
                            }
                            else {
                                combinedNapComments += " \n";
                            }
                            break;
                        }
                    }
                }
                // The last newline is removed from times and comments, and both fields are quoted
                // because more than one line contains a newline.
                if (!combinedNapTimes.equals("")) {
                    combinedNapTimes = combinedNapTimes.substring(0, combinedNapTimes.length() - 1);

                    if (combinedNapTimes.contains(",") || combinedNapTimes.contains("\n")) {
                        combinedNapTimes = "\"" + combinedNapTimes + "\"";
                    }
                }
                if (!combinedNapComments.equals("")) {
                    combinedNapComments = combinedNapComments.substring(0,
                            combinedNapComments.length() - 1);

                    if (combinedNapComments.contains(",") || combinedNapComments
                            .contains("\n")) {
                        combinedNapComments = "\"" + combinedNapComments + "\"";
                    }
                }

                // Light sleep is what is left after deep and REM are subtracted from the total
                // duration.
                long lightSleep = SleepState.getInstance().getSleepRecords().get(i).getDuration()
                        - SleepState.getInstance().getSleepRecords().get(i).getDeepDuration()
                        - SleepState.getInstance().getSleepRecords().get(i).getRemDuration();
                // Each duration is written as a readable hours-and-minutes string, then as whole
                // seconds (milliseconds divided by 1000).
                String exportString =
                        sleepDateString
                                + ","
                                + activities
                                + ","
                                + String.format(Locale.getDefault(), "%d %s %d %s",
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getDuration()).first,
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getDuration()).first
                                                == 1 ? getResources().getString(
                                                        R.string.str_hour) : getResources()
                                                .getString(R.string.str_hours),
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getDuration()).second,
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getDuration()).second
                                                == 1 ? getResources().getString(
                                                        R.string.str_minute) : getResources()
                                                .getString(R.string.str_minutes))
                                + ","
                                + String.valueOf(
                                        SleepState.getInstance().getSleepRecords().get(i).getDuration() / 1000)
                                + ","
                                + String.valueOf(
                                        SleepState.getInstance().getSleepRecords().get(i).getNapCount())
                                + ","
                                + combinedNapTimes
                                + ","
                                + combinedNapComments
                                + ","
                                + String.valueOf(
                                        SleepState.getInstance().getSleepRecords().get(i).getCycles())
                                + ","
                                + String.valueOf(
                                        SleepState.getInstance().getSleepRecords().get(i).getDreams())
                                + ","
                                + String.format(Locale.getDefault(), "%d %s %d %s",
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getRemDuration()).first,
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getRemDuration()).first
                                                == 1 ? getResources().getString(
                                                        R.string.str_hour) : getResources()
                                                .getString(R.string.str_hours),
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getRemDuration()).second,
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getRemDuration()).second
                                                == 1 ? getResources().getString(
                                                        R.string.str_minute) : getResources()
                                                .getString(R.string.str_minutes))
                                + ","
                                + String.valueOf(
                                        SleepState.getInstance().getSleepRecords().get(i).getRemDuration() / 1000)
                                + ","
                                + String.format(Locale.getDefault(), "%d %s %d %s",
                                        TimeSpan.toHoursAndMinutes(lightSleep).first,
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getLightDuration()).first
                                                == 1 ? getResources().getString(
                                                        R.string.str_hour) : getResources()
                                                .getString(R.string.str_hours),
                                        TimeSpan.toHoursAndMinutes(lightSleep).second,
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getLightDuration()).second
                                                == 1 ? getResources().getString(
                                                        R.string.str_minute) : getResources()
                                                .getString(R.string.str_minutes))
                                + "," + String.valueOf(lightSleep / 1000) + ","
                                + String.format(Locale.getDefault(), "%d %s %d %s",
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getDeepDuration()).first,
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getDeepDuration()).first
                                                == 1 ? getResources().getString(
                                                        R.string.str_hour) : getResources()
                                                .getString(R.string.str_hours),
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getDeepDuration()).second,
                                        TimeSpan.toHoursAndMinutes(
                                                SleepState.getInstance().getSleepRecords().get(i).getDeepDuration()).second
                                                == 1 ? getResources().getString(
                                                        R.string.str_minute) : getResources()
                                                .getString(R.string.str_minutes))
                                + ","
                                + String.valueOf(
                                        SleepState.getInstance().getSleepRecords().get(i).getDeepDuration() / 1000)
                                + ","
                                + usedReports
                                + System.getProperty("line.separator");

                // Rows are written one at a time; an IOException from any of them jumps to the
                // catch and shows the failure toast.
                writer.write(exportString);
                i++;
            }
            // Closing flushes the buffered rows to the file.
            writer.close();
            Toast.makeText(
                    getBaseContext(),
                    getBaseContext().getResources()
                            .getString(R.string.str_export_successful),
                    Toast.LENGTH_LONG).show();

        }
        catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), getResources().getString(R.string.data_backup_failed),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the purchase of the single-payment in-app item. Before building the buy request it
     * checks the connection and the flow parameters, reporting problems through the client's
     * a(int) callback, and on success hands the returned pending intent to ProxyBillingActivity.
     */
    public final void launchPurchase() {
        b.a.a.a.f flowParams = new b.a.a.a.f();
        flowParams.a = "com.briteria.singlepayment";
        flowParams.b = "inapp";
        flowParams.c = null;
        flowParams.d = null;
        flowParams.e = false;
        flowParams.f = 0;

        b.a.a.a.c billingClient = (b.a.a.a.c) billingClientBase;
        // Without a connection, -1 is reported and nothing else happens.
        if (!billingClient.a()) {
            billingClient.a(-1);
        } else {
            String skuType = flowParams.b;
            String sku = flowParams.a;
            // A missing SKU or SKU type reports 5; subscriptions need client support, otherwise -2
            // is reported.
            if (sku == null) {
                b.a.a.b.a_2.c("BillingClient", "Please fix the input params. SKU can't be null.");
                billingClient.a(5);
            } else if (skuType == null) {
                b.a.a.b.a_2.c("BillingClient", "Please fix the input params. SkuType can't be null.");
                billingClient.a(5);
            } else if (skuType.equals("subs") && !billingClient.g) {
                b.a.a.b.a_2.c("BillingClient", "Current client doesn't support subscriptions.");
                billingClient.a(-2);
            } else {
                // Updating an old subscription and passing extra parameters each need their own
                // client support, reported as -2 when missing. With the values set above, neither
                // applies.
                boolean containsOldSku = flowParams.c != null;
                boolean hasExtraParams = flowParams.e || flowParams.d != null || flowParams.f != 0;
                if (containsOldSku && !billingClient.h) {
                    b.a.a.b.a_2.c("BillingClient", "Current client doesn't support subscriptions update.");
                    billingClient.a(-2);
                } else if (hasExtraParams && !billingClient.i) {
                    b.a.a.b.a_2.c("BillingClient", "Current client doesn't support extra params for buy intent.");
                    billingClient.a(-2);
                } else {
                    try {
                        b.a.a.b.a_2.b("BillingClient", "Constructing buy intent for " + sku + ", item type: " + skuType);
                        Bundle buyIntentBundle;
                        // The buy request uses API version 7 or 6 with extra parameters when the
                        // client supports them; otherwise 5 for an old SKU, or 3.
                        if (billingClient.i) {
                            Bundle buyIntentExtraParams = billingClient.a(flowParams);
                            buyIntentExtraParams.putString("libraryVersion", "1.1");
                            int apiVersion = flowParams.a() ? 7 : 6;
                            buyIntentBundle = billingClient.e.a(apiVersion, billingClient.d.getPackageName(),
                                    sku, skuType, null, buyIntentExtraParams);
                        } else if (containsOldSku) {
                            buyIntentBundle = billingClient.e.a(5, billingClient.d.getPackageName(),
                                    Arrays.asList(new String[]{flowParams.c}), sku, "subs", null);
                        } else {
                            buyIntentBundle = billingClient.e.a(3, billingClient.d.getPackageName(),
                                    sku, skuType, null);
                        }
                        // Any non-zero response code is reported and the flow stops before any
                        // activity starts.
                        int responseCode = b.a.a.b.a_2.a(buyIntentBundle, "BillingClient");
                        if (responseCode != 0) {
                            b.a.a.b.a_2.c("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                            billingClient.a(responseCode);
                            return;
                        }
                        // The proxy activity receives the buy pending intent under "BUY_INTENT".
                        Intent intent = new Intent(this, ProxyBillingActivity.class);
                        intent.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                        startActivity(intent);
                    }
                    catch (RemoteException remoteException) {
                        // A failed remote call reports -1.
                        b.a.a.b.a_2.c("BillingClient", "RemoteException while launching launching replace subscriptions flow: ; for sku: " + sku + "; try to reconnect");
                        billingClient.a(-1);
                    }
                }
            }
        }
    }

    /**
     * Collects every owned in-app purchase, page by page, and unlocks premium for any recognised
     * SKU. It then turns ads on when they are not removed, requests SKU details in the background,
     * and finally updates the banner.
     */
    public final void queryPurchasesAndSkus() {
        b.a.a.a.c billingClient = (b.a.a.a.c) billingClientBase;
        b.a.a.a.h.a_2 purchasesResult = null;
        // Without a connection the result is -1 with no purchases.
        if (!billingClient.a()) {
            purchasesResult = new b.a.a.a.h.a_2(-1, null);
        } else if (!TextUtils.isEmpty("inapp")) {
            b.a.a.b.a_2.b("BillingClient", "Querying owned items, item type: " + "inapp" + "; history: " + false);
            List<b.a.a.a.h> list = new ArrayList<b.a.a.a.h>();
            String continueToken = null;
            try {
                // The label lets a purchase that cannot be decoded end the whole query, not only
                // the inner loop.
                queryLoop:
                while (true) {
                    // The continuation token is null on the first page and then the token the
                    // previous page returned.
                    Bundle bundle = billingClient.e.a(3, billingClient.d.getPackageName(), "inapp", continueToken);
                    if (bundle == null) {
                        b.a.a.b.a_2.c("BillingClient", "queryPurchases got null owned items list");
                        purchasesResult = new b.a.a.a.h.a_2(6, null);
                        break;
                    }
                    int responseCode = b.a.a.b.a_2.a(bundle, "BillingClient");
                    // Any non-zero response code ends the query with that code.
                    if (responseCode != 0) {
                        b.a.a.b.a_2.c("BillingClient", "getPurchases() failed. Response code: " + responseCode);
                        purchasesResult = new b.a.a.a.h.a_2(responseCode, null);
                        break;
                    }
                    // All three lists must be present and non-null; otherwise the query ends with
                    // code 6. They are read together by index, so each purchase's data, signature
                    // and SKU sit at the same position.
                    if (!bundle.containsKey("INAPP_PURCHASE_ITEM_LIST") || !bundle.containsKey("INAPP_PURCHASE_DATA_LIST") || !bundle.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                        b.a.a.b.a_2.c("BillingClient", "Bundle returned from getPurchases() doesn't contain required fields.");
                        purchasesResult = new b.a.a.a.h.a_2(6, null);
                        break;
                    }
                    ArrayList<String> skuList = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    if (skuList == null) {
                        b.a.a.b.a_2.c("BillingClient", "Bundle returned from getPurchases() contains null SKUs list.");
                        purchasesResult = new b.a.a.a.h.a_2(6, null);
                        break;
                    }
                    if (purchaseDataList == null) {
                        b.a.a.b.a_2.c("BillingClient", "Bundle returned from getPurchases() contains null purchases list.");
                        purchasesResult = new b.a.a.a.h.a_2(6, null);
                        break;
                    }
                    if (signatureList == null) {
                        b.a.a.b.a_2.c("BillingClient", "Bundle returned from getPurchases() contains null signatures list.");
                        purchasesResult = new b.a.a.a.h.a_2(6, null);
                        break;
                    }
                    // A purchase is built from its data and signature.
                    for (int index = 0; index < purchaseDataList.size(); index++) {
                        String purchaseData = purchaseDataList.get(index);
                        String signature = signatureList.get(index);
                        b.a.a.b.a_2.b("BillingClient", "Sku is owned: " + skuList.get(index));
                        b.a.a.a.h purchase;
                        try {
                            purchase = new b.a.a.a.h(purchaseData, signature);
                        } catch (JSONException e) {
                            b.a.a.b.a_2.c("BillingClient", "Got an exception trying to decode the purchase: " + e);
                            purchasesResult = new b.a.a.a.h.a_2(6, null);
                            // Invalid purchase JSON ends the query with code 6, dropping purchases
                            // already collected.
                            break queryLoop;
                        }
                        JSONObject jsonObject = purchase.c;
                        // A purchase with an empty token is only logged and is still added.
                        if (TextUtils.isEmpty(jsonObject.optString("token", jsonObject.optString("purchaseToken")))) {
                            b.a.a.b.a_2.c("BillingClient", "BUG: empty/null token!");
                        }
                        list.add(purchase);
                    }
                    // An empty continuation token means the last page, and the query ends with
                    // code 0 and the full list.
                    continueToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
                    b.a.a.b.a_2.b("BillingClient", "Continuation token: " + continueToken);
                    if (TextUtils.isEmpty(continueToken)) {
                        purchasesResult = new b.a.a.a.h.a_2(0, list);
                        break;
                    }
                }
            } catch (RemoteException e) {
                // A failed remote call ends the query with -1.
                b.a.a.b.a_2.c("BillingClient", "Got exception trying to get purchases: " + e + "; try to reconnect");
                purchasesResult = new b.a.a.a.h.a_2(-1, null);
            }
        } else {
            b.a.a.b.a_2.c("BillingClient", "Please provide a valid SKU type.");
            purchasesResult = new b.a.a.a.h.a_2(5, null);
        }

        // Each owned SKU from the six recognised names runs unlockPremium; several of them simply
        // unlock more than once.
        if (purchasesResult.a != null) {
            for (b.a.a.a.h purchase : purchasesResult.a) {
                if (purchase.a().equals("com.briteria.singlepayment") ||
                        purchase.a().equals("com.briteria.adremoval") ||
                        purchase.a().equals("com.briteria.cyclealarms") ||
                        purchase.a().equals("briteria.singlepayment") ||
                        purchase.a().equals("briteria.subscription") ||
                        purchase.a().equals("briteria.subscription.reduced")) {
                    unlockPremium();
                }
            }
        }

        // If ads are still not removed after the check, ads are switched on for the sleep page and
        // adsDisabled is set, so updateAdTabDistance starts counting.
        if (!SleepState.getInstance().adsRemoved) {
            SleepFragment.showAds = true;
            adsDisabled = true;
        }

        // The SKU details request covers only the single-payment item; SkuDetailsListener receives
        // the result.
        List<String> skuItems = new ArrayList<String>();
        skuItems.add("com.briteria.singlepayment");
        ArrayList<String> arrayList2 = new ArrayList<String>(skuItems);
        SkuDetailsListener skuDetailsListener = new SkuDetailsListener(this);
        b.a.a.a.c skuClient = (b.a.a.a.c) billingClientBase;
        if (!skuClient.a()) {
            skuDetailsListener.a(-1, null);
        } else if (TextUtils.isEmpty("inapp")) {
            b.a.a.b.a_2.c("BillingClient", "Please fix the input params. SKU type can't be empty.");
            skuDetailsListener.a(5, null);
        } else {
            // The request runs on the client's thread pool, created on first use with
            // b.a.a.b.a_2.a threads, so the network call stays off the main thread.
            b.a.a.a.d requestFutureTask = new b.a.a.a.d(skuClient, "inapp", arrayList2, skuDetailsListener);
            if (skuClient.j == null) {
                skuClient.j = Executors.newFixedThreadPool(b.a.a.b.a_2.a);
            }
            skuClient.j.submit(requestFutureTask);
        }
        // Runs last, so the banner reflects the unlock state set by the purchase check above.
        showBannerAd();
    }

    /**
     * Receives the license checker's result. All three callbacks log the outcome and record it in
     * the license fields; the error and denial callbacks also show the license dialog.
     */
    public class LicenseCallback implements b.b.b.c.a.e {

        /**
         * Acceptance only logs and sets the fields; no dialog is shown.
         */
        @Override
        public void a(int response) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            Log.i("License", "Accepted!");

            licensed = true;
            licenseChecking = false;
            licenseError = true;
        }

        /**
         * The error is logged before the finishing check, so it is recorded even while the
         * activity closes.
         */
        @Override
        public void b(int err) {
            Log.i("License", "Error: " + err);

            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            licensed = true;
            licenseChecking = false;
            licenseError = false;

            showDialog(0);
        }

        /**
         * Denial logs the reason, sets licensed to false and shows the same dialog as an error.
         */
        @Override
        public void c(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            Log.i("License", "Denied!");
            Log.i("License", "Reason for denial: " + reason);

            licensed = false;
            licenseChecking = false;
            licenseError = true;

            showDialog(0);
        }
    }

    /**
     * A fragment's back request is handled exactly like the back key.
     */
    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    /**
     * The settings item is hidden every time the options panel is prepared.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onPrepareOptionsPanel(View view, Menu menu) {
        menu.findItem(R.id.action_settings).setVisible(false);

        return super.onPrepareOptionsPanel(view, menu);
    }

    /**
     * A fragment interaction starts the purchase; the uri is not used.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
        launchPurchase();
    }

    /**
     * Fragments send named events; value is the adapter position for "notifyItemInserted" and
     * "notifyItemChanged". Unknown names are ignored.
     */
    @Override
    public void onFragmentEvent(String action, int value) {
        switch (action) {
            case "notifyDatasetChanged":
                if (napHistoryFragment != null) {
                    NapHistoryFragment.recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;

            // The check uses the history fragment field, while the notification goes through
            // NapHistoryFragment's static recycler view.
            case "notifyItemInserted":
                if (napHistoryFragment != null) {
                    NapHistoryFragment.recyclerView.getAdapter().notifyItemInserted(value);
                }
                break;

            case "notifyItemChanged":
                if (napHistoryFragment != null) {
                    NapHistoryFragment.recyclerView.getAdapter().notifyItemChanged(value);
                }
                break;

            case "setSleepWellTitle":
                updateTitle();
                break;

            case "selectActivities":
                viewPager.setCurrentItem(5, false);
                if (activitiesFragment != null) {
                    activitiesFragment.startSelection();
                }
                break;

            case "selectHistory":
                viewPager.setCurrentItem(2, false);
                break;

            case "showPurchaseBar":
                showUnlockButton(true);
                break;

            case "updateTabsBeforeBar":
                backupManager.dataChanged();

                resetTabDistance();
                break;

            case "launchPurchase":
                launchPurchase();
                break;

            // The screen receiver runs only during a sleep session: it is registered when sleep
            // starts.
            case "sleepOnset":
                registerReceiver(screenReceiver, screenFilter);
                break;

            // Unregistering a receiver that is not registered throws, so a stop without a start is
            // only printed.
            case "sleepStop":
                try {
                    unregisterReceiver(screenReceiver);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * A shorter set of fragment actions with the same meanings as in onFragmentEvent.
     */
    @Override
    public void onFragmentAction(String action, int value) {
        switch (action) {
            case "refreshNapHistoryAdapter":
                if (napHistoryFragment != null) {
                    napHistoryFragment.getRecyclerView().getAdapter().notifyDataSetChanged();
                }
                break;

            case "selectActivities":
                viewPager.setCurrentItem(5, false);
                if (activitiesFragment != null) {
                    activitiesFragment.startSelection();
                }
                break;

            case "launchPurchase":
                launchPurchase();
                break;

            default:
                break;
        }
    }

    /**
     * Jumps to the dream journal or the sleep page on a fragment's request.
     */
    @Override
    public void onFragmentSelected(String selectionReason) {
        switch (selectionReason) {
            case "dreamConfiguration":
                viewPager.setCurrentItem(3, false);
                break;

            // Returning to the sleep page also stores when daytime activities were last changed.
            case "meinSchlaf":
                prefs.edit().putLong("lastDaytimeActivitiesUpdated",
                        System.currentTimeMillis()).apply();
                viewPager.setCurrentItem(0, false);
                break;

            default:
                break;
        }
    }

    /**
     * Creates the six pages and records each one in a position cache and in the activity's
     * fragment fields as the pager attaches it, clearing both when the page is destroyed.
     */
    public class SectionPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Position-to-fragment map kept between instantiateItem and destroyItem.
         */
        public SparseArray<androidx.fragment.app.Fragment> fragmentCache = new SparseArray<androidx.fragment.app.Fragment>();

        public SectionPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 6;
        }

        /**
         * Positions 0 to 5 build new page fragments; any other position gets a SectionFragment.
         */
        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new SleepFragment();
                case 1:
                    return new AlarmsFragment();
                case 2:
                    return new NapHistoryFragment();
                case 3:
                    return new DreamJournalFragment();
                case 4:
                    return new StatsFragment();
                case 5:
                    return new ActivitiesFragment();
                default:
                    return SectionFragment.newInstance(position);
            }
        }

        /**
         * The parent may return a fragment restored from saved state instead of calling getItem,
         * so the cache is filled from whatever it returns.
         */
        @Override public Object instantiateItem(ViewGroup container, int position) {
            androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) super.instantiateItem(container, position);
            // Track your Fragments here by position
            fragmentCache.put(position, fragment);
            // An activity field is filled only if it is still null; casting through the cache ties
            // each position to its fragment type.
            if (sleepFragment == null && position == 0)
                sleepFragment = (SleepFragment) pagerAdapter.getFragmentAt(0);
            if (alarmsFragment == null && position == 1)
                alarmsFragment = (AlarmsFragment) pagerAdapter.getFragmentAt(1);
            if (napHistoryFragment == null && position == 2)
                napHistoryFragment = (NapHistoryFragment) pagerAdapter.getFragmentAt(2);
            if (statsFragment == null && position == 4)
                statsFragment = (StatsFragment) pagerAdapter.getFragmentAt(4);
            if (dreamJournalFragment == null && position == 3)
                dreamJournalFragment = (DreamJournalFragment) pagerAdapter.getFragmentAt(3);
            if (activitiesFragment == null && position == 5)
                activitiesFragment = (ActivitiesFragment) pagerAdapter.getFragmentAt(5);
            return fragment;
        }

        public androidx.fragment.app.Fragment getFragmentAt(int position) {
            return fragmentCache.get(position);
        }

        /**
         * The field and cache entry are cleared before the parent removes the fragment, so no
         * caller gets a fragment that is going away.
         */
        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            // Untrack your Fragments here
            if (sleepFragment != null && position == 0)
                sleepFragment = null;
            if (alarmsFragment != null && position == 1)
                alarmsFragment = null;
            if (napHistoryFragment != null && position == 2)
                napHistoryFragment = null;
            if (statsFragment != null && position == 4)
                statsFragment = null;
            if (dreamJournalFragment != null && position == 3)
                dreamJournalFragment = null;
            if (activitiesFragment != null && position == 5)
                activitiesFragment = null;
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Every page title is null, so tabs show only their icons.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return null;
                case 1:
                    return null;
                case 2:
                    return null;
                case 3:
                    return null;
                case 4:
                    return null;
                case 5:
                    return null;
            }
            return null;
        }
    }

    /**
     * Switching on takes the first camera id and turns its torch on from Marshmallow on, then
     * schedules an automatic switch-off after 45 seconds. Switching off turns the torch off,
     * counts an ad step and clears the pending switch-off.
     */
    public void setTorch(boolean switchOn) {
        if (switchOn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The first camera id is assumed to be the one with the flash; an empty list
                // throws and the exception is only printed.
                cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                try {
                    cameraId = cameraManager.getCameraIdList()[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cameraManager.setTorchMode(cameraId, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.w("test", "should turn on flashlight");

            torchOn = true;

            // The automatic switch-off goes through setTorch(false), so it also triggers the ad
            // step.
            torchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTorch(false);
                }
            }, 45000L);

        }
        else {
            // If the torch was never switched on, cameraManager is still null; the resulting
            // exception is caught and printed, and the state still resets.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cameraManager.setTorchMode(cameraId, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            torchOn = false;

            // Passing true lets an interstitial show at this point, without waiting for the modulo
            // count.
            updateAdTabDistance(true);

            // Removing everything from the torch handler cancels the 45 second timer when the user
            // switches off first.
            torchHandler.removeCallbacksAndMessages(null);

            Log.w("test", "should turn off flashlight");
        }
    }

    /**
     * Every handled item except home falls through to the parent implementation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home opens the drawer or closes it, whichever applies.
            case android.R.id.home:
                if (drawerLayout.isDrawerOpen(navigationView))
                    drawerLayout.closeDrawer(navigationView);
                else
                    drawerLayout.openDrawer(navigationView);
                return true;

            case R.id.action_brightness: {
                // 604,800,000 ms is 7 × 24 × 3600 × 1000, one week. After the first week each
                // opening of the brightness popup counts an ad step.
                if (Math
                        .abs(System.currentTimeMillis() - SleepState.getInstance().installTimestamp) > 604800000L) {
                    MainActivity.getInstance().updateAdTabDistance(false);
                }

                Bundle params = new Bundle();
                analytics.a("actionbar_brightness", params);

                // The system brightness is read again right before the bar is set.
                systemBrightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, -1);

                // The bar returns to the last stored progress. Before any is stored, it starts at
                // the system brightness mapped to 0–50 plus the overlay value or 50: a system
                // value of 255 gives 50 + 50 = 100.
                brightnessSeekBar.setProgress(prefs
                        .getInt("sbBrightnessProgress", Math.round((float) systemBrightness / 255 * 50) +
                                (SleepState.getInstance().overlayActive ? prefs.getInt("alpha", 50) : 50)));
                // The popup opens below the toolbar's brightness button.
                brightnessPopup.showAsDropDown(findViewById(R.id.action_brightness));
                break;
            }

            // After the first week, export counts an ad step unless both unlock indicators are
            // present; the export itself still waits for confirmation.
            case R.id.action_export: {
                int adCheck = SleepState.getInstance().unlockCode
                        * SleepFragment.unlockFactor;
                StatsFragment.checkUnlock();
                if ((adCheck != 245786442
                    || !SleepState.getInstance().adsRemoved)
                    && Math.abs(
                        System
                                .currentTimeMillis() - SleepState.getInstance().installTimestamp) >
                                604800000L) {
                    MainActivity.getInstance().updateAdTabDistance(false);
                }
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.str_confirmation_required))
                        .setMessage(String.format(Locale.getDefault(), "%s \n%s",
                                getResources().getString(R.string.str_are_you_sure),
                                getResources().getString(R.string.str_export_confirmation)))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CsvExporter.getInstance().exportData(MainActivity.this);
                            }
                        }).create().show();

                break;
            }

            // Each tap turns the torch to the opposite state.
            case R.id.action_flashlight:
                setTorch(!torchOn);
                break;

            // Import counts the same ad step. After confirmation it reloads data and refreshes the
            // history list.
            case R.id.action_import: {
                int adCheck = SleepState.getInstance().unlockCode
                        * SleepFragment.unlockFactor;
                StatsFragment.checkUnlock();
                if ((adCheck != 245786442
                        || !SleepState.getInstance().adsRemoved)
                        && Math.abs(System.currentTimeMillis()
                        - SleepState.getInstance().installTimestamp) > 604800000L) {
                    MainActivity.getInstance().updateAdTabDistance(false);
                }
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.str_confirmation_required))
                        .setMessage(String.format(Locale.getDefault(), "%s \n%s",
                                getResources().getString(R.string.str_are_you_sure),
                                getResources().getString(R.string.str_import_confirmation)))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                CsvExporter.getInstance().importData(MainActivity.this);

                                SleepState.getInstance().loadData(MainActivity.this);
                                TimeSpan.records = SleepState.getInstance().naps;
                                if (napHistoryFragment != null) {
                                    napHistoryFragment.getRecyclerView().getAdapter()
                                            .notifyDataSetChanged();
                                }
                            }
                        }).create().show();

                break;
            }

            case R.id.action_language:
                // The language switches between the system language and English: with a French
                // system, the stored default "fr" becomes "en" and the next tap brings back "fr".
                if (prefs.getString("locale",
                        Resources.getSystem().getConfiguration().locale.getLanguage()).equals("en")) {
                    prefs.edit().putString("locale",
                            Resources.getSystem().getConfiguration().locale.getLanguage()).apply();
                    Bundle params = new Bundle();
                    analytics.a("actionbar_language_" + Resources.getSystem().getConfiguration().locale.getLanguage(), params);
                }
                else {
                    prefs.edit().putString("locale",
                            "en").apply();
                    Bundle params = new Bundle();
                    analytics.a("actionbar_language_en", params);
                }

                // The new locale becomes the default, and recreate rebuilds the activity so every
                // string uses it.
                LocaleHelper.locale = new Locale(prefs.getString("locale", "en"));
                if (LocaleHelper.locale != null)
                    Locale.setDefault(LocaleHelper.locale);
                recreate();
                break;

            case R.id.action_share: {
                Bundle params = new Bundle();
                analytics.a("actionbar_share", params);
                shareApp(getBaseContext());
                break;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the menu for stopNightMode and shows the share item when enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        optionsMenu = menu;

        if (shareEnabled) {
            menu.findItem(R.id.action_share).setVisible(true);
        }

        // The language item is hidden when the system language contains "en" or is "de", since
        // switching there would change nothing or is not offered.
        if (Resources.getSystem().getConfiguration().locale.getLanguage().contains("en") ||
                Resources.getSystem().getConfiguration().locale.getLanguage().equals("de")) {
            menu.findItem(R.id.action_language).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The chooser is started with FLAG_ACTIVITY_NEW_TASK because the context passed in is the base
     * context, not this activity. A RuntimeException, such as having no app that can share, shows
     * a toast instead.
     */
    public void shareApp(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                context.getResources().getString(R.string.str_share) +
                        " 'BriteRia' for Android -> https://play.google.com/store/apps/details?id=" +
                        context.getPackageName());
        try {
            context.startActivity(Intent.createChooser(intent, "Recommend").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (RuntimeException e) {
            Toast.makeText(this, getResources().getString(R.string.recommend), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks exactly one of the first six drawer items. This relies on the drawer listing the pages
     * first, in pager order.
     */
    public final void selectNavigationItem(int selectedItem) {
        navigationView.getMenu().getItem(0).setChecked((0 == selectedItem));
        navigationView.getMenu().getItem(1).setChecked((1 == selectedItem));
        navigationView.getMenu().getItem(2).setChecked((2 == selectedItem));
        navigationView.getMenu().getItem(3).setChecked((3 == selectedItem));
        navigationView.getMenu().getItem(4).setChecked((4 == selectedItem));
        navigationView.getMenu().getItem(5).setChecked((5 == selectedItem));
    }

    /**
     * Shows the title-bar progress indicator and hands licenseCallback to the checker, so the
     * result arrives in LicenseCallback again.
     */
    public static void showLicenseRecheck(MainActivity activity) {
        activity.setProgressBarIndeterminateVisibility(true);

        // Calls the library.
        activity.licenseChecker.a(activity.licenseCallback);
    }

    public final void onSleepStartEmpty() {}

    public final void onSleepStopEmpty() {}

    /**
     * Purchase updates from billing. A null list is ignored, and only the single-payment SKU
     * unlocks premium here, whereas queryPurchasesAndSkus accepts six names.
     */
    @Override
    public void a(int responseCode, List<b.a.a.a.h> purchaseList) {
        if (purchaseList == null) {
            return;
        }

        for (b.a.a.a.h p : purchaseList) {
            if(p.a().equals("com.briteria.singlepayment")) {
                unlockPremium();
            }
        }
    }

    /**
     * onNewIntent runs before onResume, so storing the new intent lets onResume act on its extras.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * Codes 9 to 12 come from the permission requests above: 9 is CSV export, 10 data export, 11
     * import and 12 the image picker. Each denial shows the same toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked; an empty result, as when the request is cancelled,
        // counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (requestCode == 9) {
            if (!granted) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.str_not_set),
                        Toast.LENGTH_LONG).show();
            } else {
                exportSleepCsv();
            }
        }

        if (requestCode == 10) {
            if (!granted) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.str_not_set),
                        Toast.LENGTH_LONG).show();
            } else {
                CsvExporter.getInstance().exportData(this);
            }
        }

        if (requestCode == 11) {
            if (!granted) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.str_not_set),
                        Toast.LENGTH_LONG).show();
            } else {
                CsvExporter.getInstance().importData(this);
            }
        }

        if (requestCode == 12) {
            if (!granted) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.str_not_set),
                        Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(MainActivity.this, PlayListImageSoundActivity.class);
                intent.putExtra("type", "image");
                startActivityForResult(intent, 100);
            }
        }
    }
}
