/*
 * Requires two no-argument callbacks of implementers: nullAdapter and refresh.
 */
package com.wellaren.mobile.activity;

public interface ITabActivity 
{
	public void nullAdapter();
	public void refresh();
}
