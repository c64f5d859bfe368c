package drawer;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Told when the settings drawer opens or closes.
 */
public interface DrawerCallbacks extends DrawerLayout.DrawerListener {

    /**
     * Empty defaults, so implementers only write onDrawerOpened and onDrawerClosed.
     */
    @Override
    default void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    default void onDrawerStateChanged(int newState) {
    }
}
