package com.dorrarix.android.sdk;

import shaded.json.JsonFormatException;
import shaded.json.JsonObject;
import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Full-screen browser view built from a JSON config string; any failure during setup finishes the
 * host activity instead of showing a partial view.
 */
class DorrarixBrowserActivity$DorrarixBrowser extends RelativeLayout
{
	Activity activity = null;
	private WebView mWebView;
	private String url;
	private String cachedHTML = "";
	private String browserType = "standard";
	final DorrarixBrowserActivity outer;

	DorrarixBrowserActivity$DorrarixBrowser(final DorrarixBrowserActivity axonixbrowseractivity, Activity activity1, String s)
	{
		super(activity1);
		outer = axonixbrowseractivity;
		try
		{
			activity = activity1;
			try
			{
				// Each key falls back on its own, so a missing "cachedHTML" or "browserType" does
				// not discard a valid "url"; unparseable JSON keeps only the URL fallback.
				JsonObject jsonobject = new JsonObject(s);
				try
				{
					url = jsonobject.getString("url");
				}
				catch(Exception e)
				{
					url = "http://www.sdk-vendor.example";
				}
				try
				{
					cachedHTML = jsonobject.getString("cachedHTML");
				}
				catch(Exception e)
				{
					cachedHTML = "";
				}
				try
				{
					browserType = jsonobject.getString("browserType");
				}
				catch(Exception e)
				{
					browserType = "standard";
				}
			}
			catch(JsonFormatException jsonexception)
			{
				url = "http://www.sdk-vendor.example";
			}
			mWebView = new WebView(activity1);
			axonixbrowseractivity.setProgressBarVisibility(true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebViewClient(new DorrarixBrowserActivity$DorrarixBrowser$1(this, axonixbrowseractivity));
			mWebView.setWebChromeClient(new DorrarixBrowserActivity$DorrarixBrowser$2(this, axonixbrowseractivity));
			mWebView.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(-1, -1));
			// Non-empty cached HTML is rendered with the URL as base so relative links resolve
			// against it; otherwise the URL is fetched.
			if(cachedHTML.equals(""))
				mWebView.loadUrl(url);
			else
				mWebView.loadDataWithBaseURL(url, cachedHTML, "text/html", "utf-8", null);
			addView(mWebView);
			// Only "minimal" adds the round close icon, placed after the WebView so it draws on
			// top.
			if(browserType.equals("minimal"))
			{
				android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(axonixbrowseractivity.dp(30), axonixbrowseractivity.dp(30));
				layoutparams.setMargins(axonixbrowseractivity.dp(5), axonixbrowseractivity.dp(5), 0, 0);
				ImageView imageview = new ImageView(axonixbrowseractivity);
				imageview.setLayoutParams(layoutparams);
				imageview.setImageResource(android.R.drawable.ic_notification_clear_all);
				ShapeDrawable shapedrawable = new ShapeDrawable(new ArcShape(0.0F, 360F));
				// Negative padding lets the icon spill past the circular background.
				shapedrawable.setPadding(axonixbrowseractivity.dp(-7), axonixbrowseractivity.dp(-7), axonixbrowseractivity.dp(-7), axonixbrowseractivity.dp(-7));
				imageview.setBackgroundDrawable(shapedrawable);
				imageview.setOnClickListener(new DorrarixBrowserActivity$DorrarixBrowser$3(this, axonixbrowseractivity));
				addView(imageview);
			}
		}
		catch(Exception exception)
		{
			activity1.finish();
		}
	}

	final WebView getWebView()
	{
		return mWebView;
	}
}
