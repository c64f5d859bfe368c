/*
 * Static helpers for the ad SDK: screen size lookup, online and foreground checks, dp scaling,
 * stream reading, and reporting of an ad's hit and click URLs. Each report method starts one
 * background thread that requests every URL in the ad's list in turn and reads the whole response
 * through inputStreamToString. Around each request they call loadCookies and saveCookies, which
 * share the static myCookies store, so cookies set by one report go out with later ones. Every
 * failure inside these threads is caught, so callers get neither a result nor an error.
 */
package com.dalvavel.adsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class Tools 
{
		static final boolean UseCookieHandler = true;
		static final boolean UseOwnManager = true;
		/**
		 * Cookie store shared by loadCookies and saveCookies across all report threads. It is not
		 * assigned in this class, and while it is null no cookies are kept or sent.
		 */
		static CookieManager myCookies;
		
		/**
		 * The context must be an Activity, since it is cast to reach the window manager; returns
		 * the default display's width in pixels.
		 */
		public static final int getScreenWidth(Context con)
		{
			DisplayMetrics dm = new DisplayMetrics();
			((Activity)con).getWindowManager().getDefaultDisplay().getMetrics(dm);
			return dm.widthPixels;
		}
		
		public static final int getScreenHeight(Context con)
		{
			DisplayMetrics dm = new DisplayMetrics();
			((Activity)con).getWindowManager().getDefaultDisplay().getMetrics(dm);
			return dm.heightPixels;
		}
		
		/**
		 * Reads the stream line by line and joins the lines with no separator, so a body of lines
		 * "ab" and "cd" becomes "abcd". If reading throws, the text gathered so far is returned,
		 * and the reader is closed only when bClose is true and reading finished.
		 */
		protected static StringBuilder inputStreamToString(InputStream is, boolean bClose) 
		{
			String line = "";
			StringBuilder total = new StringBuilder();
			// Wrap a BufferedReader around the InputStream
			BufferedReader rd;
			
		        rd = new BufferedReader(new InputStreamReader(is));

		        // Read response until the end
		        try 
				{
					while ((line = rd.readLine()) != null) 
					{ 
						total.append(line); 
					}
					if(bClose)
						rd.close();
				} 
		        
				catch (Exception e) 
				{
					return total;
				}          
		        
		        return total;
	    }
			
		/** Sends the ad's hit reports in a background thread while the app is in the foreground. */
		public static final void sendHitReportInThread(final Context context, final DalvavelAd ad ,final boolean debugMode)
		{
            new Thread() 
            {
                public void run()
                {
                	try
                	{
                		// The foreground check runs on the new thread; if the app is not in front,
                		// no hit is sent at all.
                		if(isAppOnForeground(context))
                		{
                        	HttpURLConnection hc = null;

                            try 
                            {
                            	// A null hits list throws here, and the outer catch swallows it,
                            	// so nothing is sent.
                            	for(String hit: ad.getHitsList ())
                            	{
                            		try
                            		{
	    	                        	String sHitUrl = "";
	    	                        	sHitUrl = hit;
    	                        	
	    	                        	if(debugMode)
	    	                        	{
	    	                            	String message = "Sending hit: " + sHitUrl;
	    	                        	}
    	                        	
	    	                        	//replace spaces with the %20
	    	                        	sHitUrl = sHitUrl.replaceAll(" ", "%20");
    	                        	
	    	                        	// The same hc variable is reused for every hit, so the
	    	                        	// finally block can reach only the last connection.
	    	                        	hc = (HttpURLConnection)new URL(sHitUrl).openConnection();
		                                // Cookies must be set before getInputStream sends the
		                                // request, because request headers can't be added after
		                                // that.
		                                if(UseOwnManager)
		                                {
		                                	loadCookies(hc);
		                                }
		                                //make sure to get new hits instead of cached,
		                                hc.addRequestProperty( "Cache-Control", "no-cache" );

		                                // getInputStream performs the request; an HTTP error status
		                                // throws here and skips this hit.
		                                BufferedInputStream content = new BufferedInputStream(hc.getInputStream());

		                                // Cookies from the response are saved before the body is
		                                // read.
		                                if(UseOwnManager)
		                                {
		                                	saveCookies(hc);
		                                }
	                                
		                                // The stream is closed here because bClose is true; the
		                                // body text is used only for debug strings.
		                                StringBuilder json = inputStreamToString(content, true);
		                                if(debugMode)
		                                {
		                                    String answer = "Hit answer received : (" + hc.getResponseCode() + ")" + json.toString();
		                                    if (CookieHandler.getDefault() != null) 
		                                    {
		                                    	if(debugMode)
		                                    	{
		                                    		String cookiesText = "GetJSonCookies in Hit" + Arrays.toString(((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().toArray());
		                                    	}
		                                    }
		                                }
	                                
		                                // Each connection is released after its hit; the finally block
		                                // covers the last one.
		                                hc.disconnect();
                            		}
                            		catch(Exception ex)
                            		{
                            			// A failed hit is skipped; the remaining hits are still sent.
                            		}
                            	}
                            }

                            finally 
                            {
                                if(hc != null)
                                {
                                	hc.disconnect();
                                }
                            }
                		}
                	}
                	catch(Exception ex){}
                }
            }.start();	
		}
		
		/** Sends the ad's click reports, with the given parameters appended, in a background thread. */
		public static final void sendClickReportInThread(final Context context, final DalvavelAd ad ,final boolean debugMode, final String params)
		{
            new Thread() 
            {
                public void run()
                {
                	HttpURLConnection hc = null;
                	try 
                	{
	                	// Unlike hits, clicks are sent without a foreground check. A null clicks
	                	// list ends the thread through the outer catch.
	                	for(String click: ad.getClicksList ())
	                	{
	                		try
	                		{
		                		//append the result that comes from the webview to the click url
		                    	String sClickURL = "";
		                    	// params is always joined with "&", e.g. click "c?id=7" and params
		                    	// "x=1" give "c?id=7&x=1".
		                    	sClickURL = click + "&" + params;
	                    	
		                    	if(ad != null && ad.isDebugMode())
		                    	{
		                    		String message = "Sending click url: " + sClickURL;
		                    	}
	                    	
		                    	//replace spaces with the %20
		                    	sClickURL = sClickURL.replaceAll(" ", "%20");
	                    	
		                    	// Spaces were replaced by %20 just above, e.g. "a b" becomes
		                    	// "a%20b"; no other characters are escaped.
		                    	hc = (HttpURLConnection)new URL(sClickURL).openConnection();
		                        if(UseOwnManager)
		                        {
		                        	loadCookies(hc);
		                        }
		                        //make sure to get new hits instead of cached,
		                        hc.addRequestProperty( "Cache-Control", "no-cache" );

		                        BufferedInputStream content = new BufferedInputStream(hc.getInputStream());

		                        StringBuilder json = inputStreamToString(content, true);
	                        
		                        // Here cookies are saved after the body is read, the reverse of
		                        // the hit path. In both paths this happens after getInputStream
		                        // has sent the request.
		                        if(UseOwnManager)
		                        {
		                        	saveCookies(hc);
		                        }
	                        
		                        if(ad != null && ad.isDebugMode())
		                        {
		                            String answer = "Click answer received : (" + hc.getResponseCode() + ")" + json.toString();
		                        }
		                        if(debugMode)
		                        {
		                            String answer = "Hit answer received : (" + hc.getResponseCode() + ")" + json.toString();
		                            if (CookieHandler.getDefault() != null) 
		                            {
		                            	if(debugMode)
		                            	{
		                            		String cookiesText = "GetJSonCookies in Click" + Arrays.toString(((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().toArray());
		                            	}
		                            }
		                        }
	                        
		                        hc.disconnect();                    	
	                		}
	                		catch(Exception ex)
	                		{
	                			// A failed click report is skipped; the remaining ones are still sent.
	                		}
	                	}
                	}
                	catch(Exception ex){}
                	finally 
                    {
                        // The inner try stops an exception from disconnect from escaping the
                        // thread.
                        try
                        {
                        	if(hc != null)
                        	{
                        		hc.disconnect();
                        	}
                        }
                        catch(Exception ex){}
                    }
                }
            }.start();			
		}
		
		public static final boolean isDeviceOnline(Context context) 
		{
		    // A network counts as online when it is connected or still connecting; no active
		    // network gives false.
		    ConnectivityManager connMGr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = connMGr.getActiveNetworkInfo();
		    return (networkInfo != null && networkInfo.isConnectedOrConnecting());
		}
		
		public static final boolean isAppOnForeground(Context context) 
		{
		    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    // Returns true only if a running process whose name equals this package name has
		    // foreground importance; a null process list or no match gives false.
		    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		    
		    if(appProcesses != null)
		    {
			    final String packageName = context.getPackageName();
			    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) 
			    {
			        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) 
			        {
			            return true;
			        }
			    }
		    }
		    return false;
		}
		
		/** Convert dp to pixel for the current device */
		public static final int pxToDp(Context context, int dp) {
			// Multiplies by the display density and truncates, e.g. 10 dp at density 1.5 gives 15
			// px and at 0.75 gives 7; a null context returns the input unchanged.
			return context != null ?(int) (dp * context.getApplicationContext().getResources().getDisplayMetrics().density) : dp;
		}
		
		public static final void saveCookies(HttpURLConnection connection) 
		{
			// Each Set-Cookie header has its double quotes stripped before HttpCookie.parse, and
			// every cookie parsed from it is stored under this connection's URL. A header that
			// fails to parse, or a URL that fails to convert to a URI, is skipped and the
			// remaining headers are still handled.
			List<String> cook=connection.getHeaderFields().get("Set-Cookie");
			String replace;

			if (cook != null && myCookies != null)
			{
				for (String cook1 : cook)
				{
					replace = cook1.replace( "\"", "" );
					try
					{
						for (HttpCookie cookie : HttpCookie.parse(replace))
							myCookies.getCookieStore().add(connection.getURL().toURI(), cookie);
					}
					catch(Exception e){}
				}
			}
		}

		public static final void loadCookies(HttpURLConnection connection) 
		{
			if( myCookies != null){
				// Every stored cookie is sent, joined with ";" from each HttpCookie's string form,
				// whatever URL it was saved under; an empty store adds no header.
				if (myCookies.getCookieStore().getCookies().size() > 0)
					connection.setRequestProperty("Cookie", TextUtils.join(";", myCookies.getCookieStore().getCookies()) );
			}
		}
}
