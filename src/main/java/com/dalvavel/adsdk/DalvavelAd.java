package com.dalvavel.adsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ad model built by fetching and parsing the ad json while it is being constructed, which means
 * the constructor does network work.
 */
public class DalvavelAd {

	public static int DALVAVEL_AD_TYPE = 1;
	public static int ADMOB_AD_TYPE = 2;
	public static int INMOBI_AD_TYPE = 3;
	public static int DALVAVEL_SPLASHSCREEN_TYPE = 4;
	public static int DALVAVEL_HTML_SPLASHSCREEN_TYPE = 11;
	/**
	 * Type codes are not consecutive: the HTML splash screen uses 11.
	 */
	public static int ADMOB_INTERSTITIAL_TYPE = 5;


	/**  Parameters obtained from Ad Json */
	//Image urls
	

	private String portraitUrl;
	private String landscapeUrl;
	private String prelandinglandscapeUrl;
	private String prelandingportraitUrl;
	private int adType;
	private List<String> clicksList;
	private List<String> hitsList;
	private int landingHtml;
	private String landingUrl;
	private String javascriptSource;
	private boolean debugMode;
	private String publisherId;
	private boolean showCloseButton;
	private String bodyHtml;

	private String hash;

	private SetAdSize adSize;
	
	/**
	 * Set when the fetch returned null or "" — parsing still runs and then fails.
	 */
	public boolean isJsonEqualsNullOrEmpty;

	public boolean isParseCompletedSuccessfully;

	private int delay = 0;
	private int show = 0;
	private int repeat = 0;
	private int close = 0;
	/**
	 * Default used when the json has no "interval" field.
	 */
	private int interval = 600;
	private int inCaseErrorStandbyTimeInMin = 0;

	/** Creates the ad by fetching and parsing its json */
	public DalvavelAd(Context context, DalvavelAdRequest request)
	{
		this.setup(context, request);
	}

	/** Do the initial work to set up the ad */
	private void setup(Context context, DalvavelAdRequest request)
	{
		debugMode = request.isDebugMode();
		hash = request.getHash();
		adSize = request.getAdSize();
		String json = AdDownloaderManager.fetchAdJson(context, request.getHash(), request.getAdSize(), request.isSendNumber(), request.isSendCellId(), request.isDebugMode());
		// The fetch result is not checked before parsing, so an empty response ends with
		// isParseCompletedSuccessfully set to false.
		isJsonEqualsNullOrEmpty = json == null || json.length() == 0;

		this.parseAdJson(context, json, request); 
	}

