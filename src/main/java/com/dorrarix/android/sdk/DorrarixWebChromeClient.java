package com.dorrarix.android.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * WebChromeClient for an Dorrarix web view; routes page progress, JavaScript dialogs and custom
 * video views, and holds the web view, its creative and an optional browser UI set after
 * construction.
 */
public class DorrarixWebChromeClient extends WebChromeClient {
	static final String TAG = "DorrarixWebChromeClient";
	DorrarixWebView webview = null;
	DorrarixCreative parentCreative = null;
	DorrarixBrowserActivity.DorrarixUI ui = null;
	
	/*
	 *  Constructors
	 */
	DorrarixWebChromeClient(DorrarixWebView inWebView, DorrarixCreative inCreative) { 
		super();	
		webview = inWebView; 
		parentCreative = inCreative;
	}
	
    /*
     * void setDorrarixUI(DorrarixBrowserActivity.DorrarixUI inUI)
     * 
     * Sets the dorrarixUI object.
     * 
     */
	void setDorrarixUI(DorrarixBrowserActivity.DorrarixUI inUI) { ui = inUI; }

	/*
     * public void onProgressChanged(WebView view, int newProgress)
     * 
     * Called when the webview loads a page. If the page begins loading and
     * the expander has been initialized, displays the expander loading indicator.
     * If the webview has finished loading and the expander has been initialized,
     * removes the loading indicator from view.
     * 
     */
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Progress reports only reach an expander activity that exists; any value below 100 shows
		// the loading indicator and exactly 100 clears it.
		if(webview.getJavascriptInterface().expanderActivity != null) {
			if(newProgress != 100) {
				webview.getJavascriptInterface().expanderActivity.startLoading();
			}
			else {
				webview.getJavascriptInterface().expanderActivity.stopLoading();
			}
		}
	}	

	/*
     * public boolean onJsAlert(WebView view, String url, String message, JsResult result) 
     * 
     * Catches Javascript alerts and displays them. In the case that the creative has not yet
     * been refreshed, ignores these alerts altogether.
     *  
     */
	@Override
	  public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// While not displayed no dialog is shown and the alert is cancelled, so the page's
		// script goes on.
		if(webview.displayed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(webview.getTopContext());
			// Not cancelable, so the only way out is the button that resolves the JsResult;
			// dismissing otherwise would leave the script waiting.
			builder.setMessage(message).setCancelable(false);
			// The listener carries the result object in obj1 because the anonymous class reads it
			// from there instead of from the captured parameter.
			builder.setPositiveButton(android.R.string.ok, new Dorrarix.ObjectOnClickListener(result) {
				public void onClick(DialogInterface dialog, int id) {
					((JsResult)obj1).confirm();
				}});
			builder.create().show();
		} else {
			result.cancel();
		}
	    return true;
	  }
	
	/*
     * public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) 
     * 
     * Catches Javascript confirms and displays them. In the case that the creative has not yet
     * been refreshed, ignores these confirms altogether.
     * 
     */
	@Override
	  public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		// Same gating as alerts: undisplayed creatives get no dialog and the confirm is
		// cancelled.
		if(webview.displayed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(webview.getTopContext());
			builder.setMessage(message).setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new Dorrarix.ObjectOnClickListener(result) {
				public void onClick(DialogInterface dialog, int id) {
					((JsResult)obj1).confirm();
				}});
			builder.setNegativeButton(android.R.string.cancel, new Dorrarix.ObjectOnClickListener(result) {
				public void onClick(DialogInterface dialog, int id) {
					((JsResult)obj1).cancel();
				}});
			builder.create().show();
		} else {
			result.cancel();
		}
	    return true;
	}
	
	/*
     * public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) 
     * 
     * Catches Javascript 'unloads' and displays them. In the case that the creative has not yet
     * been refreshed, ignores these unloads altogether.
     * 
     */
	@Override
	  public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
		// Confirm means leave the page and cancel means stay, matching how JsResult is read for
		// beforeunload.
		if(webview.displayed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(webview.getTopContext());
			builder.setMessage(message).setTitle("Confirm Navigation").setCancelable(false);
			builder.setPositiveButton("Leave this Page", new Dorrarix.ObjectOnClickListener(result) {
				public void onClick(DialogInterface dialog, int id) {
					((JsResult)obj1).confirm();
				}});
			builder.setNegativeButton("Stay on this Page", new Dorrarix.ObjectOnClickListener(result) {
				public void onClick(DialogInterface dialog, int id) {
					((JsResult)obj1).cancel();
				}});
			builder.create().show();
		} else {
			// Ignored: the navigation goes on as if no dialog had asked
			result.confirm();
		}
	    return true;
	}
	
	/*
     * public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) 
     * 
     * Catches Javascript prompts and displays them. In the case that the creative has not yet
     * been refreshed, ignores these prompts altogether.
     * 
     */
	@Override
	  public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
		// Same gating as alerts; when not displayed the prompt is cancelled and returns nothing
		// to the script.
		if(webview.displayed) {
			Context ctx = webview.getTopContext();
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			final EditText edittext = new EditText(ctx);
			// A null default leaves the field empty instead of passing null to setText.
			if (defaultValue != null) {
				edittext.setText(defaultValue);
			}
			builder.setMessage(message).setView(edittext).setCancelable(false);
			// Two objects are carried: obj1 is the prompt result and obj2 is the text field whose
			// contents are confirmed.
			builder.setPositiveButton(android.R.string.ok, new Dorrarix.ObjectOnClickListener(result, edittext) {
				public void onClick(DialogInterface dialog, int id) {
					String value = ((EditText) obj2).getText().toString();
					((JsPromptResult)obj1).confirm(value);
					}});
			builder.setNegativeButton(android.R.string.cancel, new Dorrarix.ObjectOnClickListener(result) {
				public void onClick(DialogInterface dialog, int id) {
					((JsPromptResult)obj1).cancel();
				}});
			builder.create().show();
		} else {
			result.cancel();
		}
		return true;
	}
	
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// -1 stands for no requested orientation, so both overloads share one path.
		this.onShowCustomView(view, -1, callback);
	}
	
	/*
     * public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
     * 
     * Called when the Dorrarix creative loads a video. For pre 3.1 devices, displays the video.
     * Otherwise, hands off the handling to the ui object.
     *  
     */
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) { 
		try {
			// On API 12 and above handling is delegated to the UI; with no UI set the call is
			// silently dropped.
			if(Integer.parseInt(android.os.Build.VERSION.SDK) >= 12) { // Android 3.1
				if(ui != null) ui.onShowCustomView(view, requestedOrientation, callback);
			}
			else {
				// Stored before any branch so onHideCustomView can later close this view through
				// the same callback.
				webview.mCustomViewCallback = callback;
				
				if(!webview.displayed) {
					// Don't allow any video to display before refresh
					if(view instanceof FrameLayout) {
						// Only FrameLayout views are killed or shown; other view types pass
						// through untouched.
						webview.killCustomViewVideo(view, callback);
					}
				} else {
					webview.jsInterface.checkPermissionsForUserInteraction("null", "error");
					
					// Otherwise allow it if it's either an expanded creative, user has interacted, or there is no parentCreative
							
					if(parentCreative == null /* it's in an expander */) {
						if(view instanceof FrameLayout) {
							webview.showCustomViewVideo(view, callback);					
						}
					}
					else {
						// Allow the video only if it's autoplay enabled and there has been
						// The minimum intervalSinceLastAutoplay. Otherwise, kill the video.
	
						if(webview.touched == false && parentCreative != null) {
							if(parentCreative.parentAdView.allowAutoplay()
							&& Dorrarix.getInstance().hasBeenIntervalSinceLastAutoplay(parentCreative.parentAdView.getSize())) {
								parentCreative.hasAutoplayed = true;
								DorrarixAdView.lastAutoplayTime.put(parentCreative.parentAdView.getSize(), System.currentTimeMillis());
							}
							else {
								if(view instanceof FrameLayout) {
									webview.killCustomViewVideo(view, callback);
								}
								// Returns before the show step below so a rejected autoplay never
								// becomes visible.
								return; // Don't go forward. We don't want to show the view.							
							}
						}
						if(view instanceof FrameLayout) {
							webview.showCustomViewVideo(view, callback);					
						}					
					}
				}
			}
	    } catch (Exception e) { }
	}
	
	/*
     * public void onHideCustomView()
     * 
     * For pre 3.1 devices, hides the custom view. 
     * Otherwise, hands off the handling to the ui object. 
     * 
     */
	public void onHideCustomView() {
		// Unlike onShowCustomView this parse is not guarded, so an unparsable SDK string throws
		// here.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 12) { // Android 3.1
			if (ui != null) {
				this.ui.onHideCustomView(); 
			}
		}
		else {
			try {
				// Reflection keeps a missing or null stored callback from failing the hide; all
				// exceptions are swallowed.
				webview.mCustomViewCallback.getClass().getMethod("onCustomViewHidden").invoke(webview.mCustomViewCallback);
			} catch (Exception e) { }
		}
	}
}
