/*
 * Abstract holder for one parsed ad: text fields, URLs, app metadata, image and video assets, a
 * trigger, an impression condition and three tracker lists, all read through package-private
 * getters. The constructor here ignores its arguments, so every field keeps its default until a
 * subclass assigns it. setTimestamp is the only setter.
 */
package com.core.adnsdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

abstract class AdInfo
{
    protected String adId = null;
    protected String title = null;
    protected String subtitle = null;
    protected String clickUrl = null;
    protected String imageUrl = null;
    protected String iconUrl = null;
    protected String packageName = null;
    protected String category = null;
    protected String appVersion = null;
    /**
     * -1.0 and -1 mark rating and expiry as not set; getRating boxes the primitive, so it never
     * returns null.
     */
    protected double rating = -1.0;
    protected long expireTime = -1;
    protected AdImage coverImage = null;
    protected AdImage thumbnail = null;
    protected AdVideo video = null;
    protected AdImage banner = null;
    protected AdImage image = null;
    protected AdImage icon = null;
    protected Trigger trigger  = null;
    protected ImpressionCondition impressionCondition;
    protected String type = null;
    protected long timestamp;
    /**
     * impressionTrackers and clickTrackers start as empty lists, but viewTrackers starts null, so
     * callers of getViewTrackers must handle null.
     */
    protected List<Tracker> impressionTrackers = new ArrayList<>();
    protected List<Tracker> viewTrackers;
    protected List<Tracker> clickTrackers = new ArrayList<>();

    private static final String TAG = "AdInfoObject";

    AdInfo(String placementId, String packageName, AdFormat format, JSONObject adObject, ConfigCache cache) {}

    String getAdId()
    {
        return adId;
    }

    String getTitle()
    {
        return title;
    }

    String getSubtitle()
    {
        return subtitle;
    }

    String getImageUrl() {return imageUrl;}

    String getClickUrl()
    {
        return clickUrl;
    }

    String getIconUrl()
    {
        return iconUrl;
    }

    String getPackageName()
    {
        return packageName;
    }

    String getCategory()
    {
        return category;
    }

    String getAppVersion()
    {
        return appVersion;
    }

    Double getRating()
    {
        return rating;
    }

    long getExpireTime()
    {
        return expireTime;
    }

    Trigger getTrigger()
    {
        return trigger;
    }

    ImpressionCondition getImpressionCondition() { return impressionCondition; }

    /**
     * These getters hand out the live lists, so changes a caller makes are seen by this object.
     */
    List<Tracker> getImpressionTrackers() {return impressionTrackers;}
    List<Tracker> getViewTrackers() {return viewTrackers;}
    List<Tracker> getClickTrackers() {return clickTrackers;}

    String getType() {return type;}

    AdImage getCoverImage()
    {
        return coverImage;
    }

    AdImage getThumbnail() {return thumbnail;}

    AdVideo getVideo() {return video;}

    AdImage getBanner()
    {
        return banner;
    }

    AdImage getImage() {return image;}

    AdImage getIcon() {return icon;}

    /**
     * timestamp starts at 0 and changes only through this method.
     */
    void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    long getTimestamp()
    {
        return timestamp;
    }
}
