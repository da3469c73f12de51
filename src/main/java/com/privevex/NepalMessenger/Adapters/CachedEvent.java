package com.privevex.NepalMessenger.Adapters;

import org.pircbotx.PircBotX;
import org.pircbotx.hooks.Event;
import org.pircbotx.hooks.types.GenericEvent;

/**
 * One lobby cache line, "type|channel|nick|text", as ChatService writes it. Join and part lines
 * have no text field.
 */
public class CachedEvent extends Event implements GenericEvent{
    boolean parsed = false;
    int type;
    String channel;
    String by;
    String message;

    public CachedEvent(PircBotX bot, String line) {
        super(bot);
        // At most four fields, so a pipe inside the text stays part of the message.
        String[] args = line.split("[|]", 4);
        if(args.length>2)
        {
            this.type = Integer.parseInt(args[0]);
            this.channel = args[1];
            this.by = args[2];
            this.message = args.length>3 ? args[3] : "";
            parsed = true;
        }
    }

    public int getType() {
        return type;
    }

    public String getChannel() {
        return channel;
    }

    public String getBy() {
        return by;
    }

    public String getMessage() {
        return message;
    }

    public boolean isParsed() {
        return parsed;
    }

    @Override
    public void respond(String line) {

    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }
}
