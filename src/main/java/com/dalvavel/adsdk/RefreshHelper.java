package com.dalvavel.adsdk;

/**
 * Created by {@link AdDisplay#refreshAd()} before a new ad is requested; it holds no state.
 */
class RefreshHelper {
}
