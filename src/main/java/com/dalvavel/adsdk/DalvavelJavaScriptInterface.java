package com.dalvavel.adsdk;

import json.core.JsonObject;

import android.webkit.JavascriptInterface;

class DalvavelJavaScriptInterface {

    final AdDisplay adDisplay;

    DalvavelJavaScriptInterface(AdDisplay adDisplay){
        this.adDisplay = adDisplay;
    }

    @JavascriptInterface
    public void processHTML(String html)
    {
        adDisplay.dalvavelAdRequest.isDebugMode();
        try{
            if(html != "" && html != null) {
                JsonObject jso = new JsonObject(html);
                if(jso.has("url")){
                    adDisplay.webViewParams = jso.getString("url");
                }
            }
        }catch(Exception e){

        }
    }
}
