/*
 * Stores one user's chat data in a SQLite file whose path is built from the identifier given to
 * the constructor. Every public method goes through getConn, which opens one shared connection on
 * first use or after close and runs initTables to switch on WAL journaling and to create or
 * upgrade the five tables. Messages are kept as fastjson-serialized JSON keyed by message id, with
 * revoke and hidden flag columns that loadMessages filters on; trades, notifications, mute
 * settings and block lists live in their own tables and are read and written with single
 * statements. Each public method catches SQLException and logs or ignores it, returning an empty,
 * false or zero result, so callers cannot tell a failure from an empty table. close drops the
 * connection, and the next call reopens it.
 */
package net.alretor.client.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alretor.client.tools.Logger;

/**
 * 聊天消息 SQLite 持久化存储。
 * <p>
 * 每个用户一个数据库文件：{@code data/msg/{identifier}/chat.db}。
 * </p>
 */
public class ChatStorageDB {

    /**
     * Relative to the working directory and built with mixed separators: identifier "u1" gives
     * data/msg/u1/chat.db on Unix and data/msg/u1\chat.db on Windows, both of which the platform
     * accepts.
     */
    private final String dbPath;
    /**
     * Null until the first getConn call and set back to null by close; every method shares this
     * one connection rather than opening its own.
     */
    private Connection conn;

    public ChatStorageDB(String identifier) {
        this.dbPath = "data/msg/" + identifier + File.separator + "chat.db";
    }

    /** 返回数据库文件路径。 */
    public String getDbPath() {
        return dbPath;
    }

    // ========== 连接管理 ==========

    private synchronized Connection getConn() throws SQLException {
        // Reopens both when nothing was opened yet and when the connection was closed by other
        // means, so the field never hands out a closed connection.
        if (conn == null || conn.isClosed()) {
            File f = new File(dbPath);
            // The driver creates the database file but not its folders, so data/msg/{identifier}
            // is made first; mkdirs returns false when the folders already exist, which is
            // ignored.
            f.getParentFile().mkdirs();
            conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            // replaceAllToolNotifications switches autocommit off for its transaction; every other
            // method issues single statements that rely on it being on.
            conn.setAutoCommit(true);
            // Runs on every reopen, not just the first, so each statement in initTables must be
            // safe to repeat against an existing database.
            initTables();
        }
        return conn;
    }

    /**
     * Uses the conn field directly, so it may only be called from getConn after the field has been
     * assigned.
     */
    private void initTables() throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // 开启 WAL 模式
            stmt.execute("PRAGMA journal_mode=WAL");
            // With WAL, NORMAL syncs to disk less often than FULL; a power loss can lose the
            // latest commits but leaves the file consistent.
            stmt.execute("PRAGMA synchronous=NORMAL");

            // 消息表
            stmt.execute(
                    "CREATE TABLE IF NOT EXISTS messages ("
                            + "chat_id     TEXT NOT NULL, "
                            + "chat_type   TEXT NOT NULL, "
                            + "msg_id      TEXT NOT NULL, "
                            + "msg_json    TEXT NOT NULL, "
                            + "content_text TEXT DEFAULT '', "
                            + "server_timestamp INTEGER NOT NULL, "
                            + "is_revoked  INTEGER DEFAULT 0, "
                            + "revoked_by  TEXT DEFAULT '', "
                            + "is_hidden   INTEGER DEFAULT 0, "
                            + "PRIMARY KEY (msg_id)"
                            + ")"
            );
            // 旧数据库升级：添加 is_hidden 列
            try { stmt.execute("ALTER TABLE messages ADD COLUMN is_hidden INTEGER DEFAULT 0"); }
            catch (SQLException ignored) { /* 已存在则跳过 */ }
            // Serves loadMessages, which filters on chat_id and orders by server_timestamp
            // descending.
            stmt.execute(
                    "CREATE INDEX IF NOT EXISTS idx_chat_time "
                            + "ON messages(chat_id, server_timestamp DESC)"
            );

