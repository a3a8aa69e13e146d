/*
 * Plain holder for a single public Name string, with no behaviour.
 */
package com.wellaren.mobile.entity;

public class GoogleAccount {
	public String Name;
}
