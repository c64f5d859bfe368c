package com.dalvavel.adsdk;

/** 
 * Possible values for the DalvavelLandingHtml
 * */
public enum DalvavelLandingHtml 
{
		 /**
		  * The values are not consecutive; 2 is unused, and -1 means the default behaviour.
		  */
		 SHOW_DEFAULT(-1),
		 SHOW_IN_EXTERNAL_BROWSER (0),
		 SHOW_INSIDE_APP(1),
		 SHOW_INSIDE_APP_BROWSER(3);
		 
		 private int value;

		 //constructor, used to pass in an int
		 DalvavelLandingHtml(int value)
		 {
		     this.value = value;
		 }

		 public final int getValue()
		 {
		     return this.value;
		 }
}
