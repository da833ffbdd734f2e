package com.torbezo.trustaccess.sdks;

/**
 * Marker type with no methods. Implementations declare their own callbacks.
 */
public interface Callback {}
