/*
 * Serves the phone's audio files over HTTP so speakers can fetch them by URL. The single instance
 * owns one listening socket: start binds it and runs a daemon acceptor thread, which gives each
 * connection its own daemon thread running serve. serve reads the request line, skips the headers,
 * looks the id up in the media store through the context from setContext, and answers 200 with the
 * file or 404. getUrl uses the same host and port that start binds, so the URLs handed out point
 * at this listener; resetInstance stops the old server and builds one with a freshly resolved
 * host.
 */
package com.teldebex.allplay.soundstage.manager;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

/**
 * HTTP server on the phone through which the speakers fetch the phone's tracks:
 * GET (or HEAD) /audio/&lt;media store id&gt; answers that track's file, anything else 404.
 * It listens on the address of the system property {@value #HOST_PROPERTY} (by default the phone's
 * own network address) and on the port of {@value #PORT_PROPERTY} (by default 8083), so a track
 * keeps its URL from one run to the next.
 */
public class WebServerManager {
    private static final String TAG = "WebServerManager";

    public static final String HOST_PROPERTY = "soundstage.webserver.host";
    public static final String PORT_PROPERTY = "soundstage.webserver.port";
    private static final int DEFAULT_PORT = 8083;
    private static final String AUDIO_PATH = "/audio/";

    private static WebServerManager sInstance;

    /**
     * Host and port are fixed at construction; start binds them and getUrl prints them, so the two
     * always agree.
     */
    private final String mHost;
    private final int mPort;
    private Context mContext;
    /**
     * Non-null exactly while listening; start, stop and isRunning all test it under the instance
     * lock.
     */
    private ServerSocket mServerSocket;
    private Thread mAcceptor;

    private WebServerManager() {
        mHost = resolveHost();
        // Integer.getInteger gives 8083 when the property is absent or is not a valid integer.
        mPort = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    public static synchronized WebServerManager getInstance() {
        if (sInstance == null) {
            sInstance = new WebServerManager();
        }
        return sInstance;
    }

    /**
     * Stops the current server, if any, and makes a new one (for the phone's current address).
     */
    public static synchronized WebServerManager resetInstance() {
        if (sInstance != null) {
            sInstance.stop();
        }
        sInstance = new WebServerManager();
        return sInstance;
    }

    /**
     * The context whose media store the tracks are looked up in.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Starts listening; does nothing when already listening.
     *
     * @throws BindException when the address or port cannot be taken
     */
    public synchronized void start() throws BindException {
        if (mServerSocket != null) {
            return;
        }
        final ServerSocket server;
        try {
            server = new ServerSocket();
            // Set before bind so the port can be bound again soon after a previous server on it
            // closed.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName(mHost), mPort));
        } catch (BindException e) {
            throw e;
        } catch (IOException e) {
            BindException bind = new BindException(e.getMessage());
            bind.initCause(e);
            throw bind;
        }
        mServerSocket = server;
        mAcceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends when stop closes the socket: the blocked accept then throws and
                // the break lets the thread finish.
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        // One thread per connection, so a long file transfer does not hold up
                        // accepting the next speaker.
                        Thread connection = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "WebServer connection");
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        }, "WebServer");
        mAcceptor.setDaemon(true);
        mAcceptor.start();
    }

    public synchronized boolean isRunning() {
        return mServerSocket != null;
    }

    /**
     * Stops listening; the port is free when this returns (the acceptor, woken from accept, has let
     * the socket go).
     */
    public synchronized void stop() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
                // Joining after the close makes sure the acceptor has left its loop before stop
                // returns.
                mAcceptor.join();
            } catch (IOException e) {
                Log.e(TAG, "stop - ", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Cleared even when close failed, so a later start makes a fresh socket.
            mServerSocket = null;
        }
    }

    /**
     * The URL at which the speakers fetch the track with this media store id.
     */
    public String getUrl(String mediaId) {
        return "http://" + mHost + ":" + mPort + AUDIO_PATH + mediaId;
    }

    private void serve(Socket socket) {
        try {
            // A 10-second read timeout; a silent client then gets an IOException, which is logged,
            // and the socket is closed.
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            // "GET /audio/42 HTTP/1.1" splits into "GET", "/audio/42" and "HTTP/1.1"; an empty
            // stream gives the single element "", which ends as a 404.
            String[] request = readLine(in).split(" ");
            String header;
            // Headers are read and dropped up to the blank line; at end of stream readLine returns
            // "" so the loop stops there too.
            do {
                header = readLine(in);
            } while (header.length() > 0);

            String method = request[0];
            boolean head = "HEAD".equals(method);
            File file = null;
            String mimeType = null;
            if ((head || "GET".equals(method)) && request.length > 1 && request[1].startsWith(AUDIO_PATH)) {
                // "/audio/42?x=1" gives id "42": the query part is cut off.
                String id = request[1].substring(AUDIO_PATH.length());
                int query = id.indexOf('?');
                if (query >= 0) {
                    id = id.substring(0, query);
                }
                // The id goes in as a selection argument bound to the "?", never pasted into the
                // selection text.
                Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE},
                        MediaStore.Audio.Media._ID + " = ?", new String[] {id}, null);
                if (cursor != null) {
                    try {
                        // Column 0 is the file path; a missing row or null path leaves file null,
                        // giving 404.
                        if (cursor.moveToFirst() && !cursor.isNull(0)) {
                            file = new File(cursor.getString(0));
                            mimeType = cursor.getString(1);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }

            OutputStream out = socket.getOutputStream();
            // A 404 also covers a path the media store still lists but whose file is gone or
            // unreadable.
            if (file == null || !file.isFile() || !file.canRead()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
            } else {
                // HEAD gets the same headers as GET, with Content-Length taken from the file size,
                // but no body.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (mimeType != null ? mimeType : "application/octet-stream")
                        + "\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                if (!head) {
                    InputStream data = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[16384];
                        int read;
                        while ((read = data.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        data.close();
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "serve - " + e);
        } finally {
            // Each connection is closed once answered, matching the "Connection: close" header.
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close - " + e);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Reads one unbuffered byte at a time up to LF or end of stream, dropping CR, so nothing
        // past the header is consumed; each byte becomes one char, which suits ASCII request
        // lines.
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /**
     * The host of the setting, else the phone's first IPv4 network address, else loopback.
     */
    private static String resolveHost() {
        String host = System.getProperty(HOST_PROPERTY);
        if (host != null && host.length() > 0) {
            return host;
        }
        try {
            // The first IPv4 address of the first up, non-loopback interface, in enumeration
            // order, is taken.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback()) {
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "resolveHost - " + e);
        }
        // Reached when no interface qualifies or enumerating them failed.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
