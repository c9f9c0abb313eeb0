/*
 * Builds an AdInfo from one ad payload by reading its ids, text, action, resources and
 * thirdPartyTrackings sections into the inherited fields. Many values land in fields whose names
 * do not match them. The creative id goes to subtitle, the audience group id to imageUrl, the
 * campaign id to clickUrl and the destination URL to type. The four text strings go to iconUrl,
 * packageName, category and appVersion. Resource entries pass through one image parser and one
 * video parser, and tracker entries are sorted by event into three lists. A parsed video makes
 * impressions depend on auto play.
 */
package com.core.adnsdk;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ad data parsed from one JSON payload.
 **/
class ApplauseAdInfoObject extends AdInfo {

    private static final String PLACEMENT_ID = "placementId";
    private static final String CAMPAIGN_ID = "campaignId";
    private static final String AUDIENCE_GROUP_ID = "audienceGroupId";
    private static final String CREATIVE_ID = "creativeId";
    private static final String CAMPAIGN_TYPE = "campaignType";
    private static final String CREATIVE_TYPE = "creativeType";

    private static final String TEXT = "text";
    private static final String MAIN_TITLE = "mainTitle";
    private static final String SUB_TITLE = "subTitle";
    private static final String DESCRIPTION_TEXT = "descriptionText";
    private static final String CALL_TO_ACTION_TEXT = "callToActionText";

    private static final String ACTION = "action";
    private static final String ACTION_TYPE = "actionType";
    private static final String DESTINATION_URL = "destinationUrl";
    private static final String ACTION_META = "actionMeta";

    private static final String CONFIG = "config";

    private static final String RESOURCES = "resources";
    private static final String RESOURCE_NAME = "resourceName";
    private static final String RESOURCE_TYPE = "resourceType";
    private static final String RESOURCE_FORMAT = "resourceFormat";
    private static final String RESOURCE_URL = "resourceUrl";
    private static final String RESOURCE_SIZE = "resourceSize";
    private static final String MD5 = "md5";
    private static final String RESOURCE_META = "resourceMeta";

    private static final String THIRD_PARTY_TRACKINGS = "thirdPartyTrackings";

    private static final String IDS = "ids";

    private final static String TAG = "ApplauseAdInfoObject";

    /**
     * Both stay null unless the ids-and-text branch below runs.
     */
    private String appKey = null;
    private String appSecret = null;

