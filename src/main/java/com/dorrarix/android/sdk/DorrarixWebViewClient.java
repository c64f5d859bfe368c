package com.dorrarix.android.sdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

public class DorrarixWebViewClient extends WebViewClient {
	private static final String TAG	= "DorrarixWebViewClient";
	protected DorrarixWebView webview;
	
	DorrarixWebViewClient(DorrarixWebView view) {
		webview = view;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap icon) {
		// Below API 11, once the ad has been displayed, the MRAID stub is injected again at the
		// start of each non-javascript page.
		if(!url.contains("javascript:")) {
			if(Integer.parseInt(Build.VERSION.SDK) < 11 && webview.displayed) {
				webview.loadUrl("javascript:" + webview.getMRAIDStub());
			}
		}
	}
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean toReturn = false;
		if (!url.equals("about:blank")) {
			try{
				Uri uri = Uri.parse(url);

				// jsdebug URLs skip all routing and reach the end, which returns true so they do
				// not load. A URL without a scheme makes getScheme() null, and the catch then
				// returns false.
				if (!uri.getScheme().equals("jsdebug")) {
					if (webview.loaded) {
						// Hold back navigation until the ad has been displayed
						if (!webview.displayed) {
							return true;
						}
						// An untouched inline ad navigating on its own counts as an autoplay
						if (!webview.touched && webview.parentCreative != null) {
							if (!webview.parentCreative.parentAdView.allowAutoplay() || !Dorrarix.getInstance().hasBeenIntervalSinceLastAutoplay(webview.parentCreative.parentAdView.getSize())) {
								return true;
							}
							webview.parentCreative.hasAutoplayed = true;
							webview.onClick(webview);
							DorrarixAdView.lastAutoplayTime.put(webview.parentCreative.parentAdView.getSize(), System.currentTimeMillis());
						}
					}

					String anfrResp[] = url.split("mobclix://");

					if (anfrResp.length <= 1)
						anfrResp = url.split("mobclix%3A%2F%2F");

					if (anfrResp.length <= 1) {
						//New intercept for phone or mailto
						if (uri.getScheme().equals("tel") || uri.getScheme().equals("mailto")) { 
							if (webview.parentCreative != null) {
								webview.parentCreative.action.type = "null";				
							}
							if (webview.getJavascriptInterface().expanderActivity != null) {
								webview.getJavascriptInterface().expanderActivity.wasAdActivity = true;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							webview.getContext().startActivity(intent);
							return true;
						}

						if (uri.getScheme().equals("sms")) { 
							if (webview.parentCreative != null) {
								webview.parentCreative.action.type = "null";			
							}

							if (webview.getJavascriptInterface().expanderActivity != null) {
								webview.getJavascriptInterface().expanderActivity.wasAdActivity = true;
							}

							//Rebuild the uri with "://" so its query can be parsed for the body,
							//then send only the part before the query and pass the body as sms_body
							String newUrl = url;
							String split[]=newUrl.split(":", 2);
							String correctedUri = split[0] + "://";
							for (int i =1; i<split.length; i++){
								correctedUri +=split[i];
							}
							Uri smslink = Uri.parse(correctedUri);
							String smsBody = smslink.getQueryParameter("body");

							String split2[] = url.split("\\?");
							Uri sendSms = Uri.parse(split2[0]);
							Intent intent = new Intent(Intent.ACTION_VIEW, sendSms);
							intent.putExtra("sms_body", smsBody); 
							webview.getContext().startActivity(intent);
							return true;
						}

						//New intercept for market redirect
						try {
							if (uri.getHost().equals("market.android.com") || uri.getScheme().equals("market")) {
								if (webview.getJavascriptInterface().expanderActivity != null) {
									webview.getJavascriptInterface().expanderActivity.wasAdActivity = true;
								}					
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								webview.getContext().startActivity(intent);
								if (webview.parentCreative != null) {
									//can limit to only once if problematic
									webview.parentCreative.action.type = "null";			
								}
								return true;
							}
						} catch (Exception e) {}

						// Matched case-insensitively. With no expander, the link opens outside
						// unless the value is no; with an expander, it opens outside only for yes;
						// otherwise it loads in this view.
						String pageKeys = uri.getQueryParameter("shouldOpenInNewWindow");

						if (pageKeys==null)
							pageKeys = "";
						else pageKeys = pageKeys.toLowerCase();

						//Open externally unless the link asks to stay inside
						if ((webview.getJavascriptInterface().expanderActivity == null && !pageKeys.equals("no"))||(pageKeys.equals("yes"))) {
							if (webview.getJavascriptInterface().expanderActivity != null) {
								webview.getJavascriptInterface().expanderActivity.wasAdActivity = true;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							webview.getContext().startActivity(intent);
							if (webview.parentCreative != null) {
								//can limit to only once if problematic
								webview.parentCreative.action.type = "null";			
							}
						} else { 
							webview.loadUrl(url);
						}
						return true;
					}

					//Custom mobclix:// action: notify the listeners with the decoded remainder
					String goodUrl = anfrResp[1];
					new Thread(new 
							Dorrarix.FetchImageThread(url, 
							new Dorrarix.BitmapHandler())).start(); 
					// A full-screen ad has no ad view, so no listeners to tell
					if (webview.parentCreative != null) {
						// Each listener gets the URL-decoded text after the scheme, e.g. open%20x
						// arrives as open x.
						for (DorrarixAdViewListener listener : webview.parentCreative.parentAdView.listeners) {
							if (listener != null) {
								listener.onCustomAdTouchThrough(webview.parentCreative.parentAdView, URLDecoder.decode(goodUrl));
							}
						}
					}
					return true;
				}
			} catch (Exception e) {
				return toReturn;
			}

			//This intercepts the debug params from the HTML server debug tool
			try{
				url.split("jsdebug://");	
			}
			catch (Exception e) {}
			// jsdebug URLs end here and are consumed without loading.
			toReturn = true;
		}
		return toReturn;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
	}
	

	@Override
	public void onPageFinished(WebView view, String url) {
		// Cookies sync on every non-blank page, but only the first one counts as the load: the
		// inline creative's handler gets message 0, the full-screen ad is told, or the expanded
		// view gets a JavaScript meta-tag reader before its close-button meta tags are checked.
		// loaded then blocks repeats until reset.
		if (!url.equals("about:blank")) {
			CookieSyncManager.getInstance().sync();
			if (!webview.loaded){
				if(webview.parentCreative != null) {
					webview.parentCreative.handler.sendEmptyMessage(0);
				}
				if(webview.fullScreenAdView != null) {
					webview.fullScreenAdView.onPageFinished(webview);
				}
				if (webview.fullScreen != null) {
					webview.loadUrl("javascript:function mAdViewObjectGetMetaContents(name) {name = name.toLowerCase();var m = document.getElementsByTagName('meta');for (var i in m) {if (m[i].name != null && m[i].name.toLowerCase() == name) {return m[i].content;}}return null;}"); 
					webview.fullScreen.checkCloseWidgetButtonMetaTags();
				}
				webview.loaded = true;
			}
		}
	}     

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
}
