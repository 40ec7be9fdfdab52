/*
 * Mutable data holder for one chat message; the example and tests set its id, content and server
 * timestamp, and the tests expect loadMessages to give content and timestamp back unchanged.
 */
package net.alretor.client.im;

/**
 * 聊天消息。ChatStorageDB 以 JSON 形式保存并读回。
 */
public class Message {

    /**
     * The tests expect saving a message with a null id to store nothing.
     */
    private String messageId;
    private String content;
    /**
     * The tests show loadMessages ordering by this value, with equal values kept in insert order.
     */
    private long serverTimestamp;
    private boolean revoked;
    private String revokedBy;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(long serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }

    public String getRevokedBy() {
        return revokedBy;
    }

    public void setRevokedBy(String revokedBy) {
        this.revokedBy = revokedBy;
    }
}
