/*
 * Holds one cached private message that was stored as a "sender|text" line, so it can be passed
 * around as a PircBotX event.
 */
package com.privevex.NepalMessenger.Adapters;

import org.pircbotx.PircBotX;
import org.pircbotx.hooks.Event;
import org.pircbotx.hooks.types.GenericEvent;

public class PMCacheEvent extends Event implements GenericEvent{
    boolean parsed = false;
    String by;
    String message;

    public PMCacheEvent(PircBotX bot, String line) {
        super(bot);
        // The pipe is escaped as a character class because split takes a regex. For example,
        // "bob|hi" gives by "bob" and message "hi". "bob|" yields one element, since trailing
        // empties are dropped, so it stays unparsed.
        String[] args= line.split("[|]");
        if(args.length>1)
        {
            this.by = args[0];
            this.message = args[1];
            parsed = true;
        }
        else
            parsed = false;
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
