/*
 * Checks ChatStorageDB on a fresh store per test. The tests cover duplicate, missing, revoked and
 * hidden messages, cursor paging, trades, tool notifications, mute and block lists, and close then
 * reopen. msg builds messages whose content is "text " + id, and ids and requestIds reduce results
 * to id lists so the expected order can be compared directly.
 */
package net.alretor.client.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

class ChatStorageDBTest {

    private ChatStorageDB db;

    @BeforeEach
    void open() {
        // The exact counts below rely on each random name giving an empty store.
        db = new ChatStorageDB("test-" + UUID.randomUUID());
    }

    @AfterEach
    void close() {
        // This also runs after a test has closed the store itself, as the tool notification test
        // does.
        db.close();
    }

    private static Message msg(String id, long ts) {
        Message m = new Message();
        m.setMessageId(id);
        m.setContent("text " + id);
        m.setServerTimestamp(ts);
        return m;
    }

    private static List<String> ids(List<Message> messages) {
        List<String> ids = new ArrayList<>();
        for (Message m : messages) ids.add(m.getMessageId());
        return ids;
    }

    private static List<String> requestIds(JSONArray trades) {
        List<String> ids = new ArrayList<>();
        // Reads the id field of each returned trade, which these tests set equal to the request
        // id.
        for (int i = 0; i < trades.size(); i++) ids.add(trades.getJSONObject(i).getString("id"));
        return ids;
    }

    @Test
    void savesOneAtATimeAndInBatchesIgnoringDuplicatesAndMissingIds() {
        assertTrue(db.saveMessage("c1", "group", msg("m1", 1)));
        assertFalse(db.saveMessage("c1", "group", msg("m1", 1)));
        assertFalse(db.saveMessage("c2", "group", msg("m1", 1)), "msg_id is unique across chats");
        assertFalse(db.saveMessage("c1", "group", msg(null, 2)));

        // Only m2 and m3 are new: m1 is already stored and the blank id is skipped like a null
        // one, so the batch returns 2.
        int saved = db.saveMessages("c1", "group", Arrays.asList(msg("m2", 2), msg("m1", 1), msg("", 3), msg("m3", 3)));
        assertEquals(2, saved);
        assertEquals(0, db.saveMessages("c1", "group", Collections.singletonList(msg(null, 4))));
        assertEquals(Arrays.asList("m1", "m2", "m3"), ids(db.loadMessages("c1", 10, null)));
        assertTrue(new File("data/msg").isDirectory());
    }

    @Test
    void loadsNewestOldestFirstAndPagesBack() {
        for (int i = 1; i <= 5; i++) db.saveMessage("c1", "single", msg("m" + i, i * 100));
        db.saveMessage("c2", "single", msg("other", 999));

        // Without a cursor the newest two come back, ordered oldest first, m4 then m5; c2's
        // message never appears.
        List<Message> newest = db.loadMessages("c1", 2, null);
        assertEquals(Arrays.asList("m4", "m5"), ids(newest));
        assertEquals("text m5", newest.get(1).getContent());
        assertEquals(500, newest.get(1).getServerTimestamp());
        // The cursor itself is excluded: before m4 the two newest are m2 and m3, and before m2
        // only m1 is left.
        assertEquals(Arrays.asList("m2", "m3"), ids(db.loadMessages("c1", 2, "m4")));
        assertEquals(Collections.singletonList("m1"), ids(db.loadMessages("c1", 2, "m2")));

        assertEquals("m5", db.getLastGroupMessageId("c1"));
        assertEquals("", db.getLastGroupMessageId("none"));
        // loadSavedIds counts every stored id of the chat, while exists looks across chats, since
        // "other" is in c2.
        assertEquals(5, db.loadSavedIds("c1").size());
        assertTrue(db.exists("other"));
        assertFalse(db.exists("m9"));
    }

    @Test
    void pagingCursorBreaksEqualTimestampsByInsertOrder() {
        db.saveMessages("c1", "group", Arrays.asList(msg("a", 10), msg("b", 10), msg("c", 10), msg("d", 10)));
        db.markRevoked("c", "u1");

        assertEquals(Arrays.asList("a", "b", "d"), ids(db.loadMessages("c1", 10, null)));
        // All four share timestamp 10, so insert order decides; a limit of 2 takes the two newest
        // visible rows, and revoked c is skipped rather than counted.
        assertEquals(Arrays.asList("b", "d"), ids(db.loadMessages("c1", 2, null)));
        // A revoked message still serves as the cursor; an unknown one gives nothing.
        assertEquals(Arrays.asList("a", "b"), ids(db.loadMessages("c1", 10, "c")));
        assertTrue(db.loadMessages("c1", 10, "unknown").isEmpty());
    }

    @Test
    void revokedAndHiddenMessagesDropOutUntilShownAgain() {
        for (int i = 1; i <= 3; i++) db.saveMessage("c1", "group", msg("m" + i, i));

        assertTrue(db.markRevoked("m1", "u1"));
        // Hidden is a separate, reversible flag: m2 is hidden but not revoked, and showing it
        // again below brings it back into the list.
        assertTrue(db.markHidden("m2", true));
        assertFalse(db.markRevoked("missing", "u1"));
        assertTrue(db.isRevoked("m1"));
        assertFalse(db.isRevoked("m2"));
        assertTrue(db.isHidden("m2"));
        assertEquals(Collections.singletonList("m3"), ids(db.loadMessages("c1", 10, null)));

        assertTrue(db.markHidden("m2", false));
        assertFalse(db.isHidden("m2"));
        assertEquals(Arrays.asList("m2", "m3"), ids(db.loadMessages("c1", 10, null)));
        assertEquals(3, db.loadSavedIds("c1").size());
    }

