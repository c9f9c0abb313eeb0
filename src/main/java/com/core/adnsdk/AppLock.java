/*
 * The private constructor keeps this class from being instantiated outside itself.
 */
package com.core.adnsdk;

/**
 * Class whose monitor guards the SDK's process-wide singletons.
 */
final class AppLock {
    private AppLock() {
    }
}
