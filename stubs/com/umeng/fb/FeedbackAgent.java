/*
 * Stand-in for the feedback service: there is no feedback server, the conversation is kept in
 * the app.
 */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
    private static final Conversation sDefaultConversation = new Conversation();

    public FeedbackAgent(Context context) {
    }

    public Conversation getDefaultConversation() {
        return sDefaultConversation;
    }
}
