/*
 * Main chat screen with Users, Lobby and Chats tabs and a navigation drawer, all backed by a bound
 * ChatService. onCreate builds only the drawer and an interstitial ad. The tab pager is built in
 * onServiceConnected, and only when the service's client is connected and unrestricted; otherwise
 * the screen returns to LoginActivity flagged as disconnected. While resumed it hears service
 * broadcasts and goes back to login on DISCONNECTED or BANNED. As the service's mod-event adapter
 * it shows kicks as a dialog. Dialog actions call the bound service directly.
 */
package com.privevex.NepalMessenger.Activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privevex.NepalMessenger.Activities.Fragments.ConversationsFragment;
import com.privevex.NepalMessenger.Activities.Fragments.LobbyFragment;
import com.privevex.NepalMessenger.Activities.Fragments.UserListFragment;
import com.privevex.NepalMessenger.Controllers.ChatService;
import com.privevex.NepalMessenger.R;

import org.pircbotx.hooks.events.KickEvent;

public class MainActivity extends AppCompatActivity implements ChatService.ModEventsInterface {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    DrawerLayout mDrawerLayout;
    NavigationView navigationView;
    /**
     * Set only in onServiceConnected and cleared on disconnect or in onStop; getChatService and
     * onStop check it before using mService.
     */
    boolean mBound;
    ChatService mService;
    private InterstitialAd interstitialAd;
    private static final String LOG_TAG = "MAIN";

    /**
     * The adapter caches the fragments in these fields, so a position always gets the same
     * instance back.
     */
    UserListFragment userListFragment;
    LobbyFragment lobbyFragment;
    ConversationsFragment convFragment;