            // 交易表
            stmt.execute(
                    "CREATE TABLE IF NOT EXISTS trades ("
                            + "request_id  TEXT NOT NULL PRIMARY KEY, "
                            + "trade_json  TEXT NOT NULL, "
                            + "chat_id     TEXT DEFAULT '', "
                            + "create_time INTEGER NOT NULL"
                            + ")"
            );
            // 旧数据库升级：添加 chat_id 列
            try { stmt.execute("ALTER TABLE trades ADD COLUMN chat_id TEXT DEFAULT ''"); }
            catch (SQLException ignored) { /* 已存在则跳过 */ }

            // 闲鱼通知持久化表
            stmt.execute(
                    "CREATE TABLE IF NOT EXISTS tools_notifications ("
                            + "id          INTEGER PRIMARY KEY, "
                            + "type        TEXT DEFAULT '', "
                            + "sender      TEXT DEFAULT '', "
                            + "content     TEXT DEFAULT '', "
                            + "time        TEXT DEFAULT '', "
                            + "category    TEXT DEFAULT '', "
                            + "is_read     INTEGER DEFAULT 0"
                            + ")"
            );

            // 消息免打扰设置表
            stmt.execute(
                    "CREATE TABLE IF NOT EXISTS mute_prefs ("
                            + "user_id     TEXT NOT NULL, "
                            + "target_id   TEXT NOT NULL, "
                            + "PRIMARY KEY (user_id, target_id)"
                            + ")"
            );

