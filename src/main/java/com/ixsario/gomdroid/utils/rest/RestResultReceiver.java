/*
 * A result callback: RestApiManager passes it a parsed object, an array or a string.
 */
package com.ixsario.gomdroid.utils.rest;

public interface RestResultReceiver<T> {
    public void onResultReceived(T result);
    public void onError(Exception ex);
    public void preResultReceived(Object result);
}
