/*
 * Shows a two-sided chat of feedback messages between the user and the developers, backed by the
 * feedback agent's default Conversation, and lets the user send new messages and pull to refresh.
 * ReplyAdapter reads the conversation's reply list on every call, so the list always reflects that
 * one shared list. Every path that changes or refreshes it (sending, pulling, showing the fragment
 * again) goes through sync. sync starts a background sync, redraws at once, and redraws again when
 * developer replies arrive. When the device is offline, the send button instead evaluates the
 * typed text with the math engine and shows the result in a toast.
 */
package com.youdao.calculator.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.youdao.calculator.R;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.utils.KeyboardUtils;
import com.youdao.calculator.utils.Stats;
import com.youdao.tools.NetWorkUtils;
import com.youdao.tools.Toaster;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FeedbackFragment extends BaseFragment {
    @ViewId(R.id.umeng_fb_reply_list)
    private ListView mListView;
    @ViewId(R.id.umeng_fb_reply_content)
    private EditText mInputET;
    @ViewId(R.id.umeng_fb_reply_refresh)
    private SwipeRefreshLayout mSwipeRefreshLayout;
    @ViewId(R.id.umeng_fb_send)
    private Button mSendBtn;

    /**
     * Assigned in initControls; the adapter, sync and refreshListView all read it, so none of them
     * may run before it is set.
     */
    private Conversation mConversation;
    private ReplyAdapter mAdapter;

    /**
     * Activity captured in initControls; the adapter uses it to inflate rows.
     */
    private Context mContext;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feedback;
    }

    @Override
    protected void readIntent() {

    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        mContext = getActivity();
        initView();

        mConversation = new FeedbackAgent(mContext).getDefaultConversation();
        // The conversation is assigned before the adapter is attached, because the list then calls
        // getCount, which reads the conversation's reply list.
        mAdapter = new ReplyAdapter();
        mListView.setAdapter(mAdapter);

        sync();
        Stats.doPageEvent("FeedbackPage");
    }

    @Override
    protected void setListeners() {
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline, nothing is sent: the typed text is evaluated through SymjaManager, and
                // the result is appended to the network-unavailable message in a toast.
                if (!NetWorkUtils.isNetworkAvailable(getActivity())) {
                    boolean backdoorCalcul = true; //后门代码计算
                    if (backdoorCalcul) {
                        String expr = mInputET.getText().toString();
                        expr = SymjaManager.getInstance().evaluateAndConvertLaTex(expr);
                        Toaster.showMsg(getActivity(), "网络不可用.." + expr);
                    } else {
                        Toaster.show(getActivity(), R.string.network_connect_unavailable);
                    }
                } else {
                    // The text is read before the field is cleared, or it would always be empty.
                    // The field is cleared even for blank input, and only non-empty text becomes a
                    // user reply followed by a sync.
                    String content = mInputET.getText().toString();
                    mInputET.getEditableText().clear();
                    if (!TextUtils.isEmpty(content)) {
                        mConversation.addUserReply(content);
                        sync();
                    }
                }
            }
        });

        // Pulling the list down runs the same sync; the spinner is turned off in sync's
        // developer-reply callback.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sync();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible resyncs and logs the page again; becoming hidden dismisses the soft
        // keyboard.
        if (!hidden) {
            sync();
            Stats.doPageEvent("FeedbackPage");
        } else {
            KeyboardUtils.hideSystemKeyBoard(getActivity());
        }
    }

    private void initView() {
        // Four resource colours cycle in the pull-to-refresh spinner.
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.refresh_1), getResources().getColor(R.color.refresh_2),
                getResources().getColor(R.color.refresh_3), getResources().getColor(R.color.refresh_4));
    }

    /**
     * Starts a conversation sync and redraws immediately, so a reply just added locally shows
     * before the server answers. When developer replies come back, the spinner stops and the list
     * is redrawn again.
     */
    private void sync() {
        mConversation.sync(new SyncListener() {
            @Override
            public void onSendUserReply(List<Reply> list) {

            }

            @Override
            public void onReceiveDevReply(List<Reply> list) {
                mSwipeRefreshLayout.setRefreshing(false);
                refreshListView();
            }
        });

        refreshListView();
    }

    private void refreshListView() {
        mAdapter.notifyDataSetChanged();
        // Scrolls to the newest reply, the last index of the list; with three replies it selects
        // position 2.
        mListView.setSelection(mConversation.getReplyList().size() - 1);
    }

    /**
     * Adapter over the conversation's reply list that draws developer replies with the left layout
     * and every other reply with the right one.
     */
    class ReplyAdapter extends BaseAdapter {
        /**
         * With two view types the ListView recycles left and right rows separately.
         * getItemViewType must classify a reply the same way getView picks its layout, or a row
         * from the wrong side would be reused.
         */
        private final int VIEW_TYPE_COUNT = 2;
        private final int VIEW_TYPE_USER = 0;
        private final int VIEW_TYPE_DEV = 1;

        /**
         * A shared scratch Date and formatter render each reply's created_at millisecond timestamp
         * as year-month-day hour:minute:second.
         */
        private Date date;
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        @Override
        public int getCount() {
            return mConversation.getReplyList().size();
        }

        @Override
        public Object getItem(int i) {
            return mConversation.getReplyList().get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            Reply reply = mConversation.getReplyList().get(position);
            if ("dev_reply".equals(reply.type)) {
                return VIEW_TYPE_DEV;
            }
            return VIEW_TYPE_USER;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            Reply reply = mConversation.getReplyList().get(i);
            // A row is inflated only when there is nothing to recycle; the holder caches its two
            // text views, so recycled rows skip findViewById.
            if (view == null) {
                if ("dev_reply".equals(reply.type)) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.umeng_fb_list_left, null);
                } else {
                    view = LayoutInflater.from(mContext).inflate(R.layout.umeng_fb_list_right, null);
                }
                holder = new ViewHolder();
                holder.replyContent = (TextView) view.findViewById(R.id.umeng_fb_list_content);
                holder.replyDate = (TextView) view.findViewById(R.id.umeng_fb_list_date);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.replyContent.setText(reply.content);
            date = new Date(reply.created_at);
            holder.replyDate.setText(sdf.format(date));
            return view;
        }

        class ViewHolder {
            TextView replyContent;
            TextView replyDate;
        }
    }
}
