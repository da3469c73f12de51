/*
 * Keeps one IRC connection to the app's default channel alive inside an Android service, using
 * PircBotX over TLS. A start intent carries the nick and an optional NickServ password. startIRC
 * builds the configuration and runs the blocking startBot on its own thread. The inner listener
 * handles each IRC event off the main thread. Most handlers pass the event to the registered UI
 * callbacks, or, when no relay adapter is set, write a pipe-delimited line into ChatCache.
 * Connection state reaches the UI as local broadcasts and notifications. Bound clients get the
 * instance through LocalBinder; its public methods use ircClient, so they need a start command
 * first.
 */
package com.privevex.NepalMessenger.Controllers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.privevex.NepalMessenger.Activities.LoginActivity;
import com.privevex.NepalMessenger.Activities.MainActivity;
import com.privevex.NepalMessenger.Adapters.CachedEvent;
import com.privevex.NepalMessenger.Adapters.PMCacheEvent;
import com.privevex.NepalMessenger.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocketFactory;

import org.pircbotx.Channel;
import org.pircbotx.Configuration;
import org.pircbotx.PircBotX;
import org.pircbotx.User;
import org.pircbotx.exception.IrcException;
import org.pircbotx.hooks.Event;
import org.pircbotx.hooks.ListenerAdapter;
import org.pircbotx.hooks.events.ConnectEvent;
import org.pircbotx.hooks.events.DisconnectEvent;
import org.pircbotx.hooks.events.HalfOpEvent;
import org.pircbotx.hooks.events.JoinEvent;
import org.pircbotx.hooks.events.KickEvent;
import org.pircbotx.hooks.events.MessageEvent;
import org.pircbotx.hooks.events.MotdEvent;
import org.pircbotx.hooks.events.NickChangeEvent;
import org.pircbotx.hooks.events.NoticeEvent;
import org.pircbotx.hooks.events.OpEvent;
import org.pircbotx.hooks.events.OwnerEvent;
import org.pircbotx.hooks.events.PartEvent;
import org.pircbotx.hooks.events.PrivateMessageEvent;
import org.pircbotx.hooks.events.QuitEvent;
import org.pircbotx.hooks.events.SetChannelBanEvent;
import org.pircbotx.hooks.events.SuperOpEvent;
import org.pircbotx.hooks.events.UserListEvent;
import org.pircbotx.hooks.events.UserModeEvent;
import org.pircbotx.hooks.events.VoiceEvent;
import org.pircbotx.hooks.types.GenericMessageEvent;

public class ChatService extends Service{
    private static final String LOG_TAG = "ChatService";
    /**
     * Notification id used both for the foreground "connected" notification and for the
     * "disconnected" one, so the second takes the place of the first.
     */
    public static int MASTER_NOTIF = 1000;
    /**
     * Auto-joined at connect and joined again by rejoinChannel.
     */
    private static final String DEF_CHANNEL = "#Nepal";
    /**
     * Action of every local broadcast from this service; BC_MSG holds CONNECTED, DISCONNECTED,
     * BANNED or CONNECTION_ERROR, and BC_ERROR is filled only for CONNECTION_ERROR.
     */
    public static final String BROADCAST_NAME = "com.privevex.nepalmessenger.broadcast";

    public static final String BC_MSG = "BC_MSG";
    public static final String BC_ERROR = "BC_ERROR";

    /**
     * Static so other components can read it without a reference; set by onBind and onRebind,
     * cleared by onUnbind, which Android calls once all clients have unbound.
     */
    public static boolean bound;
    /**
     * Set when this client's own user is kicked and reset when that user joins again.
     */
    private static boolean isKicked;
    private ChatRelayInterface relayer;
    private ModEventsInterface modrelayer;

    private UserEventsInterface usereventsrelayer;
    /**
     * The listener thread iterates over this list while UI code may add or remove entries;
     * copy-on-write iteration works on a snapshot and does not throw
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<PrivateMsgInterface> pmListeners = new CopyOnWriteArrayList<>();
    private Thread serverThread;
    private Channel currentChannel;

    /**
     * Sent as the QUIT reason by quitService; setQuitMsg replaces it.
     */
    String quitMsg = "Nepal Chat Android v4.0: Download via Google Play";

    /**
     * Created in onCreate, which runs on the main thread, so runnables posted here run on the main
     * thread.
     */
    Handler mHandler;

    /**
     * Keyed by sender nick; each new private message from a nick replaces the stored event for
     * that nick.
     */
    HashMap<String, Event> chatSessions = new HashMap<>();

