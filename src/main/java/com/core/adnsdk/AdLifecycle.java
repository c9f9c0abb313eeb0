package com.core.adnsdk;

/**
 * Lifecycle callbacks for an ad component.
 */

interface AdLifecycle {
    /**
     * Starts the component. stop() is its counterpart.
     */
    void start();
    void stop();
}
