/*
 * Robolectric tests for four areas: how two ad payload shapes are parsed, how format codes map to
 * type names, and how an AdLoadSession times out and swaps its ads. The resources payload goes
 * through ApplauseAdInfoObject with no cache. The campaign payload goes through AdInfoObject with
 * a ConfigCache whose per-place file_url template turns bare media names into urls. The campaign
 * tests start the SDKController singleton first.
 */
package com.core.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdParsingTest {
    /**
     * org.json's parser accepts single quotes, which keeps the payload readable. It has four named
     * resources and five trackers: one for each kept event type, one with no url and one whose
     * event is none of those.
     */
    private static final String PAYLOAD2 = "{"
            + "'ids':{'placementId':'place-1','creativeId':'cr-1','audienceGroupId':'ag-1','campaignId':'cmp-1'},"
            + "'text':{'mainTitle':'Main','subTitle':'Sub','descriptionText':'Desc','callToActionText':'Buy'},"
            + "'action':{'actionType':'video','destinationUrl':'http://dest/x?a=1','actionMeta':[{'key':'k'}]},"
            + "'resources':["
            + " {'resourceName':'image','resourceType':'image','resourceFormat':'png','resourceUrl':'http://r/image.png','resourceSize':99,"
            + "  'resourceMeta':[{'key':'width','value':'300'},{'key':'height','value':'200'}]},"
            + " {'resourceName':'icon','resourceType':'image','resourceFormat':'png','resourceUrl':'http://r/icon.png'},"
            + " {'resourceName':'cover','resourceType':'image','resourceFormat':'jpg','resourceUrl':'http://r/cover.jpg'},"
            + " {'resourceName':'video','resourceType':'video','resourceFormat':'mp4','resourceUrl':'http://r/v.mp4',"
            + "  'resourceMeta':[{'key':'width','value':'640'},{'key':'height','value':'360'},{'key':'duration','value':'15.5'}]}],"
            + "'thirdPartyTrackings':["
            + " {'party':'dcm','triggerEvent':'impression','url':'http://dcm/i'},"
            + " {'party':'miaozhen','triggerEvent':'click','url':'http://mz/c'},"
            + " {'party':'comscore','triggerEvent':'viewability','url':'http://cs/v'},"
            + " {'party':'dcm','triggerEvent':'impression'},"
            + " {'party':'dcm','triggerEvent':'other','url':'http://dcm/o'}]}";

    /**
     * getInstance() throws until this runs. The separate "parsing" cache then gets, under place-9,
     * the template used to resolve media names.
     */
    private ConfigCache startedCache() throws Exception {
        SDKController.getInstance(RuntimeEnvironment.getApplication());
        ConfigCache cache = new ConfigCache(RuntimeEnvironment.getApplication(), "parsing");
        cache.putResult("place-9", new JSONObject().put("file_url", "http://cdn/files/{id}"));
        return cache;
    }

    @Test
    public void resourcesPayloadFillsFieldsResourcesAndTrackers() throws Exception {
        ApplauseAdInfoObject ad = new ApplauseAdInfoObject("cache-1", "place-1", AdFormat.CARD_VIDEO, new JSONObject(PAYLOAD2), null);

        // getAdId is the first argument. getTitle gets "place-1", which both the second argument
        // and ids.placementId hold.
        assertEquals("cache-1", ad.getAdId());
        assertEquals("place-1", ad.getTitle());
        // From here, each getter returns the next ids or text value in payload order regardless of
        // its name; for example, getSubtitle is creativeId and getIconUrl is mainTitle. getType
        // returns the destination url.
        assertEquals("cr-1", ad.getSubtitle());
        assertEquals("ag-1", ad.getImageUrl());
        assertEquals("cmp-1", ad.getClickUrl());
        assertEquals("Main", ad.getIconUrl());
        assertEquals("Sub", ad.getPackageName());
        assertEquals("Desc", ad.getCategory());
        assertEquals("Buy", ad.getAppVersion());
        assertEquals("http://dest/x?a=1", ad.getType());
        assertEquals("video", ad.getTrigger().getActionType());
        assertEquals("http://dest/x?a=1", ad.getTrigger().getActionUrl());

        // Resources are matched by resourceName. "image" becomes the cover image, with width and
        // height from its meta; "icon" becomes the thumbnail and "cover" the banner.
        assertEquals("http://r/image.png", ad.getCoverImage().getUrl());
        assertEquals(300, ad.getCoverImage().getWidth());
        assertEquals(200, ad.getCoverImage().getHeight());
        assertEquals("http://r/icon.png", ad.getThumbnail().getUrl());
        assertEquals("http://r/cover.jpg", ad.getBanner().getUrl());
        // The video's length comes from the "duration" meta, parsed as a float. The presence of a
        // video resource makes the impression mode AUTO_PLAY.
        assertEquals("http://r/v.mp4", ad.getVideo().getContentPath());
        assertEquals(640, ad.getVideo().getWidth());
        assertEquals(15.5f, ad.getVideo().getLength(), 0.0001);
        assertSame(ImpressionCondition.ImpressionMode.AUTO_PLAY, ad.getImpressionCondition().getMode());

        // Only trackers that have a url and an impression, click or viewability event are kept, in
        // one list per event. Each list therefore holds exactly one entry.
        assertEquals(1, ad.getImpressionTrackers().size());
        assertEquals("dcm", ad.getImpressionTrackers().get(0).getParty());
        assertEquals("http://dcm/i", ad.getImpressionTrackers().get(0).getUrl());
        assertEquals("http://mz/c", ad.getClickTrackers().get(0).getUrl());
        assertEquals(1, ad.getClickTrackers().size());
        assertEquals("viewability", ad.getViewTrackers().get(0).getType());
        assertEquals(1, ad.getViewTrackers().size());
    }

    @Test
    public void resourcesPayloadRules() throws Exception {
        // without ids or text nothing is filled
        ApplauseAdInfoObject empty = new ApplauseAdInfoObject("c", "p", AdFormat.CARD, new JSONObject("{'text':{'mainTitle':'T'}}"), null);
        // The tracker lists stay null rather than empty, and the rating keeps its -1 default.
        assertNull(empty.getAdId());
        assertNull(empty.getTrigger());
        assertNull(empty.getViewTrackers());
        assertEquals(-1.0, empty.getRating(), 0);

        // no action: an empty trigger; no video resource: normal condition; an image without url
        // clears the field
        ApplauseAdInfoObject image = new ApplauseAdInfoObject("c", "p", AdFormat.CARD, new JSONObject(
                "{'ids':{},'text':{},'resources':[{'resourceName':'image','resourceUrl':'http://r/1'},"
                        + "{'resourceName':'image','resourceUrl':''}]}"), null);
        assertEquals("", image.getTrigger().getActionUrl());
        // The second "image" resource, which has an empty url, is read after the first and leaves
        // the cover image null.
        assertNull(image.getCoverImage());
        assertSame(ImpressionCondition.ImpressionMode.NORMAL, image.getImpressionCondition().getMode());
        // Once parsing runs, the view tracker list exists even when the payload has no trackers.
        assertTrue(image.getViewTrackers().isEmpty());
    }

    @Test
    public void campaignPayloadResolvesMediaNamesAgainstThePlaceTemplate() throws Exception {
        ConfigCache cache = startedCache();
        // The campaign shape: ids in cmp and grp, sizes given as w/h or as width/height, and each
        // tracker carrying an array of urls.
        JSONObject json = new JSONObject("{'id':'ad-5','cmp':{'id':'c-1','url':'http://click/here?x=1','t':'video'},'grp':{'id':'g-1'},"
                + "'adplay':{'a':1},'title':'Title','body':'Body','cta':'Go','bw':512,'rate':4.5,"
                + "'image':{'url':'img-1','w':320,'h':50},'icon':{'url':'http://other/icon.png'},"
                + "'video':{'url':'vid-1','width':640,'height':360,'time':12.5,'c_image':'cov-1'},"
                + "'trackers':[{'party':'dcm','type':'impression','url':['http://d/1','http://d/2']},"
                + "{'party':'mz','type':'click','url':['http://m/1']},{'party':'x','type':'viewability','url':['http://v/1']},"
                + "{'party':'y','type':'impression'}]}");

        // The first argument, place-9, matches the key the file_url template is stored under in
        // the cache.
        AdInfoObject ad = new AdInfoObject("place-9", "unit-1", AdFormat.BANNER, json, cache);

        assertEquals("ad-5", ad.getAdId());
        assertEquals("unit-1", ad.adUnitId);
        assertSame(AdFormat.BANNER, ad.format);
        assertEquals("g-1", ad.groupId);
        assertEquals("c-1", ad.campaignId);
        assertEquals("http://click/here?x=1", ad.campaignUrl);
        assertEquals("video", ad.getTrigger().getActionType());
        assertEquals("http://click/here?x=1", ad.getTrigger().getActionUrl());
        assertEquals("Title", ad.getTitle());
        assertNull(ad.getSubtitle());
        assertEquals("Body", ad.body);
        assertEquals("Go", ad.getAppVersion());
        assertEquals(512, ad.bandwidth);
        assertEquals(4.5, ad.getRating(), 0);
        assertEquals("http://cdn/files/img-1", ad.image.getUrl());
        assertEquals("image", ad.image.getType());
        assertEquals(320, ad.image.getWidth());
        assertEquals("http://other/icon.png", ad.icon.getUrl());
        assertEquals("icon", ad.icon.getType());
        assertEquals("http://cdn/files/vid-1", ad.getVideo().getContentPath());
        assertEquals(12.5f, ad.getVideo().getLength(), 0);
        // The cover comes from the video's c_image and takes the video's width, 640, rather than a
        // size of its own.
        assertEquals("http://cdn/files/cov-1", ad.getCoverImage().getUrl());
        assertEquals("cover", ad.getCoverImage().getType());
        assertEquals(640, ad.getCoverImage().getWidth());
        assertSame(ImpressionCondition.ImpressionMode.AUTO_PLAY, ad.getImpressionCondition().getMode());
        // Each url in a tracker's array becomes its own tracker, so the dcm entry gives two. The y
        // entry, which has no url, adds none, and viewability trackers are not kept in this shape.
        assertEquals(2, ad.getImpressionTrackers().size());
        assertEquals("http://d/2", ad.getImpressionTrackers().get(1).getUrl());
        assertEquals(1, ad.getClickTrackers().size());
        assertTrue(ad.getViewTrackers().isEmpty());
        // With no timestamp in the payload, the value stays -1.
        assertEquals(-1, ad.getTimestamp());
    }

    @Test
    public void campaignPayloadRules() throws Exception {
        ConfigCache cache = startedCache();
        // without cmp and grp nothing is filled
        AdInfoObject bare = new AdInfoObject("place-9", "u", AdFormat.CARD, new JSONObject("{'cmp':{}}"), cache);
        // Without grp there is no impression condition at all, and campaignId stays null even
        // though cmp exists.
        assertNull(bare.campaignId);
        assertNull(bare.getImpressionCondition());

        // a video object that parses to no video still gives AUTO_PLAY, and no cover
        AdInfoObject noVideo = new AdInfoObject("place-9", "u", AdFormat.CARD, new JSONObject(
                "{'cmp':{},'grp':{},'video':{'c_image':'cov'},'image':{'url':''}}"), cache);
        assertNull(noVideo.getVideo());
        assertNull(noVideo.getCoverImage());
        // An empty image url gives no image object, and a cmp without a url leaves campaignUrl
        // empty rather than null.
        assertNull(noVideo.image);
        assertSame(ImpressionCondition.ImpressionMode.AUTO_PLAY, noVideo.getImpressionCondition().getMode());
        assertEquals("", noVideo.campaignUrl);
    }

    @Test
    public void typeNamesOfFormatCodes() {
        // BANNER_VIDEO's code resolves to "banner" and REWARD's to "native". An unknown code or
        // null gives "" instead of throwing.
        assertEquals("banner", AdFormat.resolveTypeName(AdFormat.BANNER_VIDEO.typeCode));
        assertEquals("interstitial", AdFormat.resolveTypeName("i"));
        assertEquals("native", AdFormat.resolveTypeName(AdFormat.REWARD.typeCode));
        assertEquals("", AdFormat.resolveTypeName("x"));
        assertEquals("", AdFormat.resolveTypeName(null));
    }

    @Test
    public void loadSessionTimesOutAfterTwoSecondsAndCommitsThePendingAd() throws Exception {
        ApplauseAdInfoObject info = new ApplauseAdInfoObject("c", "p", AdFormat.CARD, new JSONObject("{}"), null);
        AdObject first = new AdObject("p", "name", info);
        AdObject second = new AdObject("p", "name", info);
        // The view type comes from the format: BANNER gives BANNER_VIDEO and INTERSTITIAL gives
        // CARD_VIDEO.
        AdLoadSession session = new AdLoadSession(first, AdFormat.BANNER, null, null);
        assertSame(AdViewType.BANNER_VIDEO, session.getAdViewType());
        assertSame(AdViewType.CARD_VIDEO, new AdLoadSession(first, AdFormat.INTERSTITIAL, null, null).getAdViewType());

        assertFalse(session.isTimedOut());
        session.markStartTime();
        assertFalse(session.isTimedOut());
        // startTime is private, so reflection moves it 2100 ms into the past, just over the
        // two-second limit, instead of the test sleeping.
        java.lang.reflect.Field start = AdLoadSession.class.getDeclaredField("startTime");
        start.setAccessible(true);
        start.setLong(session, System.currentTimeMillis() - 2100);
        assertTrue(session.isTimedOut());

        session.setPendingAd(second);
        // A commit copies the pending ad into place but keeps it pending. After clearPendingAd, a
        // commit sets the ad to null.
        session.commitPendingAd();
        assertSame(second, session.getAdObject());
        assertSame(second, session.getPendingAd());
        session.clearPendingAd();
        session.commitPendingAd();
        assertNull(session.getAdObject());
        // The constructor that takes an AdViewType rejects a null ad with IllegalStateException.
        // AssertionError is an Error, so the catch does not swallow it.
        try {
            new AdLoadSession(null, AdViewType.CARD_VIDEO, null, null);
            throw new AssertionError("null ad accepted");
        } catch (IllegalStateException expected) {
        }
    }
}
