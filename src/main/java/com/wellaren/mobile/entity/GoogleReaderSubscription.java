/*
 * Holds subscription strings and a selection flag, and derives a URL from ID.
 */
package com.wellaren.mobile.entity;

public class GoogleReaderSubscription {
	public String FirstItemMsec;
	public String ID;
	public String Title;
	
	private boolean mIsSelected;
	public boolean getIsSelected(){
		return this.mIsSelected;
	}
	
	public void setIsSelected(boolean IsSelected){
		this.mIsSelected = IsSelected;
	}
	
	public String getFeedUrl()
	{
	    return (ID != null && ID.startsWith("feed/") && ID.length() > 5) ? ID.substring(5) : ID;
	}
	
}
