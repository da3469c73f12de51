/*
 * Lists the users of the current channel with nick, login, hostmask, real name, away message and a
 * rank icon, above an ad banner. ChatService hands it user events while it is resumed, and
 * onResume also rebuilds the list from the service's last UserListEvent. A full user list replaces
 * the rows, joins, parts and quits change single rows, and kicks, mode changes and nick changes
 * copy the channel's user set again. Every list change is posted to the UI thread before the
 * adapter is notified. Tapping a user opens a menu chosen by one's own rank, leading to a PM
 * dialog, a kick, a ban or a user info dialog.
 */
package com.privevex.NepalMessenger.Activities.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.common.collect.ImmutableSortedSet;
import com.privevex.NepalMessenger.Activities.MainActivity;
import com.privevex.NepalMessenger.Controllers.ChatService;
import com.privevex.NepalMessenger.R;

import java.util.ArrayList;

import org.pircbotx.Channel;
import org.pircbotx.User;
import org.pircbotx.hooks.events.JoinEvent;
import org.pircbotx.hooks.events.KickEvent;
import org.pircbotx.hooks.events.PartEvent;
import org.pircbotx.hooks.events.QuitEvent;
import org.pircbotx.hooks.events.UserListEvent;

public class UserListFragment extends Fragment implements ChatService.UserEventsInterface {
    public static final String LOG_TAG = "UserListFragment";

