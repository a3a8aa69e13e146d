package com.wellaren.mobile.entity;

/**
 * Carries a value out of a call, as an output parameter.
 */
public class Holder<T> {
	/**
	 * Left null until the callee sets it; the caller reads it after the call returns.
	 */
	public T value;
}