            // 用户级屏蔽表
            stmt.execute(
                    "CREATE TABLE IF NOT EXISTS blocked_users ("
                            + "user_id           TEXT NOT NULL, "
                            + "blocked_user_id   TEXT NOT NULL, "
                            + "PRIMARY KEY (user_id, blocked_user_id)"
                            + ")"
            );


        }
    }

    // ========== 消息保存 ==========

    /**
     * 保存单条消息（INSERT OR IGNORE，按 msg_id 去重）。
     * 没有 messageId 的消息不保存。
     */
    public boolean saveMessage(String chatId, String chatType, Message msg) {
        // msg_id is the primary key, so a message without an id cannot be stored or found again. A
        // repeated id is ignored by INSERT OR IGNORE and changes 0 rows, so true means the message
        // was newly stored and false means it was a duplicate, had no id, or the write failed.
        if (msg.getMessageId() == null || msg.getMessageId().isEmpty()) return false;
        String sql = "INSERT OR IGNORE INTO messages(chat_id,chat_type,msg_id,msg_json,content_text,server_timestamp,is_revoked,revoked_by,is_hidden) "
                + "VALUES(?,?,?,?,?,?,?,?,0)";
        try {
            // The whole Message is stored as JSON and loadMessages rebuilds messages from this
            // column alone; the content, timestamp and revoke columns are copies used for
            // querying, and markRevoked and markHidden change only those columns, never the JSON.
            String json = JSON.toJSONString(msg);
            String content = msg.getContent() != null ? msg.getContent() : "";
            try (PreparedStatement ps = getConn().prepareStatement(sql)) {
                ps.setString(1, chatId);
                ps.setString(2, chatType);
                ps.setString(3, msg.getMessageId());
                ps.setString(4, json);
                ps.setString(5, content);
                // This timestamp, with rowid as a tiebreak, decides the order in which
                // loadMessages returns messages.
                ps.setLong(6, msg.getServerTimestamp());
                ps.setInt(7, msg.isRevoked() ? 1 : 0);
                ps.setString(8, msg.getRevokedBy() != null ? msg.getRevokedBy() : "");
                int rows = ps.executeUpdate();
                return rows > 0;
            }
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] saveMessage 失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 批量保存消息（INSERT OR IGNORE）。
     * 跳过没有 messageId 的消息。
     */
    public int saveMessages(String chatId, String chatType, List<Message> messages) {
        // Counts only batch entries that inserted a row: for three messages where one has no id
        // and one is a duplicate, only two are batched, one reports 1 and one reports 0, so 1 is
        // returned. An empty list runs an empty batch and returns 0.
        int saved = 0;
        String sql = "INSERT OR IGNORE INTO messages(chat_id,chat_type,msg_id,msg_json,content_text,server_timestamp,is_revoked,revoked_by,is_hidden) "
                + "VALUES(?,?,?,?,?,?,?,?,0)";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            for (Message msg : messages) {
                if (msg.getMessageId() == null || msg.getMessageId().isEmpty()) continue;
                String json = JSON.toJSONString(msg);
                String content = msg.getContent() != null ? msg.getContent() : "";
                ps.setString(1, chatId);
                ps.setString(2, chatType);
                ps.setString(3, msg.getMessageId());
                ps.setString(4, json);
                ps.setString(5, content);
                ps.setLong(6, msg.getServerTimestamp());
                ps.setInt(7, msg.isRevoked() ? 1 : 0);
                ps.setString(8, msg.getRevokedBy() != null ? msg.getRevokedBy() : "");
                ps.addBatch();
            }
            // Autocommit is on, so each batched insert is committed on its own rather than as one
            // transaction.
            int[] results = ps.executeBatch();
            for (int r : results) {
                if (r > 0) saved++;
            }
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] saveMessages 失败: " + e.getMessage());
        }
        return saved;
    }

    // ========== 撤回处理 ==========

    /**
     * 标记消息为已撤回。
     */
    public boolean markRevoked(String msgId, String revokedBy) {
        // Sets the flag whatever its current value; true only when a row with this id exists. A
        // null revokedBy is stored as an empty string, and errors are swallowed without logging.
        String sql = "UPDATE messages SET is_revoked=1, revoked_by=? WHERE msg_id=?";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            ps.setString(1, revokedBy != null ? revokedBy : "");
            ps.setString(2, msgId);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * 标记消息为隐藏（隐藏的消息仍保存在 SQLite 中，但不会被 loadMessages 加载）。
     */
    public boolean markHidden(String msgId, boolean hidden) {
        // Reversible: passing false clears the flag, so the message appears in loadMessages again.
        String sql = "UPDATE messages SET is_hidden=? WHERE msg_id=?";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            ps.setInt(1, hidden ? 1 : 0);
            ps.setString(2, msgId);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * 检查消息是否已被撤回。
     */
    public boolean isRevoked(String msgId) {
        // False both for a message that is not revoked and for an unknown id or a failed query.
        String sql = "SELECT 1 FROM messages WHERE msg_id=? AND is_revoked=1 LIMIT 1";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            ps.setString(1, msgId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * 检查消息是否被标记为隐藏。
     */
    public boolean isHidden(String msgId) {
        String sql = "SELECT 1 FROM messages WHERE msg_id=? AND is_hidden=1 LIMIT 1";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            ps.setString(1, msgId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * 检查消息是否已存在（按 messageId）。
     */
    public boolean exists(String msgId) {
        // Matches any stored row, including revoked and hidden ones and rows from any chat.
        String sql = "SELECT 1 FROM messages WHERE msg_id=? LIMIT 1";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            ps.setString(1, msgId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * 加载某聊天所有已保存的 messageId。
     */
    public List<String> loadSavedIds(String chatId) {
        List<String> ids = new ArrayList<>();
        // Returns the ids in no fixed order and includes revoked and hidden messages, unlike
        // loadMessages.
        String sql = "SELECT msg_id FROM messages WHERE chat_id=?";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            ps.setString(1, chatId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] loadSavedIds 失败: " + e.getMessage());
        }
        return ids;
    }

    // ========== 消息加载 ==========

    /**
     * 加载指定聊天的倒数 count 条非撤回非隐藏消息。
     * 多级排序：server_timestamp DESC, rowid DESC（确保时间相同时按插入顺序）。
     * 自动排除已撤回和被隐藏（is_hidden=1）的消息。
     *
     * @param beforeMsgId 若不为空，则只加载该消息之前的消息（用于分页加载历史）
     */
    public List<Message> loadMessages(String chatId, int count, String beforeMsgId) {
        // With an anchor id, the ref subquery finds that message's timestamp and rowid, and only
        // strictly older rows are kept. Example: anchor at timestamp 100 with rowid 7 keeps a row
        // at 99, keeps a row at 100 with rowid 5, and drops a row at 100 with rowid 9 and the
        // anchor itself. An id not in the table makes ref empty, so nothing is returned. The
        // anchor is found even when it is revoked or hidden, since ref does not filter on the
        // flags.
        List<Message> result = new ArrayList<>();
        String sql;
        if (beforeMsgId != null && !beforeMsgId.isEmpty()) {
            sql = "SELECT m.msg_json FROM messages m, "
                    + "(SELECT server_timestamp, rowid as ref_rowid FROM messages WHERE msg_id=?) ref "
                    + "WHERE m.chat_id=? AND "
                    + "(m.server_timestamp < ref.server_timestamp "
                    + "OR (m.server_timestamp = ref.server_timestamp AND m.rowid < ref.ref_rowid)) "
                    + "AND m.is_revoked=0 AND m.is_hidden=0 "
                    + "ORDER BY m.server_timestamp DESC, m.rowid DESC LIMIT ?";
        } else {
            sql = "SELECT msg_json FROM messages WHERE chat_id=? AND is_revoked=0 AND is_hidden=0 "
                    + "ORDER BY server_timestamp DESC, rowid DESC LIMIT ?";
        }
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            // Bindings follow the placeholders in the text: the anchor id in the subquery comes
            // before chat_id and the limit.
            if (beforeMsgId != null && !beforeMsgId.isEmpty()) {
                ps.setString(1, beforeMsgId);
                ps.setString(2, chatId);
                // SQLite returns no rows for a limit of 0 and treats a negative limit as no limit.
                ps.setInt(3, count);
            } else {
                ps.setString(1, chatId);
                ps.setInt(2, count);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String json = rs.getString("msg_json");
                    if (json != null) {
                        try {
                            // A row whose JSON fails to parse is logged and skipped, so the list
                            // can hold fewer than count messages even when more rows matched.
                            result.add(JSON.parseObject(json, Message.class));
                        } catch (Exception e) {
                            // 调试：JSON 解析失败
                            System.err.println("[ChatStorageDB] JSON解析失败: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] loadMessages 失败: " + e.getMessage());
        }
        // 由于 SQL 是 DESC 排序（最新的在前），反转后返回时间升序
        Collections.reverse(result);
        return result;
    }

    /**
     * 获取指定群组最后消息的 ID，没有则返回空串。
     */
    public String getLastGroupMessageId(String groupId) {
        // Covers any chat id, and unlike loadMessages it includes revoked and hidden messages.
        // There is no rowid tiebreak, so among several messages sharing the newest timestamp the
        // query does not fix which id is returned. An empty string means there are no messages or
        // the query failed.
        String sql = "SELECT msg_id FROM messages WHERE chat_id=? ORDER BY server_timestamp DESC LIMIT 1";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            ps.setString(1, groupId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString(1);
            }
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] getLastGroupMessageId 失败: " + e.getMessage());
        }
        return "";
    }

    // ========== 交易持久化 ==========

    /**
     * 保存单笔交易记录（INSERT OR REPLACE，同 requestId 覆盖更新）。
     */
    public boolean saveTrade(String requestId, String tradeJson, String chatId) {
        // REPLACE deletes the old row and inserts a new one, so saving an existing requestId again
        // also resets create_time to now and moves that trade to the front of the
        // create_time-ordered loads.
        String sql = "INSERT OR REPLACE INTO trades(request_id, trade_json, chat_id, create_time) "
                + "VALUES(?,?,?,?)";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            ps.setString(1, requestId);
            ps.setString(2, tradeJson);
            // A null chatId is stored as an empty string; getDistinctChatIds leaves those trades
            // out, while countTradesByChat and loadTradesByChat with null find them.
            ps.setString(3, chatId != null ? chatId : "");
            ps.setLong(4, System.currentTimeMillis());
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] saveTrade 失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 获取所有交易总数。
     */
    public int countAllTrades() {
        // Returns 0 both for an empty table and on a failed query.
        String sql = "SELECT COUNT(*) FROM trades";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] countAllTrades 失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 获取指定聊天的交易总数。
     */
    public int countTradesByChat(String chatId) {
        String sql = "SELECT COUNT(*) FROM trades WHERE chat_id=?";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            // Maps null to an empty string the same way saveTrade does, so null counts the trades
            // saved without a chat.
            ps.setString(1, chatId != null ? chatId : "");
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] countTradesByChat 失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 加载交易记录，按 create_time DESC 排序。
     * @param offset 跳过条数（分页用）
     * @param limit  最多返回条数
     * @return JSONArray 列表
     */
    public JSONArray loadTrades(int offset, int limit) {
        JSONArray trades = new JSONArray();
        // Pages run newest first: offset 20 with limit 10 returns the 21st to 30th most recently
        // saved trades.
        String sql = "SELECT trade_json FROM trades ORDER BY create_time DESC LIMIT ? OFFSET ?";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            ps.setInt(1, limit);
            ps.setInt(2, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String json = rs.getString("trade_json");
                    if (json != null) {
                        trades.add(JSON.parseObject(json));
                    }
                }
            }
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] loadTrades 失败: " + e.getMessage());
        }
        return trades;
    }

    /**
     * 加载所有交易记录（按时间降序）。
     */
    public JSONArray loadAllTrades() {
        // Integer.MAX_VALUE as the limit leaves the page size effectively unbounded.
        return loadTrades(0, Integer.MAX_VALUE);
    }

    /**
     * 按聊天窗口加载交易记录（按时间降序，分页）。
     */
    public JSONArray loadTradesByChat(String chatId, int offset, int limit) {
        JSONArray trades = new JSONArray();
        // Same paging as loadTrades, limited to one chat; a null chatId selects trades saved
        // without a chat.
        String sql = "SELECT trade_json FROM trades WHERE chat_id=? ORDER BY create_time DESC LIMIT ? OFFSET ?";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            ps.setString(1, chatId != null ? chatId : "");
            ps.setInt(2, limit);
            ps.setInt(3, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String json = rs.getString("trade_json");
                    if (json != null) {
                        trades.add(JSON.parseObject(json));
                    }
                }
            }
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] loadTradesByChat 失败: " + e.getMessage());
        }
        return trades;
    }

    /**
     * 获取所有存在交易记录的聊天ID列表（去重，按 chat_id 排序）。
     */
    public List<String> getDistinctChatIds() {
        List<String> ids = new ArrayList<>();
        // Trades saved without a chat are stored with an empty chat_id and are excluded here.
        String sql = "SELECT DISTINCT chat_id FROM trades WHERE chat_id != '' ORDER BY chat_id";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] getDistinctChatIds 失败: " + e.getMessage());
        }
        return ids;
    }

    // ========== 闲鱼通知持久化 ==========

    /**
     * 保存单条闲鱼通知（INSERT OR REPLACE，同 id 覆盖）。
     */
    public void saveToolNotification(long id, String type, String sender, String content, String time, String category, boolean isRead) {
        // The id comes from the caller rather than being generated; REPLACE overwrites every
        // column of an existing row, is_read included, so saving an already-read notification as
        // unread marks it unread again.
        String sql = "INSERT OR REPLACE INTO tools_notifications(id, type, sender, content, time, category, is_read) "
                + "VALUES(?,?,?,?,?,?,?)";
        try (PreparedStatement ps = getConn().prepareStatement(sql)) {
            ps.setLong(1, id);
            ps.setString(2, type != null ? type : "");
            ps.setString(3, sender != null ? sender : "");
            ps.setString(4, content != null ? content : "");
            ps.setString(5, time != null ? time : "");
            ps.setString(6, category != null ? category : "");
            ps.setInt(7, isRead ? 1 : 0);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] saveToolNotification 失败: " + e.getMessage());
        }
    }

    /**
     * 删除单条闲鱼通知。
     */
    public boolean deleteToolNotification(long id) {
        // True only when a row with this id existed and was removed.
        try (PreparedStatement ps = getConn().prepareStatement("DELETE FROM tools_notifications WHERE id=?")) {
            ps.setLong(1, id);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * 删除所有已读闲鱼通知。
     */
    public int deleteReadToolNotifications() {
        // Returns the number of rows removed, or 0 on error.
        try (PreparedStatement ps = getConn().prepareStatement("DELETE FROM tools_notifications WHERE is_read=1")) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * 获取所有闲鱼通知 ID 集合。
     */
    public Set<Long> getAllToolNotificationIds() {
        // Unordered, since the ids go into a HashSet.
        Set<Long> ids = new HashSet<>();
        try (PreparedStatement ps = getConn().prepareStatement("SELECT id FROM tools_notifications")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong("id"));
                }
            }
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] getAllToolNotificationIds 失败: " + e.getMessage());
        }
        return ids;
    }

    /**
     * 标记单条通知为已读。
     */
    public void markToolNotificationRead(long id) {
        // An unknown id updates nothing, and errors are ignored without logging.
        try (PreparedStatement ps = getConn().prepareStatement(
                "UPDATE tools_notifications SET is_read=1 WHERE id=?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        } catch (SQLException ignored) {
        }
    }

    /**
     * 整批替换全部通知（事务内先删全部，再批量插入）。
     * <p>每行格式为 (id, type, sender, content, time, category, isRead)。
     */
    public void replaceAllToolNotifications(List<Object[]> rows) {
        // The delete and all inserts share one transaction, so an empty list leaves the table
        // empty. Each row must have a Number at index 0, Strings or nulls at 1 to 5, and a
        // non-null Boolean at 6; unlike saveToolNotification, null strings are stored as NULL, not
        // as empty strings.
        Connection c = null;
        try {
            c = getConn();
            // Turning autocommit off starts the transaction on the shared connection.
            c.setAutoCommit(false);
            try (PreparedStatement del = c.prepareStatement("DELETE FROM tools_notifications")) {
                del.executeUpdate();
            }
            String sql = "INSERT OR REPLACE INTO tools_notifications(id, type, sender, content, time, category, is_read) "
                    + "VALUES(?,?,?,?,?,?,?)";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : rows) {
                    ps.setLong(1, ((Number) row[0]).longValue());
                    ps.setString(2, (String) row[1]);
                    ps.setString(3, (String) row[2]);
                    ps.setString(4, (String) row[3]);
                    ps.setString(5, (String) row[4]);
                    ps.setString(6, (String) row[5]);
                    ps.setInt(7, (Boolean) row[6] ? 1 : 0);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            // After a successful commit the finally block still finds autocommit off, so its
            // rollback has nothing left to undo and it only restores autocommit.
            c.commit();
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] replaceAllToolNotifications 失败: " + e.getMessage());
        } finally {
            // The other methods issue single statements and rely on autocommit being on again
            // here, so a failed batch is rolled back first, keeping the old rows.
            try {
                // If getConn itself failed, c stays null and nothing needs restoring.
                if (c != null && !c.getAutoCommit()) {
                    c.rollback();
                    c.setAutoCommit(true);
                }
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * 读取所有通知行。
     */
    public List<Object[]> loadAllToolNotifications() {
        // Each row has the same seven-slot layout replaceAllToolNotifications takes, with is_read
        // turned into a Boolean, so a loaded list can be written back unchanged.
        List<Object[]> list = new ArrayList<>();
        try (PreparedStatement ps = getConn().prepareStatement(
                "SELECT id, type, sender, content, time, category, is_read FROM tools_notifications")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new Object[]{
                            rs.getLong("id"),
                            rs.getString("type"),
                            rs.getString("sender"),
                            rs.getString("content"),
                            rs.getString("time"),
                            rs.getString("category"),
                            rs.getInt("is_read") != 0
                    });
                }
            }
        } catch (SQLException e) {
            System.err.println("[ChatStorageDB] loadAllToolNotifications 失败: " + e.getMessage());
        }
        return list;
    }

    // ========== 免打扰设置 ==========

    /**
     * 记录某个聊天对象的免打扰状态。
     *
     * @param userId  当前登录用户 ID
     * @param targetId 被免打扰的聊天对象 ID
     */
    public void addMute(String userId, String targetId) {
        // The pair (user_id, target_id) is the primary key, so muting the same target twice keeps
        // one row.
        try (PreparedStatement ps = getConn().prepareStatement(
                "INSERT OR IGNORE INTO mute_prefs(user_id, target_id) VALUES(?,?)")) {
            ps.setString(1, userId);
            ps.setString(2, targetId);
            ps.executeUpdate();
        } catch (SQLException e) {
            // 忽略
        }
    }

    /**
     * 移除某个聊天对象的免打扰状态。
     */
    public void removeMute(String userId, String targetId) {
        // Removing a pair that is not stored changes nothing.
        try (PreparedStatement ps = getConn().prepareStatement(
                "DELETE FROM mute_prefs WHERE user_id=? AND target_id=?")) {
            ps.setString(1, userId);
            ps.setString(2, targetId);
            ps.executeUpdate();
        } catch (SQLException e) {
            // 忽略
        }
    }

    /**
     * 加载某用户所有免打扰的聊天对象 ID。
     */
    public Set<String> getMutedTargets(String userId) {
        // Returns an empty set both when nothing is muted and when the query fails.
        Set<String> targets = new HashSet<>();
        try (PreparedStatement ps = getConn().prepareStatement(
                "SELECT target_id FROM mute_prefs WHERE user_id=?")) {
            ps.setString(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    targets.add(rs.getString("target_id"));
                }
            }
        } catch (SQLException e) {
            // 忽略
        }
        return targets;
    }

    // ---- 用户级屏蔽 ----

    public void addBlock(String userId, String blockedUserId) {
        // The logged row count is 1 for a new block and 0 when the pair was already stored and the
        // insert was ignored.
        try (PreparedStatement ps = getConn().prepareStatement(
                "INSERT OR IGNORE INTO blocked_users(user_id, blocked_user_id) VALUES(?,?)")) {
            ps.setString(1, userId);
            ps.setString(2, blockedUserId);
            int rows = ps.executeUpdate();
            Logger.info("[屏蔽] ChatStorageDB.addBlock: userId=" + userId
                    + ", blockedUserId=" + blockedUserId + ", rows=" + rows);
        } catch (SQLException e) {
            Logger.info("[屏蔽] ChatStorageDB.addBlock 失败: " + e.getMessage());
        }
    }

    public void removeBlock(String userId, String blockedUserId) {
        // The logged row count is 0 when the pair was not stored.
        try (PreparedStatement ps = getConn().prepareStatement(
                "DELETE FROM blocked_users WHERE user_id=? AND blocked_user_id=?")) {
            ps.setString(1, userId);
            ps.setString(2, blockedUserId);
            int rows = ps.executeUpdate();
            Logger.info("[屏蔽] ChatStorageDB.removeBlock: userId=" + userId
                    + ", blockedUserId=" + blockedUserId + ", rows=" + rows);
        } catch (SQLException e) {
            Logger.info("[屏蔽] ChatStorageDB.removeBlock 失败: " + e.getMessage());
        }
    }

    /**
     * Logs the whole result set on every call; an empty set means no blocks or a failed query.
     */
    public Set<String> getBlockedUsers(String userId) {
        Set<String> targets = new HashSet<>();
        try (PreparedStatement ps = getConn().prepareStatement(
                "SELECT blocked_user_id FROM blocked_users WHERE user_id=?")) {
            ps.setString(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    targets.add(rs.getString("blocked_user_id"));
                }
            }
            Logger.info("[屏蔽] ChatStorageDB.getBlockedUsers: userId=" + userId + ", result=" + targets);
        } catch (SQLException e) {
            Logger.info("[屏蔽] ChatStorageDB.getBlockedUsers 失败: " + e.getMessage());
        }
        return targets;
    }

    // ========== 生命周期 ==========

    public synchronized void close() {
        // Resetting the field makes the next getConn reopen the file and run initTables again;
        // both methods lock the same monitor.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ignored) {}
            conn = null;
        }
    }


}
