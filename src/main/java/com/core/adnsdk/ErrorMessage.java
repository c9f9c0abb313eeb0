/*
 * An enum with a single constant, NOTVISIBLE, and no fields or methods.
 */
package com.core.adnsdk;

enum ErrorMessage {
    NOTVISIBLE
}
