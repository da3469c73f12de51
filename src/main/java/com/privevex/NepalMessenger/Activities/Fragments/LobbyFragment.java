/*
 * Shows the lobby channel feed as a list of IRC events and sends typed messages to the current
 * channel. On view creation it seeds the list with events cached by the chat service, then
 * registers as the service's relay adapter; until onDestroyView, each channel callback appends its
 * event to chatList on the UI thread and refreshes the adapter. The send button sends through the
 * service and appends a locally built MessageEvent for the user's own line. getView picks the row
 * text and background by event type, and CachedEvent rows by their numeric type code. Private
 * messages are never added to the feed; they only trigger a slide-in notice.
 */
package com.privevex.NepalMessenger.Activities.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.privevex.NepalMessenger.Activities.MainActivity;
import com.privevex.NepalMessenger.Activities.MessageSlide;
import com.privevex.NepalMessenger.Adapters.CachedEvent;
import com.privevex.NepalMessenger.Controllers.ChatService;
import com.privevex.NepalMessenger.R;

import java.util.ArrayList;

import org.pircbotx.Channel;
import org.pircbotx.hooks.Event;
import org.pircbotx.hooks.events.HalfOpEvent;
import org.pircbotx.hooks.events.JoinEvent;
import org.pircbotx.hooks.events.KickEvent;
import org.pircbotx.hooks.events.MessageEvent;
import org.pircbotx.hooks.events.NickChangeEvent;
import org.pircbotx.hooks.events.NoticeEvent;
import org.pircbotx.hooks.events.OpEvent;
import org.pircbotx.hooks.events.OwnerEvent;
import org.pircbotx.hooks.events.PartEvent;
import org.pircbotx.hooks.events.PrivateMessageEvent;
import org.pircbotx.hooks.events.QuitEvent;
import org.pircbotx.hooks.events.SuperOpEvent;
import org.pircbotx.hooks.events.UserModeEvent;
import org.pircbotx.hooks.events.VoiceEvent;

/**
 * Lobby Fragment showing the chat messages in default viewing channel
 */
public class LobbyFragment extends Fragment implements ChatService.ChatRelayInterface {

    public static final String LOG_TAG = "UserListFragment";

    ChatService chatService;

    /**
     * Holds both live pircbotx events and CachedEvent entries from the service's lobby cache;
     * getView tells them apart with instanceof.
     */
    private ArrayList<Event> chatList;
    private ListView chatListView;
    LobbyMessageAdapter mAdapter;
    EditText message;
    /**
     * Fetched from the service on the first send that finds it null, then reused for later sends.
     */
    Channel curChannel;

