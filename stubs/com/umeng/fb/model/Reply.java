/*
 * Stand-in for the feedback service's reply.
 */
package com.umeng.fb.model;

public class Reply {
    /**
     * "user_reply" or "dev_reply".
     */
    public String type;
    public String content;
    /**
     * Epoch milliseconds.
     */
    public long created_at;

    Reply(String type, String content, long createdAt) {
        this.type = type;
        this.content = content;
        this.created_at = createdAt;
    }
}