	/** Parse the ad json */
	private void parseAdJson(Context context, String json, DalvavelAdRequest request)
	{
		// These defaults are set before parsing, so a failed parse still leaves the ad as a
		// Dalvavel type.
		adType = DALVAVEL_AD_TYPE;
		isParseCompletedSuccessfully = true;

		try 
		{
			JSONObject jObj = new JSONObject(json);
			
			if(debugMode)
			{
				jObj.toString(1);
			}

			// Every field is optional; a missing key keeps its default value. The first value of
			// the wrong type aborts the parse, but fields already read stay set.
			if(jObj.has("banners"))
			{
				JSONObject banners = jObj.getJSONObject("banners");
				if(banners.has("portrait"))
				{
					portraitUrl = banners.getString("portrait");
				}
				if(banners.has("landscape"))
				{
					landscapeUrl = banners.getString("landscape");
				}
			}

			if(jObj.has("prelanding"))
			{
				JSONObject prelanding = jObj.getJSONObject("prelanding");
				if(prelanding.has("landscape"))
				{
					prelandinglandscapeUrl = prelanding.getString("landscape");
				}
				if(prelanding.has("portrait"))
				{
					prelandingportraitUrl = prelanding.getString("portrait");
				}
			}

			if(jObj.has("click"))
			{
				// The click list is created only when the key "click" exists, so getClicksList can
				// return null.
				clicksList = new ArrayList<String>();

				JSONArray clicks = jObj.getJSONArray("click");

				for (int i = 0; i < clicks.length(); i++) 
				{
					String click = clicks.getString(i);
					if(click != null)
					{
						clicksList.add(click);
					}
				}
			}

			if(jObj.has("hit"))
			{
				// The hit list is created only when "hit" exists, so it stays null otherwise, and
				// sending hits for such an ad does nothing.
				hitsList = new ArrayList<String>();

				JSONArray hits = jObj.getJSONArray("hit");

				for (int i = 0; i < hits.length(); i++) 
				{
					String hit = hits.getString(i);
					if(hit != null)
					{
						hitsList.add(hit);
					}
				}
			}

			if(jObj.has("landing"))
			{
				landingUrl = jObj.getString("landing");
			}

			if(jObj.has("landing_html"))
			{
				landingHtml = jObj.getInt("landing_html");
			}

			if(jObj.has("delay"))
			{
				delay = jObj.getInt("delay");
			}

			if(jObj.has("show"))
			{
				show = jObj.getInt("show");
			}

			if(jObj.has("repeat"))
			{
				repeat = jObj.getInt("repeat");
			}

			if(jObj.has("close"))
			{
				close = jObj.getInt("close");
			}

			if(jObj.has("interval"))
			{
				interval = jObj.getInt("interval");
			}

			if(jObj.has("in_case_error_standby_time_in_min"))
			{
				inCaseErrorStandbyTimeInMin = jObj.getInt("in_case_error_standby_time_in_min");
			}
			
			if(jObj.has("type"))
			{
				adType = jObj.getInt("type");
			}

			if(jObj.has("publisher_id"))
			{
				publisherId = jObj.getString("publisher_id");
			}

			if(jObj.has("js"))
			{
				javascriptSource = jObj.getString("js");
			}

			if(jObj.has("show_close_button"))
			{
				// Only the value 1 turns the close button on; any other number turns it off.
				showCloseButton = jObj.getInt("show_close_button") == 1;
			}

			if(jObj.has("body"))
			{
				bodyHtml = jObj.getString("body");
			}
			
		} 
		catch (Exception e) 
		{
			isParseCompletedSuccessfully = false;
		}

		if(debugMode)
		{
			String message = "Parse finished " + isParseCompletedSuccessfully;
		}
	}

	/** Returns this ad hash */
	public String getHash()
	{
		return hash;
	}

	/** Returns the ad size */
	public SetAdSize getAdSize() {
		return adSize;
	}

	/** Returns the delay to show ad */
	public int getDelay() {
		return delay;
	}

	/** Returns the time to show ad */
	public int getShow() {
		return show;
	}

	/** Return the number off repeats */
	public int getRepeat() {
		return repeat;
	}
	
	/** Returns the close setting */
	public int getClose() {
		return close;
	}

	/** Returns the interval to repeat ads */
	public int getInterval() {
		return interval;
	}

	/** Returns the time to standby in case of error */
	public int getInCaseErrorStandbyTimeInMin() {
		return inCaseErrorStandbyTimeInMin;
	}

	/** Returns the portrait url*/
	public String getPortraitUrl() {
		return portraitUrl;
	}

	/** Returns the landing url*/
	public String getLandingUrl() {
		return landingUrl;
	}

	/** Returns the ad type */
	public int getAdType()
	{
		return adType;
	}

	/** Returns the list of click counters */
	public List<String> getClicksList()
	{
		return clicksList;
	}

	/** Returns the list of hit counter */
	public List<String> getHitsList()
	{
		return hitsList;
	}

	/** Returns the landing Html id */
	public int getLandingHtml()
	{
		return landingHtml;
	}

	/** Returns the javascript source */
	public String getJavascriptSource()
	{
		return javascriptSource;
	}

	/** Is in debug mode? */
	public boolean isDebugMode()
	{
		return debugMode;
	}

	public String getPublisherId()
	{
		return publisherId;
	}

	public String getPrelandinglandscapeUrl()
	{
		return prelandinglandscapeUrl;
	}
	public void setPrelandinglandscapeUrl(String prelandinglandscapeUrl) 
	{
		this.prelandinglandscapeUrl = prelandinglandscapeUrl;
	}

	public void setPrelandingportraitUrl(String prelandingportraitUrl) 
	{
		this.prelandingportraitUrl = prelandingportraitUrl;
	}

	public boolean isShowCloseButton()
	{
		return showCloseButton;
	}

	public String getBodyHtml()
	{
		return bodyHtml;
	}

	public String getLandscapeUrl() {
		return landscapeUrl;
	}
	public String getPrelandingportraitUrl() 
	{
		return prelandingportraitUrl;
	}
}
