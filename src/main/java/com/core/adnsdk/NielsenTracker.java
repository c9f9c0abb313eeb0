/*
 * A DcmTracker subclass that changes only which trackers it accepts.
 */
package com.core.adnsdk;

import android.content.Context;
import android.text.TextUtils;

/**
 * Sends impression and click pings the way DcmTracker does, for trackers whose party contains
 * "nielsen", or whose URL does when the party is empty. Video events are not handled.
 */
class NielsenTracker extends DcmTracker {
    private static final String NIELSEN_KEYWORD = "nielsen";

    NielsenTracker(Context context) {
        super(context);
    }

    @Override
    public boolean accepts(Tracker tracker) {
        // The party decides when it has text; otherwise the url does. Matching ignores case, so a
        // party of "NIELSEN" is accepted just like "nielsen".
        String text = TextUtils.isEmpty(tracker.getParty()) ? tracker.getUrl() : tracker.getParty();
        return text.toLowerCase().contains(NIELSEN_KEYWORD);
    }
}
