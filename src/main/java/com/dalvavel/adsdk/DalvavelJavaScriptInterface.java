/*
 * Parses the ad page's body text, sent back over the HTMLOUT bridge, as JSON and keeps its url
 * string for the click report.
 */
package com.dalvavel.adsdk;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

class DalvavelJavaScriptInterface {

    final AdDisplay adDisplay;

    DalvavelJavaScriptInterface(AdDisplay adDisplay){
        this.adDisplay = adDisplay;
    }

    @JavascriptInterface
    public void processHTML(String html)
    {
        adDisplay.dalvavelAdRequest.isDebugMode();
        // Body text that is not JSON is ignored, leaving webViewParams unchanged.
        try{
            if(html != "" && html != null) {
                JSONObject jso = new JSONObject(html);
                if(jso.has("url")){
                    adDisplay.webViewParams = jso.getString("url");
                }
            }
        }catch(Exception e){

        }
    }
}
