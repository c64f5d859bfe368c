/*
 * Extends the splash screen with an in-app browser toolbar. Below the page sit back, next, refresh
 * and open-in-browser buttons, a stretching spacer and a Done button, with a one-unit separator
 * line above them. The inherited close button is hidden. init runs after each superclass
 * constructor, so it can use the webView, closeButton, mainLayout and context fields set up there.
 * The shouldOverrideUrlLoading and onProgressChanged overrides both call refreshNavigationButtons,
 * which fades and disables back or next according to the WebView history. Done and open-in-browser
 * both end in close().
 */
package com.dalvavel.adsdk.splashscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvavel.adsdk.Assets;
import com.dalvavel.adsdk.Tools;
import com.dalvavel.adsdk.DalvavelAd;

public class DalvavelSplashScreenWithNavigationBar extends DalvavelSplashScreen {

	// Id layout'u z przyciskami. (uzywane aby dodac linie z border'em nad nim)
	private static final int NAVIGATION_BUTTONS_LAYOUT_ID = 101010101;

	private LinearLayout navigationButtonsLayout; // Panel z przyciskami
	private ImageButton navBackButton; // przycisk back
	private ImageButton navNextButton; // przycisk next
	
	//-------------------------------------------------------------------------
	// KONSTRUKTORY
	//-------------------------------------------------------------------------

	public DalvavelSplashScreenWithNavigationBar(Context context, String url, DalvavelSplashScreenListener dalvavelSplashScreenListener, boolean isBackEnabled, boolean isCloseButtonEnabled, boolean isOrientationPortrait) {
		super(context, url, dalvavelSplashScreenListener, isBackEnabled, isCloseButtonEnabled, isOrientationPortrait);
		// init has to follow super, because it reads fields that the superclass constructor fills
		// in.
		init();
	}
	
	public DalvavelSplashScreenWithNavigationBar(Context context, DalvavelAd dalvavelAd, DalvavelSplashScreenListener dalvavelSplashScreenListener, boolean isDebugMode) {
		super(context, dalvavelAd, dalvavelSplashScreenListener, isDebugMode);
		init();
	}
	
	private void init() {
		webView.setWebChromeClient(createWebChromeClient());
		// The close button is hidden because the Done button on the bar calls close() instead.
		closeButton.setVisibility(View.GONE);
		createNavigationButtons();
		
		View separatorBar = new View(context);
		separatorBar.setBackgroundColor(Color.parseColor("#DDDDDD"));
		// The ABOVE rule only resolves because the bar, carrying the same id, is added to the same
		// mainLayout as the separator.
		RelativeLayout.LayoutParams separatorBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Tools.pxToDp(context, 1));
		separatorBarLayoutParams.addRule(RelativeLayout.ABOVE, NAVIGATION_BUTTONS_LAYOUT_ID);
		// The bottom padding is the 40-high bar plus the 1-high separator (40 + 1 = 41), so the
		// end of the page is not drawn underneath them.
		webView.setPadding(0, 0, 0, Tools.pxToDp(context, 41));
		// The separator is added before the bar, so both overlay the WebView that the superclass
		// has already placed in mainLayout.
		mainLayout.addView(separatorBar, separatorBarLayoutParams);
		mainLayout.addView(navigationButtonsLayout);
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// When the superclass handles the URL itself, the WebView does not navigate and the
		// buttons stay as they are. Otherwise false lets the WebView load the URL, and back and
		// next are refreshed first.
		boolean wasOverwritten = super.shouldOverrideUrlLoading(view, url);
		if(wasOverwritten) return true;
		
