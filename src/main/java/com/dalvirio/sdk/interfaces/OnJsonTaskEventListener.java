/*
 * Callback pair receiving a typed result or the failure exception.
 */
package com.dalvirio.sdk.interfaces;

public interface OnJsonTaskEventListener <T> {
    void onSuccess(T object);
    void onFailure(Exception e);
}
