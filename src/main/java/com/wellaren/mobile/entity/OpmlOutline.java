/*
 * Serializable record of one outline's title, type, XML URL, icon data, category and selection
 * flag; clear and copy cover every field except the selection flag.
 */
package com.wellaren.mobile.entity;

import java.io.Serializable;

public class OpmlOutline implements Serializable {
	private static final long serialVersionUID = 1L;
	private String mTitle;
	private String mType;
	private String mXMLUrl;
	private String mFavIcon;
	private boolean mIsSelected;
	private String mCategory;

	/**
	 * Resets the five text fields to null but leaves mIsSelected as it was.
	 */
	public void clear() {
		this.mTitle = null;
		this.mType = null;
		this.mXMLUrl = null;
		this.mFavIcon = null;
		this.setCategory(null);
	}

	/**
	 * Copies the five string fields one by one, so the strings are shared; the new outline's
	 * selection flag starts false whatever this one's is.
	 */
	public OpmlOutline copy() {
		OpmlOutline ret = new OpmlOutline();

		ret.mTitle = this.mTitle;
		ret.mType = this.mType;
		ret.mXMLUrl = this.mXMLUrl;
		ret.mFavIcon = this.mFavIcon;
		ret.setCategory(this.mCategory);

		return ret;
	}

	public String getCategory() {
		return mCategory;
	}

	public String getFavIcon() {
		return this.mFavIcon;
	}

	public boolean getIsSelected() {
		return this.mIsSelected;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public String getType() {
		return mType;
	}

	public String getXMLUrl() {
		return mXMLUrl;
	}

	public void setCategory(String mCategory) {
		this.mCategory = mCategory;
	}

	public void setFavIcon(String data) {
		this.mFavIcon = data;
	}

	public void setIsSelected(boolean mIsSelected) {
		this.mIsSelected = mIsSelected;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public void setXMLUrl(String xMLUrl) {
		this.mXMLUrl = xMLUrl;
	}

}
