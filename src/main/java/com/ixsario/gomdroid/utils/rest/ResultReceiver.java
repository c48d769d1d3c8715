/*
 * The callback without onError; RestApiManager calls its preResultReceived.
 */
package com.ixsario.gomdroid.utils.rest;

public interface ResultReceiver<T> {
    public void preResultReceived(Object result);
    public void onResultReceived(T result);
}