    //To Pull Data from UserListEvent
    UserListEvent lastUserlistEvent;

    /**
     * Assigned in startIRC.
     */
    Context context;

    public static boolean isKicked() {
        return isKicked;
    }

    /**
     * Null until startIRC runs, and replaced by each start command.
     */
    public PircBotX ircClient;

    /**
     * Returned from onBind; clients in the same process cast the IBinder to reach the running
     * service.
     */
    public class LocalBinder extends Binder {
        public ChatService getService() {
            // Return this service instance so bound clients can call its public methods
            return ChatService.this;
        }
    }

    /**
     * Every registered listener gets each private message; when none is registered, a notification
     * is shown instead.
     */
    public interface PrivateMsgInterface{
        void onPrivateMessage(PrivateMessageEvent event);
    }

    /**
     * Called only for kicks whose recipient is this client's own user.
     */
    public interface ModEventsInterface{
        void onUserKicked(KickEvent event);
    }

    /**
     * Passing null switches the lobby-type handlers back to writing into chatCache.
     */
    public void setRelayAdapter(ChatRelayInterface relayer){
        this.relayer = relayer;
    }

    public void setUserEventAdapter(UserEventsInterface usereventsrelayer){
        this.usereventsrelayer = usereventsrelayer;
    }

    /**
     * The list allows duplicates, so adding the same listener twice makes it receive each message
     * twice; remove drops one occurrence.
     */
    public void addPMListener(PrivateMsgInterface pmi){
        pmListeners.add(pmi);
    }

    public void removePMListener(PrivateMsgInterface pmi){
        pmListeners.remove(pmi);
    }

    public void setModEventAdapter(ModEventsInterface modrelayer){
        this.modrelayer = modrelayer;
    }

    public UserListEvent getLastUserlistEvent(){
        return lastUserlistEvent;
    }

    /**
     * Once the server confirms, onJoin for the own user resets isKicked and updates
     * currentChannel.
     */
    public void rejoinChannel(){
        ircClient.sendIRC().joinChannel(DEF_CHANNEL);
    }

    public void setQuitMsg(String m){
        this.quitMsg = m;
    }

    /**
     * rawLineNow writes the line at once on the calling thread and skips PircBotX's outgoing
     * message delay.
     */
    public void setGreetMsg(String s){
        ircClient.sendRaw().rawLineNow("NS SET GREET " + s);
    }

    public void registerNick(String nick, String pass){
        ircClient.sendRaw().rawLineNow("NS REGISTER " + nick + " " + pass);
    }

    public void changeNick(String s){
        ircClient.sendIRC().changeNick(s);
    }

    /**
     * The QUIT is sent on a new thread because it writes to the socket. The foreground
     * notification is removed and the service stopped only after quitServer returns.
     */
    public void quitService(){
        Thread quitThread = new Thread(){
            @Override
            public void run() {
                ircClient.sendIRC().quitServer(quitMsg);
                stopForeground(true);
                stopSelf();
            }
        };

        quitThread.start();
    }

    /**
     * Each call starts its own thread, so two quick calls are not ordered against each other.
     */
    public void sendMessage(final String to, final String message){
        Thread message_invoker = new Thread(){
            @Override
            public void run() {
                ircClient.sendIRC().message(to, message);
            }
        };

        message_invoker.start();
    }

    /**
     * Null until the own user has joined a channel.
     */
    public Channel getCurrentChannel() {
        return currentChannel;
    }

    /**
     * True while the connection thread runs: from the start of a login until it fails or the
     * connection ends.
     */
    public boolean isBotRunning() {
        return serverThread != null && serverThread.isAlive();
    }

    /**
     * Returns the live map, not a copy, so callers see later updates made on the listener thread.
     */
    public HashMap getChatSessions(){
        return chatSessions;
    }

    public ChatService() {

    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Shared cache instance. Lobby lines go here when no relay adapter is set, and every private
     * message is written here.
     */
    ChatCache chatCache = ChatCache.getInstance(this);

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // Returning true makes Android call onRebind, not onBind, when a client binds again after
        // all had unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(LOG_TAG, "ChatService Started");
        startIRC(intent);
        return START_NOT_STICKY;
    }

