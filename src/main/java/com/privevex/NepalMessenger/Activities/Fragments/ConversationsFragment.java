/*
 * Lists the nicks of open private conversations and shows, for each, the last message held for it
 * in the chat service's session map. The list is rebuilt from that map on every resume and on
 * every private message received between onStart and onStop, the only window in which this
 * fragment is registered as a listener. Tapping a row opens a PMFragment dialog for that nick and
 * records it in currentlyShowing; the dialog's close callback clears it again. While a dialog is
 * open, a private message from any other nick also pops up a MessageSlide.
 */
package com.privevex.NepalMessenger.Activities.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.privevex.NepalMessenger.Activities.MainActivity;
import com.privevex.NepalMessenger.Activities.MessageSlide;
import com.privevex.NepalMessenger.Controllers.ChatService;
import com.privevex.NepalMessenger.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.pircbotx.hooks.events.PrivateMessageEvent;

/**
 * Shows list of users connected with user for conversation
 */
public class ConversationsFragment extends Fragment implements ChatService.PrivateMsgInterface,
        PMFragment.OnClosePMListener {
    public static final String LOG_TAG = "UserListFragment";

    /**
     * Taken from the hosting MainActivity in onCreateView, which runs before onStart and onResume,
     * so those callbacks can use it.
     */
    ChatService chatService;

    /**
     * Filled from the session map's key set, so rows follow HashMap iteration order rather than
     * name or recency.
     */
    private ArrayList<String> userList;
    private ListView mUserListView;
    UserListAdapter mAdapter;

    NativeExpressAdView adView;
    FragmentManager fm;
    /**
     * Nick of the PM dialog currently open, or empty when none is open; compared against incoming
     * senders in onPrivateMessage.
     */
    String currentlyShowing="";

    public ConversationsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conv_fragment, container, false);
        mUserListView = (ListView) view.findViewById(R.id.user_list_rv);
        // Created only once, so the same list instance survives view recreation while the fragment
        // object lives.
        if(userList == null) {
            userList = new ArrayList<>();
        }
        mAdapter = new UserListAdapter();
        mUserListView.setAdapter(mAdapter);
        mUserListView.setOnItemClickListener(mAdapter);
        // The cast requires the host activity to be MainActivity.
        chatService = ((MainActivity) getActivity()).getChatService();
        adView =  (NativeExpressAdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);

        AdView mAdView = (AdView) view.findViewById(R.id.bottomBanner);
        AdRequest adRequest2 = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest2);

        // Child manager so the PM dialog belongs to this fragment and is shown through it from
        // onItemClick.
        fm = getChildFragmentManager();
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        HashMap convSessions = chatService.getChatSessions();
        userList.clear();
        // The native ad is only shown while there are no conversations at all.
        if(convSessions.keySet().size()>0) {
            userList.addAll(convSessions.keySet());
            mAdapter.notifyDataSetChanged();
            adView.setVisibility(View.GONE);
        }
        else{
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        chatService.addPMListener(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        chatService.removePMListener(this);
    }

    @Override
    public void onPrivateMessage(final PrivateMessageEvent event) {
        Log.d(LOG_TAG, "Recd pm");
        // The map is fetched on the calling thread, but its key set is read later inside the
        // UI-thread runnable, so the rows reflect the map at that moment.
        final HashMap convSessions = chatService.getChatSessions();
        // The list and adapter are only touched on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userList.clear();
                userList.addAll(convSessions.keySet());
                mAdapter.notifyDataSetChanged();
                // Now there is a conversation, so the native ad goes, as in onResume.
                adView.setVisibility(View.GONE);
            }
        });
        // Slides in only when a dialog is open for someone else: with a dialog open for "ram", a
        // message from "sita" slides in, one from "ram" does not, and with no dialog open nothing
        // slides in.
        if(!currentlyShowing.isEmpty() && !currentlyShowing.contentEquals(event.getUser().getNick()))
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageSlide.show(getActivity(), event);
                }
            });
        }
    }

    @Override
    public void onClosePMWindow() {
        // Called by the PMFragment when it closes, so later messages from that nick no longer
        // count as the open conversation.
        currentlyShowing="";
    }

    public class UserListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        public class ViewHolder {
            public TextView nickTv;
            public TextView lastMsgTv;
        }

        LayoutInflater inflater;

        public UserListAdapter(){
            Log.d("UAdapter","Convo Adapter Initialized");
            inflater = LayoutInflater.from(getActivity());
        }
        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public Object getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {

                // Inflated without a parent, so layout parameters from the root of the row layout
                // are not applied against the list.
                convertView = inflater.inflate(R.layout.conv_list_item, null);
                holder = new ViewHolder();

                holder.nickTv = (TextView) convertView.findViewById(R.id.nickTV);
                holder.lastMsgTv = (TextView)convertView.findViewById(R.id.lastMsg);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String nick = userList.get(position);
            holder.nickTv.setText(nick);

            // Session values are cast to PrivateMessageEvent, so the map must hold that type for
            // every nick key shown here.
            PrivateMessageEvent event = (PrivateMessageEvent)chatService.getChatSessions().get(nick);
            holder.lastMsgTv.setText(event.getMessage());
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
            // The position indexes userList directly, matching getItem.
            String nick = userList.get(pos);
            PMFragment dialog = new PMFragment();
            Bundle args = new Bundle();
            args.putString("FROM_NICK",nick);
            dialog.setArguments(args);
            dialog.setmPMCloseListener(ConversationsFragment.this);
            dialog.show(fm,"PMDialog");
            // Set after show so the new dialog's nick suppresses the slide-in for its own
            // messages.
            currentlyShowing = nick;
        }
    }
}
