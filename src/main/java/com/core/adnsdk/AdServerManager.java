/*
 * Holds only the two config server modes, NORMAL and TEST.
 */
package com.core.adnsdk;

class AdServerManager {
    enum ConfigServerMode {
        NORMAL,
        TEST
    }
}