    @Test
    void tradesReplaceCountPageAndGroupByChat() throws InterruptedException {
        db.saveTrade("r1", "{\"id\":\"r1\",\"v\":1}", "a");
        // The 5 ms sleeps keep the save times apart, so the newest-first order asserted below is
        // fixed.
        Thread.sleep(5);
        db.saveTrade("r2", "{\"id\":\"r2\"}", null);
        Thread.sleep(5);
        db.saveTrade("r3", "{\"id\":\"r3\"}", "b");
        Thread.sleep(5);
        // Saving r1 again replaces it, so the count stays 3, v becomes 2, and r1 moves to the
        // newest place: r1, r3, r2.
        assertTrue(db.saveTrade("r1", "{\"id\":\"r1\",\"v\":2}", "a"));

        assertEquals(3, db.countAllTrades());
        // A null chat matches the one trade saved without a chat; getDistinctChatIds leaves it
        // out.
        assertEquals(1, db.countTradesByChat(null));
        assertEquals(1, db.countTradesByChat("a"));
        // loadTrades takes offset then limit: offset 0 gives two trades, offset 2 the last one.
        assertEquals(Arrays.asList("r1", "r3"), requestIds(db.loadTrades(0, 2)));
        assertEquals(Collections.singletonList("r2"), requestIds(db.loadTrades(2, 2)));
        JSONArray all = db.loadAllTrades();
        assertEquals(Arrays.asList("r1", "r3", "r2"), requestIds(all));
        assertEquals(2, all.getJSONObject(0).getIntValue("v"));
        assertEquals(Collections.singletonList("r2"), requestIds(db.loadTradesByChat(null, 0, 10)));
        assertEquals(Arrays.asList("a", "b"), db.getDistinctChatIds());
    }

    @Test
    void toolNotificationsSaveDeleteMarkAndReplaceAll() {
        db.saveToolNotification(1, "t", "s1", "hello", "10:00", "cat", false);
        db.saveToolNotification(2, "t", "s2", "read one", "10:01", "cat", true);
        db.saveToolNotification(3, null, null, null, null, null, false);

        // Now ids 1 and 2 are both read, so two are deleted and only 3 remains.
        db.markToolNotificationRead(1);
        assertEquals(2, db.deleteReadToolNotifications());
        assertEquals(Collections.singleton(3L), db.getAllToolNotificationIds());
        assertTrue(db.deleteToolNotification(3));
        assertFalse(db.deleteToolNotification(3));

        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{7L, "t", "s", "c", "11:00", "cat", true});
        // Ids may be passed as Integer; they are read back as Long.
        rows.add(new Object[]{8, "t2", null, "c2", "11:01", "cat", false});
        db.replaceAllToolNotifications(rows);
        List<Object[]> loaded = db.loadAllToolNotifications();
        assertEquals(2, loaded.size());
        // Load order is not fixed, so the row with id 7 is picked by value and compared column by
        // column with its input.
        Object[] first = loaded.get(0)[0].equals(7L) ? loaded.get(0) : loaded.get(1);
        assertEquals(Arrays.asList(rows.get(0)), Arrays.asList(first));

        db.replaceAllToolNotifications(Collections.<Object[]>emptyList());
        assertTrue(db.loadAllToolNotifications().isEmpty());
        db.saveToolNotification(9, "t", "s", "c", "12:00", "cat", false);
        assertEquals(Collections.singleton(9L), db.getAllToolNotificationIds(), "autocommit is back on");

        List<Object[]> noFlag = Collections.singletonList(new Object[]{10L, "t", "s", "c", "13:00", "cat", null});
        // The failed replace must roll back entirely: 9 survives although replacing would have
        // removed it, and 10 is not stored.
        assertThrows(NullPointerException.class, () -> db.replaceAllToolNotifications(noFlag));
        db.saveToolNotification(11, "t", "s", "c", "13:01", "cat", false);
        // Closing first makes the last read go through a reopened store, so it sees only what
        // reached the file.
        db.close();
        assertEquals(new HashSet<>(Arrays.asList(9L, 11L)), db.getAllToolNotificationIds(), "failed batch rolled back, later writes kept");
    }

    @Test
    void muteAndBlockListsPerUser() {
        db.addMute("u1", "g1");
        // Adding the same pair twice keeps one entry, and the lists are kept per user.
        db.addMute("u1", "g1");
        db.addMute("u1", "g2");
        db.addMute("u2", "g3");
        db.removeMute("u1", "g2");
        assertEquals(Collections.singleton("g1"), db.getMutedTargets("u1"));

        db.addBlock("u1", "x");
        db.addBlock("u1", "x");
        db.addBlock("u1", "y");
        db.removeBlock("u1", "y");
        assertEquals(Collections.singleton("x"), db.getBlockedUsers("u1"));
        assertTrue(db.getBlockedUsers("u2").isEmpty());
    }

    @Test
    void closeThenNextCallReopensTheSameFile() {
        db.saveMessage("c1", "group", msg("m1", 1));
        db.close();
        // close keeps the file, and the calls after it reopen the store and still find m1.
        assertTrue(new File(db.getDbPath()).isFile());
        assertTrue(db.exists("m1"));
        assertEquals(Collections.singletonList("m1"), ids(db.loadMessages("c1", 1, null)));
    }
}
