/*
 * Exercises three DAOs that persist tracking rows in the database opened by TrackingDbHelper:
 * ThirdPartyTrackingDao, AdRecordDao and ApplauseDao. Each test inserts items and then uses
 * rawColumn to read a stored column straight from SQL, checking that the plain text is absent. It
 * then reads the rows back through the DAO to show the values come back readable. The remaining
 * steps cover counting, first-row and limited queries in insertion order, updating, and deleting
 * by a single id or by a list of ids.
 */
package com.core.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingStoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads one column of the row with the given _id directly, bypassing the DAO, so the test sees
     * the stored form. Table and column are concatenated into the SQL and must be plain names; the
     * id goes in as a bound parameter. try-with-resources closes the cursor.
     */
    private String rawColumn(String table, String column, long id) {
        try (Cursor c = TrackingDbHelper.getDatabase(context).rawQuery(
                "SELECT " + column + " FROM " + table + " WHERE _id = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void thirdPartyRowsAreEncryptedReadBackCountedLimitedAndDeleted() {
        ThirdPartyTrackingDao dao = new ThirdPartyTrackingDao(context);
        // insert returns the item with getId set to the new row id, and every later lookup uses
        // that id.
        ThirdPartyTrackingItem first = dao.insert(new ThirdPartyTrackingItem(true, "dcm", "impression", "http://a/1"));
        ThirdPartyTrackingItem second = dao.insert(new ThirdPartyTrackingItem(false, "nielsen", "click", "http://a/2"));
        ThirdPartyTrackingItem third = dao.insert(new ThirdPartyTrackingItem(false, "dcm", "click", "http://a/3"));

        // The stored url does not contain "http", so the column is encoded before it is written.
        assertFalse(rawColumn("applause_third_arty", "url", first.getId()).contains("http"));
        ThirdPartyTrackingItem read = dao.queryById(first.getId());
        assertEquals("http://a/1", read.getUrl());
        assertEquals("dcm", read.getParty());
        assertTrue(read.isTestMode());
        assertEquals(3, dao.count());
        List<ThirdPartyTrackingItem> limited = dao.queryLimit(2);
        // queryLimit(2) returns the two earliest rows, first and then second.
        assertEquals(Arrays.asList(first.getId(), second.getId()), Arrays.asList(limited.get(0).getId(), limited.get(1).getId()));
        assertEquals(first.getId(), dao.querySingle().getId());

        read.setUrl("http://a/changed");
        // update returns true for an existing row, and the changed url reads back in plain form.
        assertTrue(dao.update(read));
        assertEquals("http://a/changed", dao.queryById(first.getId()).getUrl());

        assertTrue(dao.deleteById(first.getId()));
        assertNull(dao.queryById(first.getId()));
        assertTrue(dao.deleteByIdList(Arrays.asList(second.getId(), third.getId())));
        assertEquals(0, dao.count());
        // Deleting an id that is already gone returns false.
        assertFalse(dao.deleteById(first.getId()));
    }

    @Test
    public void adRecordRowsRoundTripAndDeleteByIds() {
        AdRecordDao dao = new AdRecordDao(context);
        TrackingItem a = dao.insert(new TrackingItem("s1", false, "log-a", "http://r/a"));
        TrackingItem b = dao.insert(new TrackingItem("s2", true, "log-b", "http://r/b"));

        // The log column of the gmobi table is likewise not stored as plain text.
        assertFalse(rawColumn("gmobi", "log", a.getId()).contains("log-a"));
        TrackingItem read = dao.getById(b.getId());
        assertEquals("s2", read.getSid());
        assertEquals("log-b", read.getLog());
        assertEquals("http://r/b", read.getUrl());
        assertTrue(read.isTestMode());
        assertEquals(a.getId(), dao.getFirst().getId());
        assertEquals(1, dao.getLimited(1).size());
        assertEquals(2, dao.getAll().size());

        // deleteByIds takes an Integer array, so the long ids are narrowed with a cast.
        assertTrue(dao.deleteByIds(new Integer[]{(int) a.getId(), (int) b.getId()}));
        assertEquals(0, dao.count());
    }

    @Test
    public void applauseRowsRoundTripAndDeleteByIds() {
        ApplauseDao dao = new ApplauseDao(context);
        ApplauseTrackingItem a = dao.insert(new ApplauseTrackingItem(false, "event-a"));
        ApplauseTrackingItem b = dao.insert(new ApplauseTrackingItem(true, "event-b"));

        // The applause table also keeps its log column encoded.
        assertFalse(rawColumn("applause", "log", a.getId()).contains("event-a"));
        assertEquals("event-b", dao.findById(b.getId()).getLog());
        assertEquals("event-a", dao.findFirst().getLog());
        assertEquals(1, dao.findLimited(1).size());
        assertEquals(2, dao.findAll().size());

        // ApplauseDao deletes by a List of the long ids rather than an array.
        assertTrue(dao.deleteByIds(Arrays.asList(a.getId(), b.getId())));
        assertEquals(0, dao.count());
    }
}
