/*
 * Shows a private conversation with one nick, given in the arguments under "FROM_NICK", as a
 * near-full-screen dialog. Its list holds two kinds of event: PrivateMessageEvent for lines
 * received and PMCacheEvent for lines sent or loaded from the service cache, and the inner adapter
 * renders both. onStart fills the list from ChatService's cache and then registers for live PMs,
 * and onStop unregisters. Sending goes through ChatService, which both sends the text and stores
 * it. Closing the dialog tells an optional OnClosePMListener.
 */
package com.privevex.NepalMessenger.Activities.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.privevex.NepalMessenger.Activities.MainActivity;
import com.privevex.NepalMessenger.Adapters.PMCacheEvent;
import com.privevex.NepalMessenger.Controllers.ChatService;
import com.privevex.NepalMessenger.R;

import java.util.ArrayList;

import org.pircbotx.Channel;
import org.pircbotx.hooks.Event;
import org.pircbotx.hooks.events.PrivateMessageEvent;

/**
 * Registered with ChatService as a PM listener only between onStart and onStop.
 */
public class PMFragment extends DialogFragment implements ChatService.PrivateMsgInterface {
    public static final String LOG_TAG = "UserListFragment";
    /**
     * Filled on the first send from the service's current channel, and a send is skipped while
     * there is none, even though the message goes to a nick.
     */
    Channel curChannel;
    PMAdapter mAdapter;
    private ListView chatListView;
    /**
     * Mixes PrivateMessageEvent and PMCacheEvent entries; it is changed only on the UI thread,
     * where the adapter reads it.
     */
    private ArrayList<Event> chatList;
    ChatService chatService;
    EditText message;
    /**
     * The peer's nick serves as recipient, as the filter for incoming PMs and as the cache key.
     */
    String fromNick;


    /**
     * May stay null, in which case closing tells nobody.
     */
    OnClosePMListener mPMCloseListener;


    public void setmPMCloseListener (OnClosePMListener mPMCloseListener){
        this.mPMCloseListener = mPMCloseListener;
    }

    public interface OnClosePMListener{
        public void onClosePMWindow();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before content is added; the layout supplies its
        // own title view, which shows the nick.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pm_fragment_layout, container, false);
        chatListView = (ListView) v.findViewById(R.id.chat_list_rv);
        Bundle arguments = getArguments();
        // The opener must set arguments holding "FROM_NICK" before showing the dialog, as
        // showPMFragment does.
        fromNick = arguments.getString("FROM_NICK");
        if(fromNick.isEmpty()) {
            this.dismiss();
        }
        ((TextView)v.findViewById(R.id.title)).setText(fromNick);
        // The field outlives a destroyed view, so existing lines are kept when only the view is
        // rebuilt.
        if (chatList == null) {
            chatList = new ArrayList<Event>();
        }
        mAdapter = new PMAdapter();
        chatListView.setAdapter(mAdapter);
        // The hosting activity must be MainActivity, or this cast throws.
        chatService = ((MainActivity) getActivity()).getChatService();
        message = (EditText)v.findViewById(R.id.msgEdit);
        ImageButton sendButton = (ImageButton)v.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = message.getText().toString();
                if (curChannel == null)
                    curChannel = chatService.getCurrentChannel();
                // Empty text sends nothing, but the box is still cleared below.
                if (!msg.isEmpty() && curChannel != null) {
                    final String bot = chatService.ircClient.getNick();
                    chatService.sendMessage(fromNick, msg);
                    // A sent line is kept as own nick, a bar and the text; for nick "ram" and text
                    // "hi" that is "ram|hi". The same string feeds the event shown now and the
                    // service's store, so a later getPMCache returns it too.
                    PMCacheEvent pmCacheEvent = new PMCacheEvent(chatService.ircClient, bot+"|"+msg);
                    chatService.writePrivateMsg(fromNick, bot + "|" + msg);
                    chatList.add(pmCacheEvent);
                    mAdapter.notifyDataSetChanged();
                }
                message.setText("");
            }
        });
        adjustScreenSize(v);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cached lines are loaded before the listener is registered. The cache holds the whole
        // conversation, PMs that arrived while the dialog was stopped included, so it replaces the
        // list.
        ArrayList<PMCacheEvent> cachePmList = chatService.getPMCache(fromNick);
        if(cachePmList!=null && cachePmList.size()>0){
            chatList.clear();
            chatList.addAll(cachePmList);
            mAdapter.notifyDataSetChanged();
        }
        chatService.addPMListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without this the service would keep calling a stopped dialog; lines shown on return come
        // from the cache read in onStart.
        chatService.removePMListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Tells the opener, when it asked to know, that the dialog is closed.
        if (mPMCloseListener != null)
            mPMCloseListener.onClosePMWindow();
    }

    @Override
    public void onPrivateMessage(PrivateMessageEvent pmEvent) {
        Log.d(LOG_TAG, "Got PM: " + pmEvent.getMessage() + " From: " + pmEvent.getUser().getNick() + " fromNick: " + fromNick);
        // The nick comparison is exact and case-sensitive, and PMs from any other nick are ignored
        // here.
        if (pmEvent.getUser().getNick().contentEquals(fromNick)) {
            // Delivered off the UI thread, so the list change and adapter refresh are posted to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatList.add(pmEvent);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void adjustScreenSize(View v) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Minimum size is 90% of screen height and 98% of width, truncated by the cast; a 1920 by
        // 1080 screen gives 1728 and 1058.
        int height = (int) (metrics.heightPixels * 0.90F);
        int width = (int) (metrics.widthPixels * 0.98F);
        v.setMinimumHeight(height);
        v.setMinimumWidth(width);

    }

    /**
     * Reads chatList directly, so every change to it must be followed by notifyDataSetChanged.
     */
    public class PMAdapter extends BaseAdapter {
        LayoutInflater inflater;
        public PMAdapter() {
            Log.d("PMAdapter", "Private Message Adapter Initialized");
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return chatList.size();
        }

        @Override
        public Object getItem(int position) {
            return chatList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids are not stable when the list is replaced.
            return position;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (convertView == null) {
                // Each new row stores its holder as the tag, and recycled rows reuse it to skip
                // the lookups.
                convertView = inflater.inflate(R.layout.fragment_chat_item, null);
                holder = new ViewHolder();
                holder.nick = (TextView) convertView.findViewById(R.id.senderName);
                holder.message = (TextView) convertView.findViewById(R.id.message);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Event ev = chatList.get(i);
            // The row is filled according to the event's type: the sender's nick and text for a
            // received PM, or the cache event's author and message.
            if(ev instanceof PrivateMessageEvent){
                PrivateMessageEvent privateEvent = (PrivateMessageEvent)ev;
                holder.nick.setText(privateEvent.getUser().getNick());
                holder.message.setText(privateEvent.getMessage());
            }else if(ev instanceof PMCacheEvent){
                PMCacheEvent cacheEvent = (PMCacheEvent)ev;
                holder.nick.setText(cacheEvent.getBy());
                holder.message.setText(cacheEvent.getMessage());
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView nick;
            public TextView message;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