    /**
     * Fields are filled only when the payload has both an "ids" object and a "text" object.
     * Otherwise everything the base constructor left stays unchanged.
     */
    ApplauseAdInfoObject(String cacheId, String placementId, AdFormat adFormat, JSONObject root, ConfigCache cache) {
        // Fields the base constructor sets keep their values unless the branch below assigns them
        // again.
        super(cacheId, placementId, adFormat, root, cache);

        Logger.info(TAG, "ApplauseAdInfoObject init(" + this +")");

        // optJSONObject and optJSONArray return null for a missing or wrongly typed entry instead
        // of throwing, and the null checks below rely on this.
        JSONObject ids = root.optJSONObject(IDS);
        JSONObject text = root.optJSONObject(TEXT);
        JSONObject action = root.optJSONObject(ACTION);
        root.optJSONArray(CONFIG);
        JSONArray resources = root.optJSONArray(RESOURCES);
        JSONArray thirdPartyTrackings = root.optJSONArray(THIRD_PARTY_TRACKINGS);

        if (ids != null && text != null) {

            // app key and secret
            this.appKey = adFormat.mediaType;
            // The app key and secret are taken from adFormat, not from the payload.
            this.appSecret = adFormat.adTypeName;

            // adId and title hold the cache id and the SDK's placementId, not server values.
            this.adId = cacheId;
            this.title = placementId;

            // placement id
            String serverPlacementId = ids.optString(PLACEMENT_ID, "");
            // A mismatch is only logged, and parsing continues with the SDK's placementId.
            if (!placementId.equals(serverPlacementId)) {
                Logger.error(TAG, "placementId is not the same with sdk");
            }

            // creative id
            AdFormat.resolveTypeName(adFormat.typeCode);
            // The creative id is stored in subtitle.
            this.subtitle = ids.optString(CREATIVE_ID, "");

            // audience group id
            this.imageUrl = ids.optString(AUDIENCE_GROUP_ID, "");

            // campaign id
            this.clickUrl = ids.optString(CAMPAIGN_ID, "");

            // destination url; a payload without an action reads as an empty one
            if (action == null) action = new JSONObject();
            this.type = Uri.parse(action.optString(DESTINATION_URL, "")).buildUpon().build().toString();

            // Defaults to "" when absent.
            String actionType = action.optString(ACTION_TYPE, "");
            // Always an empty object; the payload's "actionMeta" entry is not read.
            JSONObject actionMeta = new JSONObject();

            // The trigger receives the normalised destination URL stored in type.
            this.trigger = new Trigger(actionType, actionMeta, this.type);

            // main title
            this.iconUrl = text.optString(MAIN_TITLE, null);

            // sub title
            this.packageName = text.optString(SUB_TITLE, null);

            // description text
            this.category = text.optString(DESCRIPTION_TEXT, null);

            // call to action text
            this.appVersion = text.optString(CALL_TO_ACTION_TEXT, null);

            // Set to -1 rather than read from the payload.
            this.expireTime = -1;
            this.rating = -1;

            // One parser of each kind is shared by all resource entries.
            ImageResourceParser imageResourceParser = new ImageResourceParser();
            VideoResourceParser videoResourceParser = new VideoResourceParser();

            if (resources != null) {
                for (int i = 0; i < resources.length(); ++i) {
                    JSONObject resourceJson = resources.optJSONObject(i);
                    if (resourceJson != null) {
                        // A missing resourceName reads as an empty string, which matches no name
                        // and is skipped.
                        String  resourceName = resourceJson.optString(RESOURCE_NAME, "");
                        // Names match exactly; unknown names are skipped. A later entry with the
                        // same name overwrites an earlier one. A null parse result (empty URL)
                        // clears that field.
                        if (resourceName.equals("image")) {
                            // Names map across fields: image goes to coverImage, icon to thumbnail
                            // and cover to banner. getImage and getIcon are never set here. So
                            // AdObject downloads only these three, and an image entry together
                            // with a video makes isNeedShowCoverImage true.
                            this.coverImage = imageResourceParser.parse(resourceJson);
                        } else if (resourceName.equals("icon")) {
                            this.thumbnail = imageResourceParser.parse(resourceJson);
                        } else if (resourceName.equals("cover")) {
                            this.banner = imageResourceParser.parse(resourceJson);
                        } else if (resourceName.equals("video")) {
                            this.video = videoResourceParser.parse(resourceJson);
                        }
                    }
                }
            }

            // Any parsed video switches impressions to AUTO_PLAY mode. Otherwise the default
            // condition applies.
            if (this.video != null) {
                // An AdObject built from this info reports the AUTO_PLAY condition, because
                // getImpressionCondition returns the stored one.
                this.impressionCondition = new ImpressionCondition(ImpressionCondition.ImpressionMode.AUTO_PLAY);
            } else {
                this.impressionCondition = new ImpressionCondition();
            }

            // These lists are always non-null once this branch runs, even with no trackings.
            this.impressionTrackers = new ArrayList<>();
            this.viewTrackers = new ArrayList<>();
            this.clickTrackers = new ArrayList<>();
            if (thirdPartyTrackings != null) {
                for (int i = 0; i < thirdPartyTrackings.length(); ++i) {
                    JSONObject thirdPartyTracking = thirdPartyTrackings.optJSONObject(i);
                    if (thirdPartyTracking != null) {
                        // optString without a default gives an empty string when the key is
                        // missing, so party and triggerEvent are never null.
                        String party = thirdPartyTracking.optString("party");
                        String triggerEvent = thirdPartyTracking.optString("triggerEvent");
                        String url = thirdPartyTracking.optString("url");
                        // Entries without a url are dropped. triggerEvent matches exactly, and
                        // events other than impression, click or viewability are ignored.
                        if (!TextUtils.isEmpty(url)) {
                            if (triggerEvent.equals("impression")) {
                                // The tracker keeps the party, the event name and the URL as read.
                                this.impressionTrackers.add(new Tracker(party, triggerEvent, url));
                            } else if (triggerEvent.equals("click")) {
                                this.clickTrackers.add(new Tracker(party, triggerEvent, url));
                            } else if (triggerEvent.equals("viewability")) {
                                this.viewTrackers.add(new Tracker(party, triggerEvent, url));
                            }
                        }

                    }
                }
            }

            // The timestamp is set to -1, not read from the payload.
            this.timestamp = -1;
        }
    }

