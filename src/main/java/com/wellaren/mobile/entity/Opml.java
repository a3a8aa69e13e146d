/*
 * Serializable holder for a title and a list of outlines, with a lookup of an outline by its XML
 * URL.
 */
package com.wellaren.mobile.entity;

import java.io.Serializable;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class Opml implements Serializable {
	private static final long serialVersionUID = 1L;
	private String mTitle;
	private List<OpmlOutline> mOpmlOutlines;

	/**
	 * Linear scan that returns the first outline whose URL string equals xmlUrl.toString(), or
	 * null when none does; the list must be set, and each outline checked needs a non-null URL.
	 */
	public OpmlOutline getOpmlOutline(URL xmlUrl) {
		OpmlOutline ret = null;
		Iterator<OpmlOutline> iterator = mOpmlOutlines.iterator();
		while (iterator.hasNext()) {
			OpmlOutline outline = iterator.next();
			if (outline.getXMLUrl().toString().equals(xmlUrl.toString())) {
				ret = outline;
				break;
			}
		}
		return ret;
	}

	public List<OpmlOutline> getOpmlOutlines() {
		return mOpmlOutlines;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setOpmlOutlines(List<OpmlOutline> mOpmlOutlines) {
		this.mOpmlOutlines = mOpmlOutlines;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

}
