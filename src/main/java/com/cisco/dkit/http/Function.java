/*
 * Callback that maps a DkitHttpResponse to a value of type T for DkitHttpClient's onSuccess and
 * onFailure.
 */
package com.cisco.dkit.http;

public abstract class Function<T> {
	public abstract T exec(DkitHttpResponse response);
}