    /**
     * Returns null for a null entry or an empty resourceUrl.
     */
    private class VideoResourceParser implements AdVideo.Parser {

        @Override
        public AdVideo parse(JSONObject root) {
            AdVideo video;

            if (root == null) {
                video = null;
            } else {
                String resourceName = root.optString(RESOURCE_NAME, "");
                String resourceType = root.optString(RESOURCE_TYPE, "");
                String resourceFormat = root.optString(RESOURCE_FORMAT, "");
                String resourceUrl = root.optString(RESOURCE_URL, "");
                long resourceSize = root.optLong(RESOURCE_SIZE, 0);
                String md5 = root.optString(MD5, "");

                // These stay 0 unless a meta entry supplies them.
                int width = 0;
                int height = 0;
                float duration = 0;

                // resourceMeta is an array of key and value objects, and a later key of the same
                // name overwrites an earlier one. For example, width 640 then height 360 gives 640
                // by 360.
                JSONArray meta = root.optJSONArray(RESOURCE_META);
                if (meta != null) {
                    for (int i = 0; i < meta.length(); ++i) {
                        JSONObject kv = meta.optJSONObject(i);
                        if (kv != null) {
                            String key = kv.optString("key", "");
                            String value = kv.optString("value", "");

                            if (key.equals("width")) {
                                // A missing or non-numeric value throws NumberFormatException,
                                // which is not caught here or in the constructor.
                                width = Integer.parseInt(value);
                            } else if (key.equals("height")) {
                                height = Integer.parseInt(value);
                            } else if (key.equals("duration")) {
                                // Parsed as double then narrowed, e.g. "15.5" gives 15.5f.
                                duration = (float)Double.parseDouble(value);
                            }
                        }
                    }
                }

                // The size comes from resourceSize, defaulting to 0 when absent.
                video = TextUtils.isEmpty(resourceUrl) ? null : new AdVideo(resourceName, resourceType, resourceFormat, width, height, resourceSize, md5, resourceUrl, duration, true, false);
            }

            return video;
        }

    }

    /**
     * Same rules as the video parser, without duration.
     */
    private class ImageResourceParser implements AdImage.Parser {

        @Override
        public AdImage parse(JSONObject root) {
            AdImage image;

            if (root == null) {
                image = null;
            } else {
                String resourceName = root.optString(RESOURCE_NAME, "");
                String resourceType = root.optString(RESOURCE_TYPE, "");
                String resourceFormat = root.optString(RESOURCE_FORMAT, "");
                String resourceUrl = root.optString(RESOURCE_URL, "");
                long resourceSize = root.optLong(RESOURCE_SIZE, 0);
                String md5 = root.optString(MD5, "");

                // As in the video parser, the size stays 0 without meta, and a value that is not a
                // number throws.
                int width = 0;
                int height = 0;

                JSONArray meta = root.optJSONArray(RESOURCE_META);
                if (meta != null) {
                    for (int i = 0; i < meta.length(); ++i) {
                        JSONObject kv = meta.optJSONObject(i);
                        if (kv != null) {
                            String key = kv.optString("key", "");
                            String value = kv.optString("value", "");

                            if (key.equals("width")) {
                                width = Integer.parseInt(value);
                            } else if (key.equals("height")) {
                                height = Integer.parseInt(value);
                            }
                        }
                    }
                }

                // The size is always passed as 0, whatever resourceSize holds.
                image = TextUtils.isEmpty(resourceUrl) ? null : new AdImage(resourceName, resourceType, resourceFormat, width, height, 0, md5, resourceUrl);
            }

            return image;
        }

    }

}
