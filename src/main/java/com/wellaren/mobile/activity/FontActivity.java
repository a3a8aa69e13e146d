/*
 * Declares an empty class that has no members and no behavior.
 */
package com.wellaren.mobile.activity;

public class FontActivity {}