    /**
     * Icons by tab position, in the same order as the adapter's titles: users, lobby, chats.
     */
    private int[] tabIcons = {
            R.drawable.ic_tab_users,
            R.drawable.ic_tab_lobby,
            R.drawable.ic_tab_pms
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Ad
        interstitialAd = new InterstitialAd(this);

        // The ad is requested once at creation; showQuitDialog shows it only if it has finished
        // loading by then.
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad));
        requestNewInterstitial();

        setupMenu();
    }

    /**
     * Runs from onServiceConnected after the connection check, so viewPager and tabLayout are null
     * before that. A rebind after onStart runs it again with a new adapter, which still returns
     * the cached fragments.
     */
    private void initViewPager() {
        // Find ViewPager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        // Find Tabs
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, so the three tabs exist before
        // setupTabIcons indexes them.
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

        // Go to lobby
        viewPager.setCurrentItem(1);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapter);
    }

    /**
     * State pager adapter over three fixed pages. getCount comes from the title array, so a new
     * page needs the titles, the getItem switch and tabIcons extended together.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private final String[] mFragmentTitleList = {"Users", "Lobby", "Chats"};

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    if (userListFragment == null)
                        userListFragment = new UserListFragment();
                    return userListFragment;
                case 1:
                    if (lobbyFragment == null)
                        lobbyFragment = new LobbyFragment();
                    return lobbyFragment;
                case 2:
                    if (convFragment == null)
                        convFragment = new ConversationsFragment();
                    return convFragment;
            }
            // Reached only for a position outside 0 to 2, which the pager does not ask for because
            // getCount is 3.
            return null;
        }
        @Override
        public int getCount() {
            return mFragmentTitleList.length;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList[position];
        }
    }

    /**
     * Indexes must lie within the three tabs made by setupWithViewPager; getTabAt returns null
     * past the last tab.
     */
    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
    }

    private void setupMenu(){
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        navigationView = (NavigationView) findViewById(R.id.nav);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Each action runs, then the drawer closes and the item is reported
                        // handled; an id not listed just closes the drawer.
                        switch (menuItem.getItemId()){
                            case R.id.rate_app:
                                toGooglePlay();
                                break;
                            case R.id.share_app:
                                shareApp();
                                break;
                            case R.id.register_nick:
                                showRegisterDialog();
                                break;
                            case R.id.change_nick:
                                showChangeNickDialog();
                                break;
                            case R.id.set_quit_message:
                                showChangeQuitMsg();
                                break;
                            case R.id.other_apps:
                                toPrivevexApps();
                                break;
                            case R.id.log_out:
                                showQuitDialog();

                                break;
                        }

                        mDrawerLayout.closeDrawers();


                        return true;
                    }
                }

        );

        View.OnClickListener drawerClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer from the start edge, which is the left in left-to-right
                // layouts.
                mDrawerLayout.openDrawer(Gravity.START);
            }
        };

        findViewById(R.id.drawer_ic).setOnClickListener(drawerClicked);
    }

    private void toGooglePlay(){
        // The market URI opens the store app's page for this package. If no app can handle it,
        // startActivity throws and a toast is shown instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " Unable to find app in Google Play", Toast.LENGTH_LONG).show();
        }
    }

    private void toPrivevexApps(){
        Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " Unable to find in Google Play", Toast.LENGTH_LONG).show();
        }
    }

    private void shareApp(){
        // Android Share
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.privevex.NepalMessenger");

        // createChooser makes the system show the app picker each time instead of using a default
        // app.
        startActivity(Intent.createChooser(shareIntent, "Share App Via"));
    }

    private void showQuitDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Quit");
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setMessage(" Are you sure you want to quit Nepal Chat? \n (Remember: You can set your quit message from the settings page)");
        alert.setPositiveButton("Quit", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id){
                // The ad is shown only if already loaded, and quitting does not wait for it; the
                // service is told to quit before this screen finishes.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }

                mService.quitService();
                finish();
            }
        });

        alert.setNegativeButton("Cancel", null);

        AlertDialog alertDialog = alert.create();
        alertDialog.show();

    }

    private void showChangeNickDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Change Nick");
        alert.setIcon(R.mipmap.ic_launcher);
        LayoutInflater inflater = getLayoutInflater();
        // The layout's root is itself the EditText, so the inflated view is cast directly and
        // serves as the whole dialog body.
        final EditText newNickV = (EditText) inflater.inflate(R.layout.new_nick_dialog, null);
        alert.setView(newNickV);

        alert.setPositiveButton("Change", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id){
                String newNick = newNickV.getText().toString();
                // A blank nick is rejected with a toast; any non-empty text, spaces included, goes
                // to the service unchanged.
                if (!newNick.isEmpty()){
                    mService.changeNick(newNick);
                } else {
                    Toast.makeText(MainActivity.this, "You cannot set a blank nick!", Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton("Cancel", null);

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    private void showChangeQuitMsg(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Change quit message");
        alert.setIcon(R.mipmap.ic_launcher);
        LayoutInflater inflater = getLayoutInflater();
        final EditText quitMsgV = (EditText) inflater.inflate(R.layout.quit_msg_dialog, null);
        alert.setView(quitMsgV);

        alert.setPositiveButton("Change", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id){
                String quitMsg = quitMsgV.getText().toString();
                if (!quitMsg.isEmpty()){
                    mService.setQuitMsg(quitMsg);
                } else {
                    Toast.makeText(MainActivity.this, "You cannot set a blank quit message!", Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton("Cancel", null);

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    private void showRegisterDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Register Nick");
        alert.setIcon(R.mipmap.ic_launcher);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.register_nick_dialog, null);
        final EditText email = (EditText) dialogView.findViewById(R.id.emailEt);
        final EditText pass = (EditText) dialogView.findViewById(R.id.passEt);
        alert.setView(dialogView);

        alert.setPositiveButton("Register", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id){
                final String emailS = email.getText().toString();
                final String passS = pass.getText().toString();
                if (!emailS.isEmpty() && !passS.isEmpty()){
                    // registerNick takes the password first and the email second, the reverse of
                    // the dialog's field order.
                    mService.registerNick(passS, emailS);
                } else {
                    Toast.makeText(MainActivity.this, "Email and/or password cannot be blank.", Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton("Cancel", null);

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * The message is built from the kicking user's nick, the reason and the channel name. Join
     * asks the service to rejoin. Leave quits the service and closes this screen, like the quit
     * dialog without the ad.
     */
    private void showKickDialog(final KickEvent e){
        Log.d(LOG_TAG, "Kick Dialog Sgowing.");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Kicked");
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setMessage("Oops, you were kicked by " + e.getUser().getNick() + ". \n (Reason: " + e.getReason() + ") \n \n " +
                "Would you like to join "+ e.getChannel().getName() +" again?");

        // Reconnect easily
        alert.setPositiveButton("Join", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id){
                mService.rejoinChannel();
            }
        });

        // Exit service
        alert.setNegativeButton("Leave", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id){
                mService.quitService();
                finish();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        Log.d(LOG_TAG, "Kick Dialog shown.");
    }

    @Override
    public void onResume (){
        super.onResume();
        // As in LoginActivity, the receiver hears the service only while this screen is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(ChatService.BROADCAST_NAME));
    }

    @Override
    public void onPause (){
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to ChatService
        Intent intent = new Intent(this, ChatService.class);
        // Unlike LoginActivity, the return value is not kept; mBound turns true only in
        // onServiceConnected.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (mBound) {

            // Before unbinding, the service is given null for both adapters. mBound is reset so
            // that a later onStop skips this block.
            mService.setRelayAdapter(null);
            mService.setUserEventAdapter(null);

            unbindService(mConnection);
            mBound = false;
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to ChatService, cast the IBinder and get the ChatService instance
            ChatService.LocalBinder binder = (ChatService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Staying needs all three: a non-null client, a live connection and an unrestricted
            // service. Failing any of them, for example with a null client, sends the user to
            // login as disconnected.
            if (mService.ircClient != null && mService.ircClient.isConnected() && !mService.isRestricted()){
                initViewPager();
                // Registers this activity to receive moderation events such as onUserKicked.
                mService.setModEventAdapter(MainActivity.this);
            }
            else {
                Intent backToLoginActivity = new Intent(MainActivity.this, LoginActivity.class);
                backToLoginActivity.putExtra("FROM_MAIN_DISCONNECTED", true);
                startActivity(backToLoginActivity);
                MainActivity.this.finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Returns null whenever unbound, so callers must handle a null result.
     */
    public ChatService getChatService(){
        if (mBound){
            return mService;
        }
        return null;
    }

    @Override
    public void onUserKicked(final KickEvent e) {
        Log.d(LOG_TAG, "I am kicked!");
        // Posted with runOnUiThread because the dialog must be built on the UI thread and the
        // event can arrive on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finished screen, e.g. left with Back while the service runs, has no window
                // left for the dialog.
                if (!isFinishing())
                    showKickDialog(e);
            }
        });
    }

    /**
     * CONNECTION_ERROR only shows a snackbar and keeps this screen. DISCONNECTED and BANNED both
     * open LoginActivity with the matching extra, which it turns into its message, and finish this
     * screen.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String bMsg = intent.getStringExtra(ChatService.BC_MSG);
            Log.d(LOG_TAG, bMsg);

            if (bMsg.contentEquals("CONNECTION_ERROR")){
                String errorMessage = intent.getStringExtra(ChatService.BC_ERROR);
                Snackbar.make(mDrawerLayout, "Error: " + errorMessage, Snackbar.LENGTH_LONG).show();
            }else if (bMsg.contentEquals("DISCONNECTED")){
                Intent backToLoginActivity = new Intent(MainActivity.this, LoginActivity.class);
                backToLoginActivity.putExtra("FROM_MAIN_DISCONNECTED", true);
                startActivity(backToLoginActivity);
                MainActivity.this.finish();
            } else if (bMsg.contentEquals("BANNED")){
                Intent backToLoginActivity = new Intent(MainActivity.this, LoginActivity.class);
                backToLoginActivity.putExtra("FROM_MAIN_BANNED", true);
                startActivity(backToLoginActivity);
                MainActivity.this.finish();
            }
        }
    };

    /**
     * Returns the pager's selected position (0 users, 1 lobby, 2 chats); viewPager exists only
     * after initViewPager has run.
     */
    public int getCurrentFragment(){
        return viewPager.getCurrentItem();
    }

    /**
     * Builds a default request and starts loading. Loading is asynchronous, which is why the quit
     * dialog checks isLoaded first.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        interstitialAd.loadAd(adRequest);
    }
}
