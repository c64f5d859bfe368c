package ads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.brinevan.cb.api.R;
import com.brinevan.cb.api.ui.activity.Main;
import com.brinevan.cb.api.ui.ad.AppnextAdActivity;
import com.brinevan.cb.api.ui.ad.MyAdMobView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.util.HashSet;

import strings.StringDecoder;

/**
 * The main screen's ads: the banner in its container, refreshed every minute and drawn only
 * while the screen is in front and the drawer closed; ad consent; and the interstitial screen.
 */
public class AdController {
    /**
     * Milliseconds between refreshes while active: 60000 ms is one minute.
     */
    static final long REFRESH_INTERVAL = 60000L;
    /**
     * Milliseconds after a load starts before it is tried again: 10000 ms is 10 seconds.
     */
    static final long RETRY_INTERVAL = 10000L;

    private final Main activity;
    public final ConsentManager consent;
    public final View adView;
    public final Runnable layoutRunnable;
    public final Runnable refreshRunnable;
    public final Runnable retryRunnable;
    public boolean destroyed;
    public final HashSet<AdSlot> slots = new HashSet<>();
    public final Loader loader = new Loader();
    private int state;

    /** Loads the banner and tells its callbacks */
    public static class Loader {
        public final Callbacks callbacks = new Callbacks();
    }

    public static class Callbacks {
        // Told when the banner has loaded
        public Runnable listener;
    }

    public AdController(final Main activity) {
        this.activity = activity;
        consent = new ConsentManager(activity);
        final MyAdMobView banner = new MyAdMobView(activity);
        banner.setAdUnitId(StringDecoder.decode(""));
        banner.setAdSize(AdSize.BANNER);
        adView = banner;
        ((ViewGroup) activity.findViewById(R.id.ad_container)).addView(banner);
        slots.add(new AdSlot(banner));
        layoutRunnable = new Runnable() {
            @Override
            public void run() {
                adView.requestLayout();
            }
        };
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refresh();
                // Posts itself again, so refreshes repeat every minute until setActive removes it.
                adView.postDelayed(this, REFRESH_INTERVAL);
            }
        };
        // refresh posts this again, so a banner that keeps failing is retried every 10 seconds
        // until one loads or destroyed is set.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        };
        loader.callbacks.listener = new Runnable() {
            @Override
            public void run() {
                adView.removeCallbacks(retryRunnable);
            }
        };
        // A loaded banner cancels the retry; after a failure it stays due
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Read when the ad loads; nothing happens while it is null.
                Runnable listener = loader.callbacks.listener;
                if (listener != null) {
                    listener.run();
                }
            }
        });
        // An open drawer stops drawing and refreshes; closing it restarts them only while the
        // screen is resumed.
        activity.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                setActive(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                setActive(activity.resumed);
            }
        });
        // The first load starts here, before resume, and its retry is already due.
        refresh();
    }

    /** The screen is in front: draw, and refresh every minute */
    public void resume() {
        // With the drawer open the banner stays inactive.
        setActive(!activity.isDrawerOpen());
    }

    /** The banner draws, and refreshes every minute, only while active */
    public void setActive(boolean active) {
        ((MyAdMobView) adView).setDrawable(active);
        // Removed before posting, so at most one refresh is pending however often this runs.
        adView.removeCallbacks(refreshRunnable);
        if (active) {
            adView.postDelayed(refreshRunnable, REFRESH_INTERVAL);
        }
    }

    /** 3: torn down */
    public void setState(int state) {
        this.state = state;
    }

    /** Loads a new banner; unless it loads, it tries again */
    public void refresh() {
        // Once destroyed, no load starts and a pending retry does nothing.
        if (!destroyed) {
            // One retry at a time, however the refresh was started
            adView.removeCallbacks(retryRunnable);
            adView.postDelayed(retryRunnable, RETRY_INTERVAL);
            ((MyAdMobView) adView).loadAd(new AdRequest.Builder().build());
        }
    }

    /** Opens the interstitial screen */
    public void showInterstitial(Activity activity) {
        // Starts from the activity passed in, not the main screen held here.
        activity.startActivity(new Intent(activity, AppnextAdActivity.class));
    }
}
