/*
 * Builds one ad's data from a server ad JSON object in a single constructor pass: ids from the ad
 * and its "cmp" and "grp" objects, a Trigger from the campaign type, the "adplay" object and the
 * campaign URL, text fields and rating, image, icon, video and cover media, an impression
 * condition, and impression and click trackers. Media URLs go through resolveMediaUrl with the
 * template held in ConfigCache under this ad's tag as "file_url". Both inner parsers are
 * non-static, so they reach that shared helper through the enclosing instance.
 */
package com.core.adnsdk;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class AdInfoObject extends AdInfo {
	// dictionary keys
	public static final String TYPE_KEY = "t";
	/**
	 * TRACKER_URL_KEY, VIDEO_URL_KEY and VIDEO_ASSET_URL_KEY share the text "url". The cmp, video
	 * and image objects are each read with it, so the keys never collide.
	 */
	public static final String TRACKER_URL_KEY = "url";
	public static final String GROUP_KEY = "grp";
	public static final String GROUP_ID_KEY = "id";
	public static final String VIDEO_URL_KEY = "url";
	public static final String WIDTH_KEY = "width";
	public static final String HEIGHT_KEY = "height";
	public static final String TIME_KEY = "time";
	public static final String CS_KEY = "cs";
	public static final String CFS_KEY = "cfs";
	public static final String COVER_IMAGE_KEY = "c_image";
	public static final String SIZE_KEY = "size";
	public static final String TITLE_KEY = "title";
	public static final String SUBTITLE_KEY = "subtitle";
	public static final String BODY_KEY = "body";
	public static final String CTA_KEY = "cta";
	public static final String BW_KEY = "bw";
	public static final String RATE_KEY = "rate";
	public static final String ICON_KEY = "icon";
	public static final String IMAGE_KEY = "image";
	public static final String VIDEO_KEY = "video";
	public static final String VIDEO_ASSET_URL_KEY = "url";
	public static final String WIDTH_SHORT_KEY = "w";
	public static final String HEIGHT_SHORT_KEY = "h";

	private static final String TAG = "GMobiAdInfoObject";
	
	public static final String CAMPAIGN_ID_KEY = "id";
	public static final String ADPLAY_KEY = "adplay";
	
	public static final String AD_ID_KEY = "id";
	
	public static final String CMP_KEY = "cmp";

	String tag;
	String adUnitId;
	AdFormat format;
	String groupId;
	String campaignId;
	String campaignUrl;
	String body;
	/**
	 * Set to -1 when the ad has no "bw" value, and left at 0 when the constructor returns early.
	 */
	long bandwidth;

	/**
	 * @param jsonObject ad object(json)
	 */
	AdInfoObject(String tag, String adUnitId, AdFormat adFormat, JSONObject jsonObject, ConfigCache cache) {
		super(tag, adUnitId, adFormat, jsonObject, cache);
		
		Logger.info(TAG, "AdInfoObject init(" + this + ")");
		
		JSONObject cmpObject = jsonObject.optJSONObject(CMP_KEY);
		JSONObject grpObject = jsonObject.optJSONObject(GROUP_KEY);
		
		// Parsing stops here unless both the campaign and group objects are present. Every field
		// this class declares then keeps its Java default (null or 0), and nothing below,
		// including the trackers, is assigned.
		if (cmpObject == null || grpObject == null) {
			return;
		}
		
		this.tag = tag;
		this.adUnitId = adUnitId;
		this.format = adFormat;
		
		// optString without a fallback gives an empty string, not null, when "id" is missing.
		this.adId = jsonObject.optString(AD_ID_KEY);
		this.groupId = grpObject.optString(GROUP_ID_KEY, "");
		this.campaignId = cmpObject.optString(CAMPAIGN_ID_KEY, "");
		
		// The tracker URL is parsed and rebuilt with nothing added, so campaignUrl is the cmp
		// "url" as Uri renders it. That same string is handed to the Trigger.
		Uri u = Uri.parse(cmpObject.optString(TRACKER_URL_KEY, ""));
		Uri.Builder builder = u.buildUpon();
		
		this.campaignUrl = builder.build().toString();
		
		String type = cmpObject.optString(TYPE_KEY, "");
		
		JSONObject adPlayObject = jsonObject.optJSONObject(ADPLAY_KEY);
		
		this.trigger = new Trigger(type, adPlayObject, this.campaignUrl);
		
		// These text fields fall back to null, not to empty, when their key is absent; appVersion
		// takes the "cta" value. Bandwidth and rating use -1 to mean absent.
		this.title = jsonObject.optString(TITLE_KEY, null);
		this.subtitle = jsonObject.optString(SUBTITLE_KEY, null);
		this.body = jsonObject.optString(BODY_KEY, null);
		this.appVersion = jsonObject.optString(CTA_KEY, null);
		this.bandwidth = jsonObject.optLong(BW_KEY, -1);
		this.rating = jsonObject.optDouble(RATE_KEY, -1);
		
		String fileUrl = cache.getString(tag, "file_url");
		
		// processing the images/video(s)
		ImageAdParser imageAdParser = new ImageAdParser(fileUrl);
		this.image = imageAdParser.parse(jsonObject.optJSONObject(IMAGE_KEY));
		if (this.image != null) {
			this.image.setType("image");
		}
		this.icon = imageAdParser.parse(jsonObject.optJSONObject(ICON_KEY));
		if (this.icon != null) {
			this.icon.setType("icon");
		}
		
		VideoAdParser videoAdParser = new VideoAdParser(fileUrl);
		JSONObject videoObject = jsonObject.optJSONObject(VIDEO_KEY);
		this.video = videoAdParser.parse(videoObject);
		if (this.video != null) {
			this.video.setType("video");
		}
		
		// A cover image exists only when a video was parsed and its object has a non-empty
		// "c_image". It borrows the video's width and height, has size 0, and is resolved through
		// the same template.
		if (this.video != null && videoObject != null) {
			String name = videoObject.optString(COVER_IMAGE_KEY, "");
			if (TextUtils.isEmpty(name)) {
				this.coverImage = null;
			} else {
				this.coverImage = new AdImage(
						"", 
						"image", 
						"png",
						this.video.getWidth(), 
						this.video.getHeight(), 
						0, 
						null, 
						resolveMediaUrl(fileUrl, name));
			}
			if (this.coverImage != null) {
				this.coverImage.setType("cover");
			}
		}
		
		// The choice depends on the raw "video" object. An ad whose video has an empty url still
		// gets AUTO_PLAY, even though this.video is null.
		if (videoObject != null) {
			impressionCondition = new ImpressionCondition(ImpressionCondition.ImpressionMode.AUTO_PLAY);
		} else {
			impressionCondition = new ImpressionCondition();
		}
		
		this.impressionTrackers = new ArrayList<Tracker>();
		this.clickTrackers = new ArrayList<Tracker>();
		this.viewTrackers = new ArrayList<Tracker>();
		
		// Each tracker entry carries "party", "type" and a "url" array, and entries without that
		// array are skipped. Each url string becomes one Tracker: a "click" entry with two urls
		// adds two click trackers. Types other than impression and click add nothing.
		JSONArray trackersArray = jsonObject.optJSONArray("trackers");
		if (trackersArray != null) {
			for (int i = 0; i < trackersArray.length(); i++) {
				JSONObject trackerObject = trackersArray.optJSONObject(i);
				
				if (trackerObject != null) {
					String party = trackerObject.optString("party");
					String trackerType = trackerObject.optString("type");
					JSONArray trackerArray = trackerObject.optJSONArray("url");
					if (trackerArray == null) {
						continue;
					}
					
					if (trackerType.equals("impression")) {
						for (int j = 0; j < trackerArray.length(); j++) {
							this.impressionTrackers.add(new Tracker(party, trackerType, trackerArray.optString(j)));
						}
					} else if (trackerType.equals("click")) {
						for (int j = 0; j < trackerArray.length(); j++) {
							this.clickTrackers.add(new Tracker(party, trackerType, trackerArray.optString(j)));
						}
					} else if (trackerType.equals("viewability")) {
					}
				}
			}
		}
		
		this.timestamp = -1;
	}
	
	/**
	 * Returns empty for a null or empty name. A name containing "://" counts as a full URL and is
	 * returned unchanged. Otherwise the name replaces every "{id}" in the template, so template
	 * "media/{id}" and name "a.png" give "media/a.png".
	 */
	private String resolveMediaUrl(String format, String name) {
		String result = "";
		
		if (name == null || TextUtils.isEmpty(name)) {
			return result;
		}
		
		if (!name.contains("://")) {
			result = format.replace("{id}", name);
		} else {
			result = name;
		}
		
		return result;
	}
	
	private class VideoAdParser implements AdVideo.Parser {
		private final String baseUrl;
		
		VideoAdParser(String fileUrl) {
			super();
			this.baseUrl = fileUrl;
		}
		
		@Override
		public AdVideo parse(JSONObject dict) {
			AdVideo output = null;
			
			if (dict != null) {
				String url = dict.optString(VIDEO_URL_KEY, "");
				int width = dict.optInt(WIDTH_KEY, 0);
				int height = dict.optInt(HEIGHT_KEY, 0);
				float time = (float)dict.optDouble(TIME_KEY, 0);
				boolean cs = dict.optBoolean(CS_KEY, false);
				boolean cfs = dict.optBoolean(CFS_KEY, false);
				long size = dict.optLong(SIZE_KEY, 0);
				
				if (TextUtils.isEmpty(url)) {
					return output;
				}
				
				output = new AdVideo("", "video", "mp4",
						width, height, size, null, resolveMediaUrl(this.baseUrl, url), time, cs, cfs);
			} else {
				return output;
			}
			
			return output;
		}
	}
	
	private class ImageAdParser implements AdImage.Parser {

	    private final String baseUrl;

	    ImageAdParser(String fileUrl) {
			this.baseUrl = fileUrl;
		}
	    
		@Override
		public AdImage parse(JSONObject dict) {
			AdImage output = null;
			
			if (dict != null) {
				String url = dict.optString(VIDEO_URL_KEY, "");
				
				int width = dict.optInt(WIDTH_SHORT_KEY, 0);
				int height = dict.optInt(HEIGHT_SHORT_KEY, 0);
				
				if (TextUtils.isEmpty(url)) {
					return output;
				}
				
				output = new AdImage("", "image", "png", 
						width, height, 0, null, resolveMediaUrl(this.baseUrl, url));
			}
			
			return output;
		}
		
	}
}