		refreshNavigationButtons();
		return false;
	}

	@Override
	protected void onProgressChanged(WebView view, int newProgress) {
		// Aktualizujemy statusy przycisków
		refreshNavigationButtons();
	}
	
	//-------------------------------------------------------------------------
	// NAVIGATION BUTTONS
	//-------------------------------------------------------------------------
	/**
	 * Tworzy przyciski do nawigowania w inside app browser.
	 */
	private void createNavigationButtons() {
		navigationButtonsLayout = new LinearLayout(context);
		navigationButtonsLayout.setId(NAVIGATION_BUTTONS_LAYOUT_ID);
		navigationButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		navigationButtonsLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		// The bar is 40 high, stretches across the full width and is pinned to the bottom of
		// mainLayout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Tools.pxToDp(context, 40));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		navigationButtonsLayout.setLayoutParams(params);
		
		// LayoutParams dla kazdego z przyciskow
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(Tools.pxToDp(context, 40), Tools.pxToDp(context, 40));

		// Tworzymy ShapeDrawable-y dla StateListDrawable-a. Tlo przyciskow zmienia kolor po nacisnieciu.
		ShapeDrawable buttonNormalShapeDrawable = new ShapeDrawable(new RectShape());
		// The normal state is fully transparent, and the pressed state adds a translucent blue
		// tint behind the icon.
		buttonNormalShapeDrawable.getPaint().setColor(Color.parseColor("#00000000"));
		ShapeDrawable buttonPressedShapeDrawable = new ShapeDrawable(new RectShape());
		buttonPressedShapeDrawable.getPaint().setColor(Color.parseColor("#330099FF"));
		
		StateListDrawable buttonStateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first state that matches. The empty state set matches
		// everything, so it must be added after the pressed state, or the pressed tint would never
		// show.
		buttonStateListDrawable.addState(new int[] {android.R.attr.state_pressed}, buttonPressedShapeDrawable);
		buttonStateListDrawable.addState(new int[] {}, buttonNormalShapeDrawable);
		
		// back
		navBackButton = new ImageButton(context);
		navBackButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		navBackButton.setPadding(0, 0, 0, 0);
		navBackButton.setImageBitmap(Assets.navBackButtonBitmap());
		// newDrawable from the constant state gives each button its own drawable instance. One
		// Drawable object shared by several views would also share its pressed state.
		setBackgroundToImageButton(navBackButton, buttonStateListDrawable.getConstantState().newDrawable());
		navBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Nothing happens when the history has no earlier entry, even if the button is
            	// still enabled.
            	if(webView != null && webView.canGoBack()) {
            		webView.goBack();
            	} 
            }
        });
		
		// next
		navNextButton = new ImageButton(context);
		navNextButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		navNextButton.setPadding(0, 0, 0, 0);
		navNextButton.setImageBitmap(Assets.navNextButtonBitmap());
		setBackgroundToImageButton(navNextButton, buttonStateListDrawable.getConstantState().newDrawable());
		navNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(webView != null && webView.canGoForward()) {
            		webView.goForward();
            	} 
            }
        });
		
		// refresh
		ImageButton navRefreshButton = new ImageButton(context);
		navRefreshButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		navRefreshButton.setPadding(0, 0, 0, 0);
		navRefreshButton.setImageBitmap(Assets.navRefreshButtonBitmap());
		setBackgroundToImageButton(navRefreshButton, buttonStateListDrawable.getConstantState().newDrawable());
		navRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(webView != null) {
            		webView.reload();
            	} 
            }
        });
		
		// openBrowser
		ImageButton navOpenBrowserButton = new ImageButton(context);
		navOpenBrowserButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		navOpenBrowserButton.setPadding(0, 0, 0, 0);
		navOpenBrowserButton.setImageBitmap(Assets.navOpenBrowserButtonBitmap());
		setBackgroundToImageButton(navOpenBrowserButton, buttonStateListDrawable.getConstantState().newDrawable());
		navOpenBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(webView != null) {
            		// Opens the current page URL, or the landing URL while no page has committed,
            		// in an external app and then closes the splash screen. A context that is not
            		// an Activity throws ClassCastException.
            		String url = webView.getUrl() != null ? webView.getUrl() : dalvavelAd.getLandingUrl();
            		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            		((Activity)context).startActivityForResult(browserIntent, 1111);
            		// Zamykamy okno
            		close();
            	} 
            }
        });
		
		// Przezroczysty odstep za ImageButtons
		View horizontalTransparentSpace = new View(context);
		horizontalTransparentSpace.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		// A width of 0 with weight 1 makes the spacer take all width the fixed-size buttons leave
		// over, which pushes Done to the right edge.
		LinearLayout.LayoutParams horizontalTransparentSpaceLayoutParams = new LinearLayout.LayoutParams(0, Tools.pxToDp(context, 40));
		horizontalTransparentSpaceLayoutParams.weight = 1;
		
		// Done
		Button buttonDone = new Button(context);
		buttonDone.setText("Gotowe");
		buttonDone.setTextColor(Color.parseColor("#303030"));
		buttonDone.setTextSize(20);
		buttonDone.setGravity(Gravity.CENTER);
		setBackgroundToButton(buttonDone, buttonStateListDrawable.getConstantState().newDrawable());
		// Done is wider than the icon buttons (100 against 40) so that its text label fits.
		LinearLayout.LayoutParams buttonDoneLayoutParams = new LinearLayout.LayoutParams(Tools.pxToDp(context, 100), Tools.pxToDp(context, 40));
		buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	close();
            }
        });
		
		// Dodajemy przyciski
		navigationButtonsLayout.addView(navBackButton, buttonLayoutParams);
		navigationButtonsLayout.addView(navNextButton, buttonLayoutParams);
		navigationButtonsLayout.addView(navRefreshButton, buttonLayoutParams);
		navigationButtonsLayout.addView(navOpenBrowserButton, buttonLayoutParams);
		navigationButtonsLayout.addView(horizontalTransparentSpace, horizontalTransparentSpaceLayoutParams);
		navigationButtonsLayout.addView(buttonDone, buttonDoneLayoutParams);
	}
	
	/**
	 * Aktualizuje statusy przyciskow back i next
	 */
	private void refreshNavigationButtons() {
		// The method returns without any change until both the WebView and the two buttons exist.
		if(webView == null) return;
		if(navBackButton == null || navNextButton == null) return;
		
		// With no back history, the button fades to alpha 0.3. setFillAfter keeps that alpha once
		// the animation ends, and setEnabled(false) blocks clicks, because an animation only
		// changes how the button is drawn.
		if(!webView.canGoBack()) { // Nie mozemy cofac, wiec ustawiamy alpha tak, aby user wiedzial ze przycisk jest nieaktywny
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
			alphaAnimation.setFillAfter(true);
			navBackButton.startAnimation(alphaAnimation);
			navBackButton.setEnabled(false);
		} else {
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
			alphaAnimation.setFillAfter(true);
			navBackButton.startAnimation(alphaAnimation);
			navBackButton.setEnabled(true);
		}
		// Next is evaluated separately from back. For example, after going back once from the
		// second page, canGoBack is false and canGoForward is true, so back is dimmed and disabled
		// while next is full alpha and enabled.
		if(!webView.canGoForward()) { // Nie mozemy przejsc dalej, wiec ustawiamy alpha tak, aby user wiedzial ze przycisk jest nieaktywny
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
			alphaAnimation.setFillAfter(true);
			navNextButton.startAnimation(alphaAnimation);
			navNextButton.setEnabled(false);
		} else {
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
			alphaAnimation.setFillAfter(true);
			navNextButton.startAnimation(alphaAnimation);
			navNextButton.setEnabled(true);
		}
	}
}
