/*
 * Plays the other users with a raw-socket IRC client. The constructor connects, starts a daemon
 * reader thread that answers PING and queues every line, registers the nick and blocks until the
 * welcome reply. Tests then write commands with send and consume queued lines with await; lines
 * await reads are gone, so a later await sees only what arrived after its match. close sends QUIT
 * and closes the socket, which ends the reader.
 */
package com.privevex.NepalMessenger.Controllers;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** The other people in #Nepal: a plain IRC client on the server's plain port. */
public class Peer implements Closeable {
    private final Socket socket;
    private final PrintWriter out;
    /**
     * Filled by the reader thread and drained only by await.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public Peer(String nick) throws IOException {
        socket = new Socket("irc.chatnetwork.example", 6667);
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    // Answering with the same argument keeps the server from dropping the
                    // connection; the PING line is still queued.
                    if (line.startsWith("PING"))
                        send("PONG" + line.substring(4));
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("NICK " + nick);
        send("USER " + nick + " 0 * :Peer " + nick);
        // Numeric 001 is the welcome sent once registration completes.
        await(" 001 ");
    }

    /** Joins #Nepal; with oper, first becomes an IRC operator who may set any channel mode. */
    public Peer join(boolean oper) {
        if (oper) {
            send("OPER op oppass");
            // Numeric 381 confirms operator status.
            await(" 381 ");
        }
        send("JOIN #Nepal");
        // Numeric 366, the end of the names list, arrives once the join has completed.
        await(" 366 ");
        return this;
    }

    public void send(String line) {
        out.print(line + "\r\n");
        out.flush();
    }

    /** The first line read from now on that contains the pattern; fails after 20 s. */
    public String await(String regex) {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 20000;
        StringBuilder seen = new StringBuilder();
        try {
            // Each poll waits only for the time left, so the whole call stays within 20 s; a null
            // poll means time ran out.
            for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (p.matcher(line).find())
                    return line;
                // Lines that don't match are consumed too and kept only for the failure message.
                seen.append('\n').append(line);
            }
        } catch (InterruptedException e) {
            seen.append("\ninterrupted");
        }
        throw new AssertionError("no line with " + regex + " in" + seen);
    }

    @Override
    public void close() throws IOException {
        send("QUIT");
        socket.close();
    }
}
