/*
 * Finds UPnP media servers with an SSDP M-SEARCH and calls their ContentDirectory Browse and
 * Search actions over SOAP, turning each DIDL-Lite result into a list of MediaObject.
 * findMediaServers sends the search on the shared socket, gathers LOCATION headers until the
 * timeout, fetches each device description and keeps the servers in mServers keyed by UDN. browse
 * and search go through getServer, which reruns discovery when the UDN is unknown. invoke then
 * builds the envelope, posts it with fetch and hands the Result text to parseDidl. The socket and
 * the server map live from the first discovery until stop, which throws if no discovery has run.
 */
package com.teldebex.allplay.soundstage.upnp.skifta;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Finds the UPnP media servers of the network (SSDP M-SEARCH) and browses and searches their
 * ContentDirectory (SOAP). It runs from its first search for servers, holding the socket the
 * servers answer on, until stop().
 * The M-SEARCH goes to the address of the system property {@value #DISCOVERY_ADDRESS_PROPERTY}
 * ("host:port", by default the SSDP multicast group), and answers are awaited for
 * {@value #DISCOVERY_TIMEOUT_PROPERTY} milliseconds (3000 by default).
 */
public class UPnPManager {
    private static final String TAG = "UPnPManager";

    public static final String DISCOVERY_ADDRESS_PROPERTY = "soundstage.upnp.discovery";
    public static final String DISCOVERY_TIMEOUT_PROPERTY = "soundstage.upnp.timeout";
    private static final String DEFAULT_DISCOVERY_ADDRESS = "239.255.255.250:1900";
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Sent as the ST of the search and compared exactly with each description's deviceType, so
     * only version 1 servers are kept.
     */
    private static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    /**
     * A prefix, so any ContentDirectory version matches; the full type found becomes the SOAP
     * namespace and the SOAPACTION prefix.
     */
    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:";

    private static UPnPManager sInstance;

    private final Context mContext;
    private DatagramSocket mSocket;
    /**
     * Servers of the last discovery keyed by UDN, in the order their locations arrived; a repeated
     * UDN replaces the value but keeps its place.
     */
    private final Map<String, MediaServer> mServers = new LinkedHashMap<String, MediaServer>();

    private UPnPManager(Context context) {
        mContext = context;
    }

    /**
     * Later calls return the first instance and ignore their context.
     */
    public static synchronized UPnPManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UPnPManager(context);
        }
        return sInstance;
    }

    /**
     * True once a discovery has opened the socket and until stop closes it.
     */
    public synchronized boolean isRunning() {
        return mSocket != null;
    }

    /**
     * Closes the discovery socket and forgets the servers found.
     */
    public synchronized void stop() throws SkiftaNetworkServiceException {
        if (mSocket == null) {
            throw new SkiftaNetworkServiceException("UPnP manager is not running");
        }
        mSocket.close();
        mSocket = null;
        mServers.clear();
    }

    /**
     * Searches the network for media servers and returns those that answered.
     */
    public synchronized List<MediaServer> findMediaServers() throws SkiftaNetworkServiceException {
        String address = System.getProperty(DISCOVERY_ADDRESS_PROPERTY, DEFAULT_DISCOVERY_ADDRESS);
        // Integer.getInteger falls back to the default when the property is unset or not a number.
        int timeout = Integer.getInteger(DISCOVERY_TIMEOUT_PROPERTY, DEFAULT_TIMEOUT);
        int colon = address.lastIndexOf(':');
        try {
            InetSocketAddress target = new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1)));
            // Created once and reused, so every later search sends and listens on the same socket;
            // from here isRunning is true.
            if (mSocket == null) {
                mSocket = new DatagramSocket();
            }
            // MX is the timeout in whole seconds, clamped to 1..5: 3000 ms gives 3, 500 ms gives 1
            // and 9000 ms gives 5.
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: "
                    + Math.max(1, Math.min(5, timeout / 1000)) + "\r\nST: " + MEDIA_SERVER + "\r\n\r\n")
                    .getBytes("US-ASCII");
            mSocket.send(new DatagramPacket(search, search.length, target));

            // A set, so a location announced twice is fetched once, in arrival order.
            Set<String> locations = new LinkedHashSet<String>();
            // receive truncates an answer longer than 4096 bytes.
            byte[] buffer = new byte[4096];
            long end = System.currentTimeMillis() + timeout;
            long left;
            while ((left = end - System.currentTimeMillis()) > 0) {
                // Each wait is only the time left, so collection ends about timeout ms after
                // sending however many answers arrive; left is above 0 here, so setSoTimeout never
                // gets 0, which would mean waiting forever.
                mSocket.setSoTimeout((int) left);
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    mSocket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // The deadline passing is the normal end of collection, not an error.
                    break;
                }
                // Datagrams without a LOCATION header are ignored.
                String location = header(new String(answer.getData(), 0, answer.getLength(), "US-ASCII"), "LOCATION");
                if (location != null) {
                    locations.add(location);
                }
            }

            // The old list is replaced only after collection, so servers that did not answer this
            // time are forgotten.
            mServers.clear();
            for (String location : locations) {
                try {
                    MediaServer server = readDescription(location);
                    if (server != null) {
                        mServers.put(server.getUdn(), server);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Unreadable device description at " + location, e);
                }
            }
            // A copy, so callers cannot change the map.
            return new ArrayList<MediaServer>(mServers.values());
        } catch (IOException e) {
            throw new SkiftaNetworkServiceException("Media server discovery failed", e);
        }
    }

    /**
     * The direct children (containers and items) of a server's object ("0" for its root).
     *
     * @param count the most to return, 0 for all
     */
    public List<MediaObject> browse(String udn, String objectId, int start, int count)
            throws SkiftaNetworkServiceException {
        // Arguments are name/value pairs, written by invoke as child elements in this order. The
        // HTTP call runs outside the lock, so calls from several threads can overlap.
        return invoke(getServer(udn), "Browse", new String[] {
                "ObjectID", objectId,
                "BrowseFlag", "BrowseDirectChildren",
                "Filter", "*",
                "StartingIndex", String.valueOf(start),
                "RequestedCount", String.valueOf(count),
                "SortCriteria", ""});
    }

    /**
     * The objects under a server's container that match UPnP search criteria.
     *
     * @param count the most to return, 0 for all
     */
    public List<MediaObject> search(String udn, String containerId, String criteria, int start, int count)
            throws SkiftaNetworkServiceException {
        // invoke escapes the criteria, so quotes such as in upnp:class derivedfrom
        // "object.item.audioItem" can be passed as they are.
        return invoke(getServer(udn), "Search", new String[] {
                "ContainerID", containerId,
                "SearchCriteria", criteria,
                "Filter", "*",
                "StartingIndex", String.valueOf(start),
                "RequestedCount", String.valueOf(count),
                "SortCriteria", ""});
    }

    /**
     * An unknown UDN triggers a full discovery, which blocks for the whole timeout; the server
     * must answer it to be found.
     */
    private synchronized MediaServer getServer(String udn) throws SkiftaNetworkServiceException {
        if (!mServers.containsKey(udn)) {
            findMediaServers();
        }
        MediaServer server = mServers.get(udn);
        if (server == null) {
            throw new SkiftaNetworkServiceException("Media server not found: " + udn);
        }
        return server;
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * Returns the first MediaServer device with a ContentDirectory service, searching embedded
     * devices too, because getElementsByTagName walks the whole tree; null when there is none.
     */
    private static MediaServer readDescription(String location) throws Exception {
        Document doc = parse(fetch(location, null, null));
        NodeList devices = doc.getElementsByTagName("device");
        for (int i = 0; i < devices.getLength(); i++) {
            Element device = (Element) devices.item(i);
            if (!MEDIA_SERVER.equals(childText(device, "deviceType"))) {
                continue;
            }
            NodeList services = device.getElementsByTagName("service");
            for (int j = 0; j < services.getLength(); j++) {
                Element service = (Element) services.item(j);
                String type = childText(service, "serviceType");
                if (type != null && type.startsWith(CONTENT_DIRECTORY)) {
                    String base = childText(doc.getDocumentElement(), "URLBase");
                    URL control = new URL(new URL(base != null ? base : location), childText(service, "controlURL"));
                    return new MediaServer(childText(device, "UDN"), childText(device, "friendlyName"),
                            control.toString(), type);
                }
            }
        }
        return null;
    }

    /**
     * args must alternate name and value; only values are escaped, names are written as given.
     */
    private static List<MediaObject> invoke(MediaServer server, String action, String[] args)
            throws SkiftaNetworkServiceException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        // The action element's namespace is the exact service type the server announced.
        body.append("<u:").append(action).append(" xmlns:u=\"").append(server.mServiceType).append("\">");
        for (int i = 0; i < args.length; i += 2) {
            body.append('<').append(args[i]).append('>').append(escape(args[i + 1]))
                    .append("</").append(args[i]).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        try {
            // The SOAPACTION header is the quoted "serviceType#action".
            Document response = parse(fetch(server.mControlUrl,
                    "\"" + server.mServiceType + "#" + action + "\"", body.toString()));
            // Every element is scanned by local name, so Result is found whatever prefix the
            // server uses; its text is the DIDL-Lite document, already unescaped by the parser.
            NodeList all = response.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                if ("Result".equals(localName(all.item(i)))) {
                    return parseDidl(all.item(i).getTextContent());
                }
            }
            throw new SkiftaNetworkServiceException(action + " answer has no Result");
        } catch (SkiftaNetworkServiceException e) {
            // Rethrown so the missing-Result error is not wrapped again.
            throw e;
        } catch (Exception e) {
            // HTTP, XML and number failures are wrapped with the server's name.
            throw new SkiftaNetworkServiceException(action + " failed on " + server.getFriendlyName(), e);
        }
    }

    /**
     * Only direct children of the root named container or item become objects, in document order;
     * whitespace text and other nodes are skipped.
     */
    private static List<MediaObject> parseDidl(String didl) throws Exception {
        List<MediaObject> objects = new ArrayList<MediaObject>();
        for (Node n = parse(didl).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            String kind = localName(n);
            if (!"container".equals(kind) && !"item".equals(kind)) {
                continue;
            }
            Element e = (Element) n;
            MediaObject o = new MediaObject();
            o.mId = e.getAttribute("id");
            o.mContainer = "container".equals(kind);
            // No childCount gives 0; a value that is not a number throws, which fails the whole
            // Browse or Search.
            o.mChildCount = e.hasAttribute("childCount") ? Integer.parseInt(e.getAttribute("childCount")) : 0;
            for (Node p = e.getFirstChild(); p != null; p = p.getNextSibling()) {
                String name = localName(p);
                String text = p.getTextContent().trim();
                if ("title".equals(name)) {
                    o.mTitle = text;
                } else if ("artist".equals(name) || ("creator".equals(name) && o.mArtist == null)) {
                    o.mArtist = text;
                } else if ("album".equals(name)) {
                    o.mAlbum = text;
                } else if ("albumArtURI".equals(name)) {
                    o.mAlbumArtUrl = text;
                } else if ("res".equals(name) && o.mUrl == null) {
                    Element res = (Element) p;
                    o.mUrl = text;
                    // "http-get:*:audio/mpeg:*" splits into four fields and the third, audio/mpeg,
                    // is the MIME type; a missing attribute gives "" and one field, hence null.
                    String[] protocolInfo = res.getAttribute("protocolInfo").split(":");
                    o.mMimeType = (protocolInfo.length > 2) ? protocolInfo[2] : null;
                    // getAttribute returns "" when duration is absent, which parseDuration turns
                    // into 0.
                    o.mDuration = parseDuration(res.getAttribute("duration"));
                }
            }
            objects.add(o);
        }
        return objects;
    }

    /**
     * "H:MM:SS.fff" to milliseconds, 0 when absent.
     */
    private static int parseDuration(String duration) {
        if (duration == null || duration.length() == 0) {
            return 0;
        }
        // Each field multiplies the total so far by 60 before adding: "0:03:25.500" gives
        // (0·60+3)·60+25.5 = 205.5 s, then 205500 ms; a plain "42" is read as 42 seconds.
        String[] parts = duration.split(":");
        double seconds = 0;
        for (String part : parts) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return (int) Math.round(seconds * 1000);
    }

    /**
     * GET when body is null, else a SOAP POST; any status but 200 throws IOException, so a SOAP
     * fault surfaces as a failure and its body is not parsed.
     */
    private static String fetch(String url, String soapAction, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting waits up to 5 s and each read up to 10 s.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                connection.setRequestProperty("SOAPACTION", soapAction);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                data.write(buffer, 0, read);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return data.toString("UTF-8");
        } finally {
            // Disconnects on errors too.
            connection.disconnect();
        }
    }

    private static Document parse(String xml) throws Exception {
        // A fresh parser that is not namespace-aware, so node names keep their prefixes; callers
        // strip them with localName.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Looks only at direct children, compares the full name with any prefix, and returns the first
     * match trimmed; null when none matches.
     */
    private static String childText(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }

    /**
     * "dc:title" gives "title"; a name without a colon stays whole because indexOf returns -1.
     */
    private static String localName(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static String escape(String s) {
        // & is replaced first so the entities added afterwards are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A media server found on the network.
     */
    public static class MediaServer {
        private final String mUdn;
        private final String mFriendlyName;
        /**
         * Absolute URL, already resolved by readDescription.
         */
        private final String mControlUrl;
        /**
         * The full announced ContentDirectory type, version included.
         */
        private final String mServiceType;

        MediaServer(String udn, String friendlyName, String controlUrl, String serviceType) {
            mUdn = udn;
            mFriendlyName = friendlyName;
            mControlUrl = controlUrl;
            mServiceType = serviceType;
        }

        public String getUdn() {
            return mUdn;
        }

        public String getFriendlyName() {
            return mFriendlyName;
        }
    }

    /**
     * A container (folder) or an item (track) of a media server.
     */
    public static class MediaObject {
        private String mId;
        private boolean mContainer;
        /**
         * 0 also when the server omits childCount.
         */
        private int mChildCount;
        private String mTitle;
        private String mArtist;
        private String mAlbum;
        private String mAlbumArtUrl;
        private String mUrl;
        private String mMimeType;
        private int mDuration;

        /**
         * For a container, pass this as objectId to browse or as containerId to search.
         */
        public String getId() {
            return mId;
        }

        public boolean isContainer() {
            return mContainer;
        }

        public int getChildCount() {
            return mChildCount;
        }

        public String getTitle() {
            // Null when the object has no such element; the same holds for artist, album and album
            // art.
            return mTitle;
        }

        public String getArtist() {
            return mArtist;
        }

        public String getAlbum() {
            return mAlbum;
        }

        public String getAlbumArtUrl() {
            return mAlbumArtUrl;
        }

        /** Where the item's media is fetched. */
        public String getUrl() {
            return mUrl;
        }

        /**
         * Third protocolInfo field of the first res; null when it has fewer than three fields.
         */
        public String getMimeType() {
            return mMimeType;
        }

        /** Length in milliseconds, 0 when unknown. */
        public int getDuration() {
            return mDuration;
        }
    }
}