    public LobbyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        chatListView = (ListView) view.findViewById(R.id.chat_list_rv);
        // Created only once, so the list instance outlives the view and is shared by every adapter
        // built here.
        if (chatList == null) {
            chatList = new ArrayList<>();
        }
        mAdapter = new LobbyMessageAdapter();
        chatListView.setAdapter(mAdapter);
        chatService = ((MainActivity) getActivity()).getChatService();
        // Events the service kept while no relay adapter was registered, rendered through the
        // CachedEvent branch of getView.
        ArrayList<CachedEvent> cache = chatService.getLobbyCache();
        if(cache!=null && cache.size()>0){
            chatList.addAll(cache);
            mAdapter.notifyDataSetChanged();
        }
        // From here on, until onDestroyView, the service delivers channel events to this
        // fragment's callbacks.
        chatService.setRelayAdapter(this);
        message = (EditText) view.findViewById(R.id.msgEdit);
        ImageButton sendmsg = (ImageButton) view.findViewById(R.id.sendButton);
        sendmsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = message.getText().toString();
                // Resolved lazily here rather than in onCreateView, so a channel joined after the
                // view was built can still be used.
                if(curChannel==null){
                    curChannel = chatService.getCurrentChannel();
                }
                // An empty box or a still-unknown channel sends nothing; the text is cleared
                // afterwards in every case, so typing "hi" before any channel is known simply
                // discards it.
                if(!msg.isEmpty() && curChannel!=null) {
                    Log.d("MessageSender", "Message: " + msg + " Sent To: " + curChannel.getName());
                    chatService.sendMessage(curChannel.getName(), msg);
                    // Built with the client's own bot user as sender, so the row shows the user's
                    // own nick like any other chat line.
                    MessageEvent me = new MessageEvent(chatService.ircClient, curChannel, chatService.ircClient.getUserBot(), msg);
                    chatList.add(me);
                    mAdapter.notifyDataSetChanged();
                }
                message.setText("");
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Until the next onCreateView registers again, channel events go to the lobby cache.
        chatService.setRelayAdapter(null);
    }


    @Override
    public void onLobbyMessage(final MessageEvent event) {
        // Callbacks may arrive off the UI thread, so appending and notifying are posted to it; the
        // list is only mutated there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatList.add(event);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onNotice(final NoticeEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatList.add(event);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onJoin(final JoinEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatList.add(event);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPart(final PartEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatList.add(event);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPrivateMessage(final PrivateMessageEvent event) {
        // no slide-in while fragment index 2 is the current one
        if(  ((MainActivity) getActivity()).getCurrentFragment()!=2 ){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageSlide.show(getActivity(),event);
                }
            });
        }
    }

    @Override
    public void onQuit(final QuitEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatList.add(event);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onKicked(final KickEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatList.add(event);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Accepts any Event. getView renders SuperOp, Op, HalfOp, Owner, Voice and user mode events
     * with text. Another type keeps whatever text the recycled row last showed.
     */
    @Override
    public void onUserMode(final Event event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatList.add(event);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onNickChanged(final NickChangeEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatList.add(event);
                mAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Renders chatList rows; each entry maps to one row, with positions doubling as ids.
     */
    public class LobbyMessageAdapter extends BaseAdapter {

        public class ViewHolder {
            public TextView nick;
            public TextView message;
            public boolean loadedAd;
        }

        LayoutInflater inflater;

        public LobbyMessageAdapter(){
            Log.d("LMAdapter","Lobby Message Adapter Initialized");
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The holder is created once per inflated row and reused through the view tag, so each
            // branch below must set every field it relies on.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.ad_item_list, null);

                holder = new ViewHolder();
                holder.nick = (TextView) convertView.findViewById(R.id.senderName);
                holder.message = (TextView) convertView.findViewById(R.id.message);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Object obj = chatList.get(position);
            // Chat lines get the rounded white background; every notice-style branch uses the
            // transparent colour instead.
            if(obj instanceof MessageEvent) {
                MessageEvent me = (MessageEvent)obj;
                holder.nick.setText(me.getUser().getNick());
                holder.message.setText(me.getMessage());
                convertView.setBackgroundResource(R.drawable.white_round);
            }
            else if(obj instanceof NoticeEvent){
                NoticeEvent me = (NoticeEvent)obj;
                holder.nick.setText("NOTICE");
                holder.message.setText(me.getMessage());
                convertView.setBackgroundResource(R.color.tp);
            }
            else if(obj instanceof JoinEvent){
                JoinEvent me = (JoinEvent) obj;
                holder.nick.setText("NOTICE");
                // Built from the event's user and channel, giving text such as "ram has joined the
                // channel #nepal".
                holder.message.setText(me.getUser().getNick() + " has joined the channel " + me.getChannel().getName());
                convertView.setBackgroundResource(R.color.tp);
            }
            else if(obj instanceof PartEvent){
                PartEvent me = (PartEvent) obj;
                holder.nick.setText("NOTICE");
                holder.message.setText(me.getUser().getNick() +" has parted the channel " + me.getChannel().getName());
                convertView.setBackgroundResource(R.color.tp);
            }
            else if(obj instanceof QuitEvent){
                QuitEvent me = (QuitEvent) obj;
                holder.nick.setText("NOTICE");
                // The reason is shown inside the parentheses as the event reports it.
                holder.message.setText(me.getUser().getNick() + " has quit.(Reason: " + me.getReason() + " )");
                convertView.setBackgroundResource(R.color.tp);
            }
            else if(obj instanceof KickEvent){
                KickEvent me = (KickEvent) obj;
                holder.nick.setText("NOTICE");
                // Uses the recipient, the kicked user, not the user who issued the kick.
                holder.message.setText( me.getRecipient().getNick() + " was kicked from " +me.getChannel().getName() + ". (Reason: " + me.getReason() + " )");
                convertView.setBackgroundResource(R.color.tp);
            }
            else if(obj instanceof SuperOpEvent){
                SuperOpEvent me = (SuperOpEvent) obj;
                String str = "taken Super Op from ";
                holder.nick.setText("NOTICE");
                // The flag picks the verb: when "a" grants the mode to "b" the row reads "a has
                // given Super Op to b", otherwise "a has taken Super Op from b".
                if(me.isSuperOp()){
                    str = "given Super Op to ";
                }
                holder.message.setText( me.getUser().getNick() +" has " + str + me.getRecipient().getNick());
                convertView.setBackgroundResource(R.color.tp);
            }
            else if(obj instanceof OpEvent){
                OpEvent me = (OpEvent) obj;
                String str = "taken Op from ";
                holder.nick.setText("NOTICE");
                // Same pattern as Super Op, driven by isOp.
                if(me.isOp()){
                    str = "given Op to ";
                }
                holder.message.setText(me.getUser().getNick() +" has " + str + me.getRecipient().getNick());
                convertView.setBackgroundResource(R.color.tp);
            }
            else if(obj instanceof HalfOpEvent){
                HalfOpEvent me = (HalfOpEvent) obj;
                String str = "taken half Op from ";
                holder.nick.setText("NOTICE");
                // Same pattern, driven by isHalfOp.
                if(me.isHalfOp()){
                    str = "given half Op to ";
                }
                holder.message.setText( me.getUser().getNick() + " has " + str + me.getRecipient().getNick());
                convertView.setBackgroundResource(R.color.tp);
            }
            else if(obj instanceof OwnerEvent){
                OwnerEvent me = (OwnerEvent) obj;
                String str = "taken owner from ";
                holder.nick.setText("NOTICE");
                // Same pattern, driven by isOwner.
                if(me.isOwner()){
                    str = "given owner to ";
                }
                holder.message.setText( me.getUser().getNick() + " has " + str + me.getRecipient().getNick());
                convertView.setBackgroundResource(R.color.tp);
            }
            else if(obj instanceof VoiceEvent){
                VoiceEvent me = (VoiceEvent) obj;
                String str = "taken voice from ";
                holder.nick.setText("NOTICE");
                // Same pattern, driven by hasVoice.
                if(me.hasVoice()){
                    str = "given voice to ";
                }
                holder.message.setText(me.getUser().getNick() + " has " + str + me.getRecipient().getNick());
                convertView.setBackgroundResource(R.color.tp);
            }
            else if(obj instanceof NickChangeEvent){
                NickChangeEvent me = (NickChangeEvent) obj;
                holder.nick.setText("NOTICE");
                // Shows old and new nick, for example "ram is now known as ram2".
                holder.message.setText( me.getOldNick() + " is now known as " + me.getNewNick());
                convertView.setBackgroundResource(R.color.tp);
            }
            else if(obj instanceof UserModeEvent){
                // As ChatService writes it to the lobby cache.
                UserModeEvent me = (UserModeEvent) obj;
                holder.nick.setText("NOTICE");
                holder.message.setText(me.getUser().getNick() + " sets mode " + me.getMode());
                convertView.setBackgroundResource(R.color.tp);
            }
            else if(obj instanceof CachedEvent){
                CachedEvent ce = (CachedEvent) obj;
                // Type 0 is an ordinary chat line with the sender in getBy; other codes render as
                // notices.
                if(ce.getType()==0){
                    holder.nick.setText(ce.getBy());
                    holder.message.setText(ce.getMessage());
                    convertView.setBackgroundResource(R.drawable.white_round);
                }
                else{
                    holder.nick.setText("NOTICE");
                    convertView.setBackgroundResource(R.color.tp);
                    // Codes 1 to 4 mean notice text, join, part and quit, with getMessage holding
                    // the quit reason; any other code leaves the message field with whatever a
                    // recycled row last showed.
                    if(ce.getType() == 1){
                        holder.message.setText(ce.getMessage());
                    }
                    else if(ce.getType() ==2){
                        holder.message.setText(ce.getBy() + " has joined the channel " + ce.getChannel());
                    }
                    else if(ce.getType() ==3){
                        holder.message.setText(ce.getBy() +" has parted the channel " + ce.getChannel());
                    }
                    else if(ce.getType() ==4){
                        holder.message.setText(ce.getBy() + " has quit.(Reason: " + ce.getMessage() + " )");
                    }
                }
            }
            // Computed as a float, only to decide which log line to write: position 20 gives 0.0
            // and logs "Loading", position 23 gives 3.0 and logs "Not Loading".
            float remainder = position%10;
            if(remainder==0){
                Log.d("REM",remainder+" Loading and showing ad for "+position);
            }
            else{
                Log.d("REM",remainder+" Not Loading and showing ad for "+position);
            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

}
