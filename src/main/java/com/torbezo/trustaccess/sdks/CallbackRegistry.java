/*
 * Contract for attaching a Callback and asking whether one is attached.
 */
package com.torbezo.trustaccess.sdks;

public interface CallbackRegistry {

    void setCallback(Callback cb);

    boolean hasCallback();
}
