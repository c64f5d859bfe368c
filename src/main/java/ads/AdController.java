package ads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brinevan.cb.api.ui.ad.AppnextAdActivity;
import com.brinevan.cb.api.ui.ad.MyAdMobView;

import com.google.android.gms.ads.AdRequest;

import java.util.HashSet;

/**
 * The main screen's ads: the banner and its slots, consent, and the interstitial.
 */
public class AdController {
    public ConsentManager consent;
    public View adView;
    public Runnable layoutRunnable;
    public Runnable refreshRunnable;
    public Runnable retryRunnable;
    public boolean destroyed;
    public final HashSet<AdSlot> slots = new HashSet<>();
    public final Loader loader = new Loader();
    private int state;

    /** Loads the ads and tells its callbacks */
    public static class Loader {
        public final Callbacks callbacks = new Callbacks();
    }

    public static class Callbacks {
        public Object listener;
    }

    public void resume() {
        setActive(true);
    }

    /** The banner draws only while active */
    public void setActive(boolean active) {
        if (adView instanceof MyAdMobView) {
            ((MyAdMobView) adView).setDrawable(active);
        }
    }

    /** 3: torn down */
    public void setState(int state) {
        this.state = state;
    }

    public void refresh() {
        if (!destroyed && adView instanceof MyAdMobView) {
            ((MyAdMobView) adView).loadAd(new AdRequest.Builder().build());
        }
    }

    /** Opens the interstitial screen */
    public void showInterstitial(Activity activity) {
        activity.startActivity(new Intent(activity, AppnextAdActivity.class));
    }
}
