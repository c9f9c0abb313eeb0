/*
 * Holds one package-visible View field and has no logic of its own.
 */
package com.core.adnsdk;

import android.view.View;

/**
 * Tag of an ad view: layoutView is the part that is observed and clicked.
 */
class BaseViewHolder {
    View layoutView;
}