    private void startIRC(Intent intent) {
        context = this;

        Configuration.Builder builder;

        String nick = intent.getStringExtra("NICK");
        // Defaults to empty so the isEmpty test below can tell "no password" apart.
        String pass = "";

        if(intent.hasExtra("PASS"))
            pass = intent.getStringExtra("PASS");

        // Port 6697 with the default SSL socket factory gives a TLS connection. Auto nick change
        // lets PircBotX pick another nick when the requested one is in use. For nick "ram" the
        // login becomes "ram.nepalchat".
        builder = new Configuration.Builder()
                .setServer("irc.chatnetwork.example", 6697)
                .setSocketFactory(SSLSocketFactory.getDefault())
                .setName(nick)
                .setRealName("Nepal Chat - Android App v4.0")
                .setLogin(nick + ".nepalchat")
                .setAutoNickChange(true)
                .addAutoJoinChannel(DEF_CHANNEL)
                .addListener(new IRCListener());

        // Only a non-empty password is handed to PircBotX for NickServ identification after
        // connect.
        if(!pass.isEmpty())
            builder.setNickservPassword(pass);

        Configuration configuration = builder.buildConfiguration();
        ircClient = new PircBotX(configuration);
        Log.d(LOG_TAG, "Starting Bot...");

        //Thread for the server connection
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // startBot blocks until the connection ends, which keeps this thread alive as
                    // long as the bot runs.
                    ircClient.startBot();
                } catch (IrcException e) {
                    e.printStackTrace();
                    // The IrcException message is forwarded as-is, while an IOException is
                    // reported with fixed text.
                    sendConnectErrorBC(e.getMessage());

                } catch (IOException e) {
                    e.printStackTrace();
                    sendConnectErrorBC("Could not connect to the server");
                }

            }
        });

        serverThread.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    /**
     * Runs on the connection thread; LocalBroadcastManager delivers to registered receivers on the
     * main thread.
     */
    private void sendConnectErrorBC(String s){
        Intent intent = new Intent(BROADCAST_NAME);
        intent.putExtra(BC_MSG, "CONNECTION_ERROR");
        intent.putExtra(BC_ERROR, s);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Builds the ongoing notification that startForeground shows while connected; tapping it opens
     * MainActivity.
     */
    private Notification getMasterNotification(String nick){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_nepal_chat)
                .setContentTitle(getText(R.string.app_name))
                .setContentText("Connected as " + nick);

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // Flags are added after build so the user cannot swipe the notification away while the
        // connection lives.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE;
        return notification;
    }

    /**
     * PircBotX calls these handlers off the main thread, which is why notifications are posted
     * through mHandler. Cached lobby lines start with a type code: 0 channel message, 1 notice or
     * system text, 2 join, 3 part, 4 quit.
     */
    private class IRCListener extends ListenerAdapter {
        @Override
        public void onMessage(MessageEvent event) throws Exception {
            try {
                if(relayer != null)
                    relayer.onLobbyMessage(event);
                else{
                    // Example: "hello" from ram in #Nepal is cached as "0|#Nepal|ram|hello".
                    String message =  "0|" + event.getChannel().getName() +
                            "|" + event.getUser().getNick() + "|" + event.getMessage();
                    chatCache.writeToLobby(message);
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onMotd(MotdEvent event) throws Exception {}

        @Override
        public void onGenericMessage(GenericMessageEvent event) {

        }

        @Override
        public void onNotice(NoticeEvent event) throws Exception {
            try{
                if(relayer != null)
                    relayer.onNotice(event);
                else{
                    // A notice has no channel here, so the literal CHANNEL fills the channel
                    // field, giving lines like "1|CHANNEL|ram|text".
                    String message = "1|CHANNEL" + "|" + event.getUser().getNick()
                            + "|" + event.getMessage();
                    chatCache.writeToLobby(message);
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onPrivateMessage(PrivateMessageEvent event) throws Exception {
            // Unlike the lobby handlers, this one has no try block, and the message is cached and
            // recorded in chatSessions whether or not a relay adapter is set.
            super.onPrivateMessage(event);

            String pm_user = event.getUser().getNick();
            chatSessions.put(pm_user, event);
            // Example: "hi" from ram is stored as "ram|hi". The cache key pairs the sender's nick
            // with this client's real name from the configuration.
            String message = pm_user + "|" + event.getMessage();

            chatCache.writePrivateMsg(pm_user, ircClient.getUserBot().getRealName(), message);


            // Open private chat screens get the message directly and no notification is shown; the
            // relay adapter below is called in both cases.
            if(pmListeners.size() > 0){
                for(PrivateMsgInterface pmi: pmListeners){
                    pmi.onPrivateMessage(event);
                }
            }else
                notifyPM(event);

            if(relayer != null)
                relayer.onPrivateMessage(event);
        }

        /**
         * Builds and posts the notification on the main thread through mHandler; tapping it opens
         * MainActivity with the PRIVATE_MESSAGE_NOTIF extra.
         */
        private void notifyPM(final PrivateMessageEvent event){
            Log.d(LOG_TAG, "Inside notifyPM");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(ChatService.this)
                            .setSmallIcon(R.drawable.ic_notif_msg)
                            .setContentTitle(event.getUser().getNick())
                            .setContentText(event.getMessage())
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                    Intent intent = new Intent(ChatService.this, MainActivity.class);
                    intent.putExtra("PRIVATE_MESSAGE_NOTIF", true);

                    // Request code 1: under 0, the connected notification's PendingIntent, which
                    // lacks the extra, would be handed back.
                    PendingIntent pendingIntent = PendingIntent.getActivity(ChatService.this, 1, intent, 0);
                    builder.setContentIntent(pendingIntent);

                    Notification notification = builder.build();

                    NotificationManager noti_manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // The id comes from the sender's user id, so each sender gets its own
                    // notification, and a new message from the same sender replaces the last one.
                    noti_manager.notify(event.getUser().getUserId().hashCode(), notification);

                    Log.d(LOG_TAG, "Notification shown!");
                }
            });
        }

        @Override
        public void onConnect(ConnectEvent event) throws Exception {
            super.onConnect(event);
            // The nick shown is the one the server accepted, which can differ from the requested
            // nick after an automatic nick change.
            startForeground(MASTER_NOTIF, getMasterNotification(ircClient.getUserBot().getNick()));

            Intent intent = new Intent(BROADCAST_NAME);
            intent.putExtra(BC_MSG, "CONNECTED");

            LocalBroadcastManager.getInstance(ChatService.this).sendBroadcast(intent);
        }

        @Override
        public void onDisconnect(DisconnectEvent event) throws Exception {
            // Reports DISCONNECTED to the UI and stops the service.
            super.onDisconnect(event);
            Intent intent = new Intent(BROADCAST_NAME);
            intent.putExtra(BC_MSG, "DISCONNECTED");

            LocalBroadcastManager.getInstance(ChatService.this).sendBroadcast(intent);

            // stopForeground(true) must come before showing the disconnected notification: both
            // use MASTER_NOTIF, so removing the foreground notification afterwards would cancel
            // the new one.
            stopForeground(true);
            showDisconnectedNotification();
            stopSelf();
        }

        @Override
        public void onUserList(UserListEvent event) throws Exception {
            super.onUserList(event);
            Log.d("UserListEvent", "User list has arrived!");
            if (usereventsrelayer != null){
                usereventsrelayer.onUserListEvent(event);
            } else
                Log.d("OnUserList", "Listener is null!");
            // Kept after relaying so a screen that attaches later can read the latest list through
            // getLastUserlistEvent.
            lastUserlistEvent = event;
        }

        @Override
        public void onJoin(JoinEvent event) throws Exception {
            super.onJoin(event);

            try{
                // Own state is updated before the callbacks, so they already see the new channel
                // and the cleared kick flag.
                if(event.getUser().equals(ircClient.getUserBot())){
                    isKicked = false;
                    currentChannel = event.getChannel();
                }

                if (usereventsrelayer != null){
                    usereventsrelayer.onJoin(event);
                }
                if(relayer != null)
                    relayer.onJoin(event);
                else{
                    // Example: ram joining #Nepal is cached as "2|#Nepal|ram".
                    String message = "2|" + event.getChannel().getName() + "|" + event.getUser().getNick();
                    chatCache.writeToLobby(message);
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        public void onPart(PartEvent event) throws Exception {
            super.onPart(event);
            if (usereventsrelayer != null){
                usereventsrelayer.onPart(event);
            }

            if(relayer != null)
                relayer.onPart(event);
            else{
                // Example: ram leaving #Nepal is cached as "3|#Nepal|ram".
                String message = "3|" + event.getChannel().getName() + "|" + event.getUser().getNick();
                chatCache.writeToLobby(message);
            }
        }

        @Override
        public void onQuit(QuitEvent event) throws Exception {
            super.onQuit(event);

            if (usereventsrelayer != null){
                usereventsrelayer.onQuit(event);
            }

            if(relayer != null)
                relayer.onQuit(event);
            else{
                // A quit is not tied to a channel, so CHANNEL fills that field and the reason is
                // the fourth field, e.g. "4|CHANNEL|ram|bye".
                String message = "4|CHANNEL" + "|" + event.getUser().getNick() + "|" + event.getReason();
                chatCache.writeToLobby(message);
            }

        }

        @Override
        public void onKick(KickEvent event) throws Exception {
            super.onKick(event);

            // Only a kick of this client's own user sets the flag and reaches modrelayer. All
            // kicks reach the user list and are still relayed or cached.
            if(event.getRecipient().equals(ircClient.getUserBot())){
                isKicked = true;

                if(modrelayer != null)
                    modrelayer.onUserKicked(event);
            }

            if (usereventsrelayer != null)
                usereventsrelayer.onKicked(event);

            if (relayer != null)
                relayer.onKicked(event);
            else{
                // The kicking operator is the sender field, e.g. "1|CHANNEL|op1|ram was kicked
                // from #Nepal (spam)".
                String message = "1|CHANNEL" + "|" + event.getUser().getNick()
                        + "|" + event.getRecipient().getNick()
                        + " was kicked from "+ event.getChannel().getName()
                        + " (" + event.getReason() + ")";

                chatCache.writeToLobby(message);
            }
        }

        @Override
        public void onOwner(OwnerEvent event) throws Exception {
            super.onOwner(event);
            if(relayer != null){
                relayer.onUserMode(event);
            }else{
                // The event's user is the one who changed the mode, e.g. "1|CHANNEL|op1|op1 has
                // given owner to ram".
                String mode = event.isOwner() ? "given owner to " : "taken owner from ";
                String message = "1|CHANNEL" + "|" + event.getUser().getNick()
                        + "|" + event.getUser().getNick() + " has "+ mode + event.getRecipient().getNick();

                chatCache.writeToLobby(message);
            }
            if (usereventsrelayer != null)
                usereventsrelayer.onUserMode();
        }

        @Override
        public void onSuperOp(SuperOpEvent event) throws Exception {
            super.onSuperOp(event);
            if(relayer != null){
                relayer.onUserMode(event);
            }else{
                // Same line format as the owner case, with Super Op wording.
                String mode = event.isSuperOp() ? "given Super Op to " : "taken Super Op from ";
                String message = "1|CHANNEL" + "|" + event.getUser().getNick()
                        + "|" + event.getUser().getNick() + " has "+ mode + event.getRecipient().getNick();

                chatCache.writeToLobby(message);
            }
        }

        @Override
        public void onOp(OpEvent event) throws Exception {
            super.onOp(event);

            if(relayer != null){
                relayer.onUserMode(event);
            }else{
                // Same line format as the owner case, with Op wording.
                String mode = event.isOp() ? "given Op to " : "taken Op from ";
                String message = "1|CHANNEL" + "|" + event.getUser().getNick()
                        + "|" + event.getUser().getNick() + " has "+ mode + event.getRecipient().getNick();

                chatCache.writeToLobby(message);
            }

            if (usereventsrelayer != null)
                usereventsrelayer.onUserMode();
        }

        @Override
        public void onHalfOp(HalfOpEvent event) throws Exception {
            super.onHalfOp(event);

            if(relayer != null){
                relayer.onUserMode(event);
            }else{
                // Same line format as the owner case, with half Op wording.
                String mode = event.isHalfOp() ? "given half Op to " : "taken half Op from ";
                String message = "1|CHANNEL" + "|" + event.getUser().getNick()
                        + "|" + event.getUser().getNick() + " has "+ mode + event.getRecipient().getNick();

                chatCache.writeToLobby(message);
            }
            if (usereventsrelayer != null)
                usereventsrelayer.onUserMode();
        }

        @Override
        public void onVoice(VoiceEvent event) throws Exception {
            super.onVoice(event);

            if(relayer != null) {
                relayer.onUserMode(event);
            }else{
                // Same line format as the owner case, with voice wording.
                String mode = event.hasVoice() ? "given voice to " : "taken voice from ";
                String message = "1|CHANNEL" + "|" + event.getUser().getNick()
                        + "|" + event.getUser().getNick() + " has "+ mode + event.getRecipient().getNick();

                chatCache.writeToLobby(message);
            }
            if (usereventsrelayer != null)
                usereventsrelayer.onUserMode();
        }

        @Override
        public void onNickChange(NickChangeEvent event) throws Exception {
            super.onNickChange(event);
            if(relayer != null)
                relayer.onNickChanged(event);
            else{
                // Example: "1|CHANNEL|ram2|ram is now known as ram2"; the sender field is read
                // from the event's user.
                String message = "1|CHANNEL" + "|" + event.getUser().getNick()
                        + "|" + event.getOldNick() + " is now known as " + event.getNewNick();

                chatCache.writeToLobby(message);
            }
            if (usereventsrelayer != null)
                usereventsrelayer.onNickChanged();
        }

        @Override
        public void onSetChannelBan(SetChannelBanEvent event) throws Exception {
            super.onSetChannelBan(event);
            // Acts only when the ban mask (IRC wildcards * and ?) covers this client's own
            // nick!login@host; the event's user is the op who set it. That case is handled like a
            // disconnect.
            User self = ircClient.getUserBot();
            // Each literal run is quoted with \Q…\E, * becomes .* and ? becomes a single dot.
            // Example: "ram*!*@*" becomes "\Qram\E.*\Q!\E.*\Q@\E.*\Q\E", which matches
            // "ram2!ram2.nepalchat@somehost".
            String mask = "\\Q" + event.getHostmask().replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E";
            if((self.getNick() + "!" + self.getLogin() + "@" + self.getHostmask()).matches("(?i)" + mask)){
                Intent intent = new Intent(BROADCAST_NAME);
                intent.putExtra(BC_MSG, "BANNED");

                LocalBroadcastManager.getInstance(ChatService.this).sendBroadcast(intent);
                // Same order as onDisconnect: the foreground notification is removed before the
                // disconnected one is shown under the same id.
                stopForeground(true);

                showDisconnectedNotification();
                stopSelf();
            }

        }

        @Override
        public void onUserMode(UserModeEvent event) throws Exception {
            super.onUserMode(event);
            if(relayer != null)
                relayer.onUserMode(event);
            else{
                // Example: "1|CHANNEL|ram|ram sets mode +i", where the mode string comes straight
                // from the event.
                String message = "1|CHANNEL" + "|" + event.getUser().getNick()
                        + "|" + event.getUser().getNick() + " sets mode " + event.getMode();
                chatCache.writeToLobby(message);
            }
            if (usereventsrelayer != null)
                usereventsrelayer.onUserMode();
        }
    }

    /**
     * Set by the screen showing the lobby. While it is set, lobby-type events go here instead of
     * into chatCache, and all mode changes share onUserMode with the generic Event type.
     */
    public interface ChatRelayInterface {

        void onLobbyMessage(MessageEvent msgEvent);

        void onPrivateMessage(PrivateMessageEvent pmEvent);

        void onNotice(NoticeEvent noticeEvent);

        void onJoin(JoinEvent event);

        void onPart(PartEvent event);

        void onQuit(QuitEvent event);

        void onKicked(KickEvent event);

        void onUserMode(Event event);

        void onNickChanged(NickChangeEvent event);
    }

    /**
     * Receives membership changes so a user list can be kept current; onUserMode and onNickChanged
     * carry no event, so the listener has to read the channel state again itself.
     */
    public interface UserEventsInterface{
        void onJoin(JoinEvent event);

        void onPart(PartEvent event);

        void onQuit(QuitEvent event);

        void onKicked(KickEvent event);

        void onUserMode();

        void onNickChanged();

        void onUserListEvent(UserListEvent event);
    }

    /**
     * Uses ircClient, so it needs a start command first.
     */
    public ArrayList<CachedEvent> getLobbyCache() {
        return chatCache.getLobbyCache(ircClient);
    }

    public void writePrivateMsg(String pm_user, String message){
        // Stores a line under the same key as received private messages from that user.
        chatCache.writePrivateMsg(pm_user, ircClient.getUserBot().getRealName(), message);
    }

    public ArrayList<PMCacheEvent> getPMCache(String pm_user) {
       return chatCache.getPMCache(pm_user, ircClient.getUserBot().getRealName(), ircClient);
    }

    /**
     * Tapping opens LoginActivity with FROM_MAIN_DISCONNECTED. The request code 0 is shared with
     * the connected notification, but the target activity differs, so the system keeps the two
     * PendingIntents apart. No ongoing flags are set, so the user can dismiss it.
     */
    private void showDisconnectedNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_nepal_chat)
                .setContentTitle(getText(R.string.app_name))
                .setContentText("Disconnected. Please tap to log in again.");

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("FROM_MAIN_DISCONNECTED", true);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        NotificationManager noti_manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        noti_manager.notify(MASTER_NOTIF, notification);
    }
}
