/*
 * Shows an incoming private message as a long toast near the top of the screen, filled from a
 * custom layout with the sender's nick and the message text, and plays a ring sound alongside it.
 */
package com.privevex.NepalMessenger.Activities;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.privevex.NepalMessenger.R;

import org.pircbotx.hooks.events.PrivateMessageEvent;

public class MessageSlide {

    // Message slide
    public static void show(Context context, PrivateMessageEvent e){
        Toast slideMessage = new Toast(context);

        // Offsets are in pixels: 0 across and 300 down from the top edge.
        slideMessage.setGravity(Gravity.TOP, 0, 300);
        slideMessage.setDuration(Toast.LENGTH_LONG);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View msgSlideItem = inflater.inflate(R.layout.message_slide_item, null);

        TextView nickTV = (TextView) msgSlideItem.findViewById(R.id.nickTV);
        TextView msgTV = (TextView) msgSlideItem.findViewById(R.id.lastMsg);

        slideMessage.setView(msgSlideItem);
        Log.d("ToastMSlide", "Creatd");

        // The text views live in the toast's own view, so filling them after setView but before
        // show still shows the values.
        nickTV.setText(e.getUser().getNick());
        msgTV.setText(e.getMessage());

        slideMessage.show();
        // A new MediaPlayer is created for every message shown, and released when the ring ends.
        MediaPlayer sound = MediaPlayer.create(context, R.raw.long_ring);
        sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        sound.start();
        Log.d("ToastMSlide", "Shown");
    }
}
