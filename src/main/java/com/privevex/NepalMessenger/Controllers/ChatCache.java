/*
 * Stores chat lines as plain text files in the app cache directory and reads them back as events.
 * There is one file for the lobby and one per username/destination pair. Writers append one line
 * per call. Readers turn each line into an event and drop lines that fail to parse. Reading the
 * lobby empties its file afterwards, while private-message files are kept. Every method returns
 * null when the file is missing or on any exception.
 */
package com.privevex.NepalMessenger.Controllers;

import android.content.Context;
import android.util.Log;

import com.privevex.NepalMessenger.Adapters.CachedEvent;
import com.privevex.NepalMessenger.Adapters.PMCacheEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.pircbotx.PircBotX;

public class ChatCache {
    private static final String LOBBY_CACHE_NAME = "lobby_cache.cdat";
    private static final String LOG_TAG = "ChatCache";

    static ChatCache mInstance; //Singleton
    Context context;

    /**
     * Synchronized so two first calls cannot build two instances. After the first call, the
     * context argument is ignored and the stored one is reused.
     */
    public static synchronized ChatCache getInstance(Context context)
    {
        if(mInstance==null)
            mInstance = new ChatCache(context);
        return mInstance;
    }

    private ChatCache(Context context)
    {
        this.context = context;
    }

    public void writeToLobby(String line)
    {
        try
        {
            File cacheFile = new File(context.getCacheDir(),LOBBY_CACHE_NAME);

            if(!cacheFile.exists()) //if file doesnt exists then create it
            {
                cacheFile.createNewFile();
            }

            // Opened in append mode so earlier lines survive. newLine ends each entry so readLine
            // later returns exactly one entry per call.
            FileWriter fileWriter = new FileWriter(cacheFile,true);
            BufferedWriter bufferWriter = new BufferedWriter(fileWriter);
            bufferWriter.write(line);
            bufferWriter.newLine();
            bufferWriter.close();
            Log.d(LOG_TAG,"Wrote to lobby Cache: "+line);

        }
        catch (Exception e)
        {
            Log.d(LOG_TAG,"Error while writing to lobby cache. Line: "+line);
            e.printStackTrace();
        }
    }

    public ArrayList<CachedEvent> getLobbyCache(PircBotX bot)
    {
        try
        {
            File cacheFile = new File(context.getCacheDir(),LOBBY_CACHE_NAME);

            // Returns null rather than an empty list when nothing was ever written, so callers
            // need to handle both.
            if(!cacheFile.exists())
            {
                return null;
            }

            FileReader fileReader = new FileReader(cacheFile);
            BufferedReader bufferReader = new BufferedReader(fileReader);
            String line;
            ArrayList<CachedEvent> result = new ArrayList<>();
            while((line=bufferReader.readLine())!=null)
            {
                // Lines that CachedEvent reports as unparsed are skipped silently.
                CachedEvent cevent = new CachedEvent(bot,line);
                if(cevent.isParsed())
                    result.add(cevent);
            }
            bufferReader.close();
            // Opening a PrintWriter on the file truncates it, so each lobby line is returned by
            // only one call to this method.
            PrintWriter writer = new PrintWriter(cacheFile);
            writer.write("");
            writer.close();
            Log.d(LOG_TAG,"File Cleared!");
            return result;

        }
        catch (Exception e)
        {
            Log.d(LOG_TAG,"Error while reading lobby cache.");
            e.printStackTrace();
        }
        // Reached only after an exception, which has already been logged.
        return null;
    }

    public void writePrivateMsg(String username, String destination, String line)
    {
        try
        {
            // The name is built from both arguments in order, e.g. "alice","bob" gives
            // "alice_bob_cache.cdat". Swapping them selects a different file, so writer and reader
            // must pass the same order.
            File cacheFile = new File(context.getCacheDir(),username+"_"+destination+"_cache.cdat");

            if(!cacheFile.exists()) //if file doesnt exists then create it
            {
                cacheFile.createNewFile();
            }

            FileWriter fileWriter = new FileWriter(cacheFile,true);
            BufferedWriter bufferWriter = new BufferedWriter(fileWriter);
            bufferWriter.write(line);
            bufferWriter.newLine();
            bufferWriter.close();
            Log.d(LOG_TAG,"Wrote to pm Cache: "+line);

        }
        catch (Exception e)
        {
            Log.d(LOG_TAG,"Error while writing to pm cache. Line: "+line);
            e.printStackTrace();
        }
    }

    public ArrayList<PMCacheEvent> getPMCache(String username, String destination, PircBotX bot)
    {
        try
        {
            // Must build the same name as writePrivateMsg for the same pair, or the stored lines
            // will not be found.
            File cacheFile = new File(context.getCacheDir(),username+"_"+destination+"_cache.cdat");

            if(!cacheFile.exists())
            {
                return null;
            }

            FileReader fileReader = new FileReader(cacheFile);
            BufferedReader bufferReader = new BufferedReader(fileReader);
            String line;
            ArrayList<PMCacheEvent> result = new ArrayList<PMCacheEvent>();
            while((line=bufferReader.readLine())!=null)
            {
                // A line such as "bob|hi" becomes sender "bob" and text "hi". Lines without a pipe
                // are dropped.
                PMCacheEvent cevent = new PMCacheEvent(bot,line);
                if(cevent.isParsed())
                    result.add(cevent);
            }
            bufferReader.close();
            // Unlike the lobby, the file is not cleared, so repeated calls return the full stored
            // history.
            return result;

        }
        catch (Exception e)
        {
            Log.d(LOG_TAG,"Error while reading lobby cache.");
            e.printStackTrace();
        }
        return null;
    }
}