    UserListAdapter mAdapter;
    private ListView mUserListView;
    /**
     * Changed only on the UI thread, either in onResume or in posted runnables, since the adapter
     * reads it there.
     */
    private ArrayList<User> userList;
    ProgressBar progress;
    ChatService chatService;
    /**
     * Set by onResume, onUserListEvent or the first join or part. The kick, mode and nick
     * handlers, the click handler and getUserType read it and expect it to be set already.
     */
    Channel curChannel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_list_fragment, container, false);
        progress = (ProgressBar) v.findViewById(R.id.progressBar);
        mUserListView = (ListView) v.findViewById(R.id.user_list_rv);
        if (userList == null) {
            userList = new ArrayList<User>();
        }
        mAdapter = new UserListAdapter();
        mUserListView.setAdapter(mAdapter);
        // The same adapter also handles row taps.
        mUserListView.setOnItemClickListener(mAdapter);
        //load admob banner
        AdView mAdView = (AdView) v.findViewById(R.id.bottomBanner);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // onResume and the click handler rely on this field; the view is always created before the
        // fragment resumes.
        chatService = ((MainActivity) getActivity()).getChatService();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered before the last event is read, so an event arriving in
        // between still reaches onUserListEvent.
        chatService.setUserEventAdapter(this);

        UserListEvent ul = chatService.getLastUserlistEvent();
        if(ul!=null){
            curChannel = ul.getChannel();
            // The channel's current set is used instead of the event's own list, so changes made
            // since the event are included.
            ImmutableSortedSet<User> users = curChannel.getUsers();
            userList.clear();
            userList.addAll(users);
            mAdapter.notifyDataSetChanged();
            // The spinner stays until some user list arrives, either here or in onUserListEvent.
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause so the service stops posting into a fragment that is not in the
        // foreground.
        chatService.setUserEventAdapter(null);
    }

    @Override
    public void onUserListEvent(final UserListEvent ev) {
        Log.d(LOG_TAG, "onUserListEvent called");
        // The set is captured on the calling thread, and the runnable only copies it.
        final ImmutableSortedSet<User> users = ev.getUsers();
        Log.d("CurCHannelSet",  "as: "+ ev.getChannel().getName());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userList.clear();
                userList.addAll(users);
                // The channel is also switched on the UI thread, together with the rows it ranks.
                curChannel = ev.getChannel();
                mAdapter.notifyDataSetChanged();
                progress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onJoin(JoinEvent ev) {
        // Joins and parts patch the list in place, on the UI thread where the adapter reads it. The
        // first such event also supplies curChannel when none is set yet. A join handed over after
        // a user list that already holds the user adds no second row.
        if(curChannel == null)
            curChannel = ev.getChannel();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!userList.contains(ev.getUser()))
                    userList.add(ev.getUser());
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPart(PartEvent ev) {
        if(curChannel == null)
            curChannel = ev.getChannel();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The event carries a snapshot, which never equals the listed user it was taken from.
                userList.remove(ev.getUser().getGeneratedFrom());
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onKicked(KickEvent ev) {
        // The kicked user's row is dropped by re-reading the whole channel set, which is taken
        // before posting.
        final ImmutableSortedSet<User> users = curChannel.getUsers();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userList.clear();
                userList.addAll(users);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onQuit(QuitEvent ev) {
        // As for a part, the listed user is the one the event's snapshot was taken from.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userList.remove(ev.getUser().getGeneratedFrom());
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onUserMode() {
        // A mode event carries no data here, so the whole set is re-read and the rank icons are
        // redrawn.
        final ImmutableSortedSet<User> users = curChannel.getUsers();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userList.clear();
                userList.addAll(users);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onNickChanged() {
        // After a nick change the set is re-read so the rows show the new nick.
        final ImmutableSortedSet<User> users = curChannel.getUsers();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userList.clear();
                userList.addAll(users);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads userList and curChannel from the fragment; ids are positions, so they shift when the
     * list changes.
     */
    public class UserListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        LayoutInflater inflater;

        public UserListAdapter() {
            Log.d("UAdapter", "Userlist Adapter Initialized");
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.user_list_item, null);
                holder = new ViewHolder();
                holder.nickTv = (TextView) convertView.findViewById(R.id.nickTV);
                holder.realNameTv = (TextView) convertView.findViewById(R.id.realname);
                holder.awayStatusTv = (TextView) convertView.findViewById(R.id.awayStatus);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            User user = userList.get(position);
            holder.nickTv.setText(user.getNick());
            // Builds the second line as login, "@", hostmask, " - " and real name; login "u", host
            // "h" and name "Sita" give "u@h - Sita".
            String addressDisplay = user.getLogin() + "@" + user.getHostmask() + " - " + user.getRealName();
            holder.realNameTv.setText(addressDisplay);
            if (user.isAway()) {
                holder.awayStatusTv.setVisibility(View.VISIBLE);
                holder.awayStatusTv.setText(user.getAwayMessage());
            } else
                holder.awayStatusTv.setVisibility(View.GONE);
            // The first rank that matches sets the icon, in the order owner, super op, op, half
            // op, voice; a user who is both op and voiced shows the op icon. When there is no
            // channel, no icon is set.
            if(curChannel != null) {
                if (curChannel.isOwner(user))
                    holder.nickTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_owner, 0);
                else if (curChannel.isSuperOp(user))
                    holder.nickTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_op_admin, 0);
                else if (curChannel.isOp(user))
                    holder.nickTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_op, 0);
                else if (curChannel.isHalfOp(user))
                    holder.nickTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_half_op, 0);
                else if (curChannel.hasVoice(user))
                    holder.nickTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_voice, 0);
                else holder.nickTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_normal_user, 0);
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }


        public class ViewHolder {
            public TextView nickTv;
            public TextView realNameTv;
            public TextView awayStatusTv;
        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The menu is anchored to the tapped row.
            PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            User currentUser = chatService.ircClient.getUserBot();
            final User selUser = userList.get(position);
            //if you are clicking self menu shouldn't pop up
            if(currentUser.equals(selUser))
                return;

            // Owner, super op, op or half op gets the operator menu, and any other rank, voice
            // included, gets the general one.
            int menuId = R.menu.ul_menu_op;
            if(!curChannel.isSuperOp(currentUser)
                    && !curChannel.isHalfOp(currentUser)
                    && !curChannel.isOp(currentUser)
                    && !curChannel.isOwner(currentUser))
                menuId = R.menu.ul_menu_gen;
            popupMenu.getMenuInflater().inflate(menuId, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Every item returns true, so the click counts as handled even when its id
                    // matches none of the four actions.
                    int id = item.getItemId();
                    if (id == R.id.sendPM) {
                        Log.d(LOG_TAG, "Send pm to " + selUser.getNick());
                        showPMFragment(selUser.getNick());
                    } else if (id == R.id.kickUser) {
                        curChannel.send().kick(selUser);
                    } else if (id == R.id.banUser) {
                        // The ban is by the user's hostmask, not by nick, and it does not also
                        // kick.
                        curChannel.send().ban(selUser.getHostmask());
                    } else if (id == R.id.checkWhois) {
                        showUserInfoDialog( selUser);
                    }
                    return true;
                }
            });
            popupMenu.show();
        }

    }

    /**
     * The first match wins in the order owner, op, half op, super op, so a user who is both op and
     * super op is labelled Channel Operator; voiced users fall to Channel User.
     */
    private String getUserType(User u) {
        if (curChannel.isOwner(u))
            return "Channel Owner";
        else if (curChannel.isOp(u))
            return "Channel Operator";
        else if (curChannel.isHalfOp(u))
            return "Channel Half Operator";
        else if (curChannel.isSuperOp(u))
            return "Channel Super Operator";
        else return "Channel User";
    }

    private void showUserInfoDialog(User u) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("User Info");

        alertDialog.setIcon(R.drawable.ic_user_icon);

        // Showing Alert Message
        alertDialog.setMessage("Nick:  " + u.getNick() +
                        "\nReal Name: " + u.getRealName() +
                        "\nLogin: " + u.getLogin() +
                        "\nHostmask: " + u.getHostmask() +
                        "\nServer: " + u.getServer() +
                        "\nUser Type: " +getUserType(u)
        );
        alertDialog.setPositiveButton("Done", null);
        alertDialog.create().show();
    }

    private void showPMFragment(String fromNick) {
        // The child manager ties the dialog to this fragment, and each call creates a new dialog
        // under the same tag.
        FragmentManager fm = getChildFragmentManager();
        PMFragment pmFragment = new PMFragment();
        Bundle bundle = new Bundle();
        // The key has to match the one PMFragment reads in onCreateView.
        bundle.putString("FROM_NICK", fromNick);
        pmFragment.setArguments(bundle);
        pmFragment.show(fm, "PMDialog");
    }
}
