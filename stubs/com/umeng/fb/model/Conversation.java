/*
 * Stand-in for the feedback service's conversation, kept in the app: sync hands the replies not
 * yet sent to onSendUserReply, then reports no developer reply, on the main thread.
 */
package com.umeng.fb.model;

import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Conversation {
    private final List<Reply> mReplies = new ArrayList<>();
    private int mSentCount = 0;

    public List<Reply> getReplyList() {
        return mReplies;
    }

    public void addUserReply(String content) {
        mReplies.add(new Reply("user_reply", content, System.currentTimeMillis()));
    }

    public void sync(final SyncListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Reply> unsent = new ArrayList<>(mReplies.subList(mSentCount, mReplies.size()));
                mSentCount = mReplies.size();
                listener.onSendUserReply(unsent);
                listener.onReceiveDevReply(Collections.<Reply>emptyList());
            }
        });
    }
}
