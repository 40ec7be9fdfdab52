/*
 * Opens a chat store for the user named by the first argument, or demo, and saves messages one at
 * a time and in a batch. It then revokes one message and prints the visible history. Last it saves
 * a trade, prints the trade counts and the store path, and closes the store.
 */
import java.util.Arrays;

import net.alretor.client.im.ChatStorageDB;
import net.alretor.client.im.Message;

/**
 * 示例：为参数给出的用户打开聊天存储，保存、撤回、读取消息并保存一笔交易。
 */
public class ChatStorageExample {

    public static void main(String[] args) {
        ChatStorageDB db = new ChatStorageDB(args.length > 0 ? args[0] : "demo");
        long now = System.currentTimeMillis();
        Message hello = message("m1", "你好", now);
        Message reply = message("m2", "在吗？", now + 1);
        Message noId = message(null, "没有 messageId，不会保存", now + 2);
        System.out.println("saveMessage m1: " + db.saveMessage("g1", "group", hello));
        // saveMessages returns only the number of new rows, here 1: hello is already stored, and
        // noId has no id to store it under.
        System.out.println("saveMessages: " + db.saveMessages("g1", "group", Arrays.asList(hello, reply, noId)) + " 条新保存");
        db.saveMessage("g1", "group", message("m3", "这条会被撤回", now + 3));
        System.out.println("markRevoked m3: " + db.markRevoked("m3", "u1"));
        // The tests expect oldest-first order with revoked m3 left out, so this prints m1 and then
        // m2.
        for (Message m : db.loadMessages("g1", 20, null)) {
            System.out.println("  " + m.getMessageId() + " @" + m.getServerTimestamp() + ": " + m.getContent());
        }
        db.saveTrade("t1", "{\"requestId\":\"t1\",\"amount\":100}", "g1");
        System.out.println("trades: all=" + db.countAllTrades() + ", g1=" + db.countTradesByChat("g1"));
        System.out.println("db: " + db.getDbPath());
        db.close();
    }

    private static Message message(String id, String content, long timestamp) {
        Message m = new Message();
        m.setMessageId(id);
        m.setContent(content);
        m.setServerTimestamp(timestamp);
        return m;
    }
}
