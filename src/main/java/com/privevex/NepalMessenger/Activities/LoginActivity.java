/*
 * Login screen that starts ChatService with the typed nick and an optional password, then waits
 * for the service's result before moving on to MainActivity. It binds to the service from onStart
 * to onStop and listens to the service's local broadcasts from onResume to onPause. Either a
 * CONNECTED broadcast or a bind that finds the client already connected leads to goToMain, while
 * CONNECTION_ERROR gives the form back. The form stays disabled from the click that starts the
 * service until one of those results arrives. MainActivity sends the user back here with a boolean
 * extra naming the reason.
 */
package com.privevex.NepalMessenger.Activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rilixtech.materialfancybutton.MaterialFancyButton;
import com.privevex.NepalMessenger.Controllers.ChatService;
import com.privevex.NepalMessenger.R;

import java.util.Calendar;

public class LoginActivity extends AppCompatActivity {

    RelativeLayout parentView;
    /**
     * Takes bindService's return in onStart, becomes true on connection and false on service
     * disconnect; onStop unbinds only while it is true.
     */
    boolean mBound;
    /**
     * Instance taken from the LocalBinder; null until onServiceConnected runs.
     */
    ChatService mService;
    EditText nickEt, passEt;
    TextView bottomCopyRight;
    ProgressBar progressBar;
    MaterialFancyButton submit;
    private static final String LOG_TAG = "LOGIN";
    /**
     * When true, onCreate prefills the nick field; with false the field starts empty.
     */
    boolean test = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        parentView = (RelativeLayout) findViewById(R.id.parentView);

        // Only one message is shown, and the disconnect extra is checked before the ban extra.
        if (getIntent().getBooleanExtra("FROM_MAIN_DISCONNECTED", false)){
            showDisconnectedSnackBar();
        } else if (getIntent().getBooleanExtra("FROM_MAIN_BANNED", false)){
            showBannedSnackBar();
        }

        // Cancels the notification posted under ChatService.MASTER_NOTIF, if any, each time this
        // screen is created.
        NotificationManager mng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mng.cancel(ChatService.MASTER_NOTIF);
        bottomCopyRight = (TextView) findViewById(R.id.bottomCopyright);
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        String footer = getString(R.string.copyright, currentYear);
        bottomCopyRight.setText(footer);

        nickEt = (EditText) findViewById(R.id.nickEt);
        if (test)
            nickEt.setText("Zoey");

        passEt = (EditText) findViewById(R.id.passwordEt);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        submit = (MaterialFancyButton) findViewById(R.id.loginBtn);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG, "Starting Service");
                String enteredNick = nickEt.getText().toString();
                String enteredPass = passEt.getText().toString();
                // An empty nick stops here with a snackbar and the service is not started; text of
                // only spaces counts as non-empty.
                if (!enteredNick.isEmpty()){
                    // Fields and button stay disabled until the receiver or onServiceConnected
                    // reports an error or moves on, and onServiceConnected reads the disabled
                    // button as a sign that an attempt is pending.
                    nickEt.setEnabled(false);
                    passEt.setEnabled(false);
                    submit.setEnabled(false);
                    submit.setText(" Connecting.. ");
                    progressBar.setVisibility(View.VISIBLE);
                    Intent serviceIntent = new Intent(LoginActivity.this, ChatService.class);
                    serviceIntent.putExtra("NICK", enteredNick);
                    // PASS is added only when a password was typed, so an empty field sends no
                    // PASS extra at all.
                    if (!enteredPass.isEmpty())
                    {
                        serviceIntent.putExtra("PASS", enteredPass);
                    }

                    // The attempt is launched through startService with the extras above; the
                    // binding made in onStart is only used to read the service's state.
                    startService(serviceIntent);
                } else {
                    Snackbar.make(parentView, "Error: Nick cannot be empty!", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showDisconnectedSnackBar(){
        String message = "Oops, you are disconnected from the server, please connect again.";
        Snackbar snackbar = Snackbar.make(parentView, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    private void showBannedSnackBar(){
        String message = "Sorry, you have been banned from the channel.";
        Snackbar snackbar = Snackbar.make(parentView, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The settings item is consumed with no action; every other item goes to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume (){
        super.onResume();
        // The receiver is registered only while resumed, so broadcasts sent while paused are
        // missed. onServiceConnected covers a connection that finished or failed in the meantime.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(ChatService.BROADCAST_NAME));
    }

    @Override
    public void onPause (){
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Handles the two login results the service broadcasts and ignores other BC_MSG values. On
     * CONNECTION_ERROR it undoes exactly what the click handler changed (progress hidden, fields
     * and button enabled, label reset) and then shows the BC_ERROR text.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            String bMsg = intent.getStringExtra(ChatService.BC_MSG);
            if (bMsg.contentEquals("CONNECTED")) {
                Log.d(LOG_TAG, "Broadcast: Connected!");
                goToMain();
            } else if (bMsg.contentEquals("CONNECTION_ERROR")) {
                progressBar.setVisibility(View.INVISIBLE);
                nickEt.setEnabled(true);
                passEt.setEnabled(true);
                submit.setEnabled(true);
                submit.setText("Log In");
                String errorMessage = intent.getStringExtra(ChatService.BC_ERROR);
                Snackbar.make(parentView, "Error: " + errorMessage, Snackbar.LENGTH_LONG).show();
            }
        }
    };



    @Override
    protected void onStart() {
        super.onStart();
        // Bind to ChatService
        Intent intent = new Intent(this, ChatService.class);
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (mBound) {
            unbindService(mConnection);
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
            // A null client means no attempt exists yet, so the form is left as it is.
            if (mService.ircClient != null){
                if (mService.ircClient.isConnected()){
                    goToMain();
                    Log.d("LoginActivity", "Should Go to main..");
                } else if (!mService.isBotRunning() && !submit.isEnabled()){
                    // The attempt failed while this screen was away, so its error broadcast was
                    // missed; the form is given back as that broadcast would have.
                    receiver.onReceive(LoginActivity.this, new Intent(ChatService.BROADCAST_NAME)
                            .putExtra(ChatService.BC_MSG, "CONNECTION_ERROR")
                            .putExtra(ChatService.BC_ERROR, "Could not connect to the server"));
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };



    /**
     * finish takes the login screen off the back stack, so Back from MainActivity does not return
     * here.
     */
    private void goToMain() {
        Log.d(LOG_TAG, "Going to main.");
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

}
