package com.torbezo.trustaccess.sdks;

/**
 * Receives the result of a device-id (OAID) lookup: the id, or the error that stopped it.
 */
public interface Callback {

    void onOAIDGetComplete(String oaid);

    void onOAIDGetError(Exception error);
}
