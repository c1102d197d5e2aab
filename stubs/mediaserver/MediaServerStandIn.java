// Stand-in for a UPnP media server on the network (another program, which cannot be had here):
// a small working one that serves a folder of audio files on 127.0.0.1.
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A UPnP media server over a folder: sub-folders are containers (the folder itself is "0", the
 * others are named by their path under it, e.g. "Jazz/Live"), audio files are music tracks (title
 * = file name without extension, album = the folder holding it).
 * <ul>
 * <li>SSDP: answers M-SEARCH (ssdp:all, upnp:rootdevice, the MediaServer device type, the
 * ContentDirectory service type or its UDN) sent to 127.0.0.1 on its SSDP port, with its
 * description's LOCATION. A run points the app at it with the system property
 * soundstage.upnp.discovery = "127.0.0.1:" + getSsdpPort().</li>
 * <li>HTTP on 127.0.0.1: /description.xml (device description), /cd/control (ContentDirectory
 * Browse and Search over SOAP; search criteria with and, or, parentheses, contains,
 * doesNotContain, derivedfrom, =, !=, exists), /media/PATH (the files).</li>
 * </ul>
 * Start it with {@link #start(File, String, int)} (SSDP port 0 takes a free one) or from the
 * command line: FOLDER [NAME] [SSDP_PORT].
 */
public class MediaServerStandIn {

    public static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    public static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";

    private static final Map<String, String> AUDIO_TYPES = new HashMap<>();

    static {
        AUDIO_TYPES.put("mp3", "audio/mpeg");
        AUDIO_TYPES.put("m4a", "audio/mp4");
        AUDIO_TYPES.put("aac", "audio/aac");
        AUDIO_TYPES.put("wav", "audio/wav");
        AUDIO_TYPES.put("flac", "audio/flac");
        AUDIO_TYPES.put("ogg", "audio/ogg");
    }

    private final File mRoot;
    private final String mName;
    private final String mUdn;
    private final HttpServer mHttp;
    private final DatagramSocket mSsdp;

    private MediaServerStandIn(File root, String name, int ssdpPort) throws IOException {
        mRoot = root.getCanonicalFile();
        mName = name;
        mUdn = "uuid:" + UUID.nameUUIDFromBytes(("mediaserver:" + mRoot.getPath()).getBytes(StandardCharsets.UTF_8));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttp.createContext("/description.xml", this::description);
        mHttp.createContext("/cd/control", this::control);
        mHttp.createContext("/media/", this::media);
        mSsdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
    }

    public static MediaServerStandIn start(File folder, String name, int ssdpPort) throws IOException {
        MediaServerStandIn server = new MediaServerStandIn(folder, name, ssdpPort);
        server.mHttp.start();
        Thread ssdp = new Thread(server::answerSearches, "MediaServerStandIn SSDP");
        ssdp.setDaemon(true);
        ssdp.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        MediaServerStandIn server = start(folder, args.length > 1 ? args[1] : folder.getName(),
                args.length > 2 ? Integer.parseInt(args[2]) : 1900);
        System.out.println("Media server " + server.mName + " at " + server.getLocation()
                + ", SSDP on 127.0.0.1:" + server.getSsdpPort());
    }

    public int getSsdpPort() {
        return mSsdp.getLocalPort();
    }

    public String getUdn() {
        return mUdn;
    }

    public String getLocation() {
        return base() + "/description.xml";
    }

    public void stop() {
        mSsdp.close();
        mHttp.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    // ---- SSDP

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (!mSsdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mSsdp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!message.startsWith("M-SEARCH")) {
                    continue;
                }
                String st = header(message, "ST");
                if (st == null || !Arrays.asList("ssdp:all", "upnp:rootdevice", MEDIA_SERVER, CONTENT_DIRECTORY, mUdn)
                        .contains(st)) {
                    continue;
                }
                // An ssdp:all search gets one answer here, for the MediaServer device type; a UPnP
                // device answers ssdp:all with a separate response for its root device, its UDN,
                // its device type and each service type. The answer is also sent at once, without
                // waiting a random time up to the MX header value as UPnP devices do.
                String type = "ssdp:all".equals(st) ? MEDIA_SERVER : st;
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + getLocation()
                        + "\r\nSERVER: Java UPnP/1.0 MediaServerStandIn/1.0\r\nST: " + type + "\r\nUSN: "
                        + (type.equals(mUdn) ? mUdn : mUdn + "::" + type) + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII);
                mSsdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or a bad packet: go on while open
            }
        }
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

    // ---- HTTP

    private void description(HttpExchange exchange) throws IOException {
        reply(exchange, 200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor>"
                + "</specVersion><device><deviceType>" + MEDIA_SERVER + "</deviceType><friendlyName>" + esc(mName)
                + "</friendlyName><manufacturer>stand-in</manufacturer><modelName>MediaServerStandIn</modelName>"
                + "<UDN>" + mUdn + "</UDN><serviceList><service><serviceType>" + CONTENT_DIRECTORY
                + "</serviceType><serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>"
                + "<SCPDURL>/cd/scpd.xml</SCPDURL><controlURL>/cd/control</controlURL>"
                + "<eventSubURL>/cd/event</eventSubURL></service></serviceList></device></root>");
    }

    private void control(HttpExchange exchange) throws IOException {
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
        String action = (soapAction == null) ? "" : soapAction.replace("\"", "");
        action = action.substring(action.indexOf('#') + 1);
        Map<String, String> args = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList all = doc.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Node n = all.item(i);
                if (n.getParentNode() instanceof Element && local(n.getParentNode()).equals(action)) {
                    args.put(local(n), n.getTextContent());
                }
            }
        } catch (Exception e) {
            fault(exchange, 402, "Invalid Args");
            return;
        }

        List<File> found;
        try {
            if ("Browse".equals(action)) {
                File object = resolve(args.get("ObjectID"));
                if (object == null) {
                    fault(exchange, 701, "No such object");
                    return;
                }
                found = "BrowseMetadata".equals(args.get("BrowseFlag")) ? List.of(object) : children(object);
            } else if ("Search".equals(action)) {
                File container = resolve(args.get("ContainerID"));
                if (container == null || !container.isDirectory()) {
                    fault(exchange, 710, "No such container");
                    return;
                }
                Predicate<Map<String, String>> criteria = new Criteria(args.getOrDefault("SearchCriteria", "*")).parse();
                found = new ArrayList<>();
                collect(container, criteria, found);
            } else {
                fault(exchange, 401, "Invalid Action");
                return;
            }
        } catch (IllegalArgumentException e) {
            fault(exchange, 708, "Unsupported or invalid search criteria");
            return;
        }

        int start = Integer.parseInt(args.getOrDefault("StartingIndex", "0"));
        int count = Integer.parseInt(args.getOrDefault("RequestedCount", "0"));
        List<File> page = found.subList(Math.min(start, found.size()),
                count <= 0 ? found.size() : Math.min(found.size(), start + count));
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (File f : page) {
            didl.append(didl(f));
        }
        didl.append("</DIDL-Lite>");
        // UpdateID is always 0 here, even after the folder's content changes; a ContentDirectory
        // reports an update id that changes when the content changes.
        reply(exchange, 200, "text/xml; charset=\"utf-8\"", envelope("<u:" + action + "Response xmlns:u=\""
                + CONTENT_DIRECTORY + "\"><Result>" + esc(didl.toString()) + "</Result><NumberReturned>" + page.size()
                + "</NumberReturned><TotalMatches>" + found.size() + "</TotalMatches><UpdateID>0</UpdateID></u:"
                + action + "Response>"));
    }

    private void media(HttpExchange exchange) throws IOException {
        File file = resolve(exchange.getRequestURI().getPath().substring("/media/".length()));
        if (file == null || !file.isFile() || mimeType(file) == null) {
            reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", mimeType(file));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // The whole file is sent with status 200 whatever Range header the request carries, so a
        // client cannot seek or resume part-way.
        exchange.sendResponseHeaders(200, head ? -1 : file.length());
        if (!head) {
            try (OutputStream out = exchange.getResponseBody(); InputStream in = new FileInputStream(file)) {
                in.transferTo(out);
            }
        }
        exchange.close();
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void fault(HttpExchange exchange, int code, String description) throws IOException {
        reply(exchange, 500, "text/xml; charset=\"utf-8\"", envelope("<s:Fault><faultcode>s:Client</faultcode>"
                + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + code + "</errorCode><errorDescription>" + description
                + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    // ---- the folder as content

    /** The file of an object id, or null when there is none inside the folder. */
    private File resolve(String id) throws IOException {
        if (id == null) {
            return null;
        }
        File file = "0".equals(id) ? mRoot : new File(mRoot, id).getCanonicalFile();
        boolean inside = file.equals(mRoot) || file.getPath().startsWith(mRoot.getPath() + File.separator);
        return (inside && file.exists() && (file.isDirectory() || mimeType(file) != null)) ? file : null;
    }

    private String id(File file) {
        return file.equals(mRoot) ? "0" : mRoot.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** Sub-folders, then audio files, each by name. */
    private static List<File> children(File folder) {
        List<File> children = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                    : a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) {
                if (!f.isHidden() && (f.isDirectory() || mimeType(f) != null)) {
                    children.add(f);
                }
            }
        }
        return children;
    }

    private void collect(File folder, Predicate<Map<String, String>> criteria, List<File> found) {
        for (File f : children(folder)) {
            if (criteria.test(properties(f))) {
                found.add(f);
            }
            if (f.isDirectory()) {
                collect(f, criteria, found);
            }
        }
    }

    private Map<String, String> properties(File f) {
        Map<String, String> p = new HashMap<>();
        if (f.isDirectory()) {
            p.put("dc:title", f.equals(mRoot) ? mName : f.getName());
            p.put("upnp:class", "object.container.storageFolder");
        } else {
            String name = f.getName();
            p.put("dc:title", name.substring(0, name.lastIndexOf('.')));
            p.put("upnp:class", "object.item.audioItem.musicTrack");
            if (!f.getParentFile().equals(mRoot)) {
                p.put("upnp:album", f.getParentFile().getName());
            }
        }
        return p;
    }

    private String didl(File f) {
        Map<String, String> p = properties(f);
        String parent = f.equals(mRoot) ? "-1" : id(f.getParentFile());
        StringBuilder s = new StringBuilder();
        if (f.isDirectory()) {
            s.append("<container id=\"").append(esc(id(f))).append("\" parentID=\"").append(esc(parent))
                    .append("\" childCount=\"").append(children(f).size()).append("\" restricted=\"1\">");
        } else {
            s.append("<item id=\"").append(esc(id(f))).append("\" parentID=\"").append(esc(parent))
                    .append("\" restricted=\"1\">");
        }
        s.append("<dc:title>").append(esc(p.get("dc:title"))).append("</dc:title>");
        if (p.containsKey("upnp:album")) {
            s.append("<upnp:album>").append(esc(p.get("upnp:album"))).append("</upnp:album>");
        }
        s.append("<upnp:class>").append(p.get("upnp:class")).append("</upnp:class>");
        if (f.isDirectory()) {
            s.append("</container>");
        } else {
            StringBuilder url = new StringBuilder(base()).append("/media");
            for (String segment : id(f).split("/")) {
                url.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
            }
            s.append("<res protocolInfo=\"http-get:*:").append(mimeType(f)).append(":*\" size=\"").append(f.length())
                    .append("\">").append(esc(url.toString())).append("</res></item>");
        }
        return s.toString();
    }

    private static String mimeType(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return (dot <= 0 || f.isDirectory()) ? null : AUDIO_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * UPnP search criteria: "*", or expressions "property op value" joined by and/or, with
     * parentheses. Values are quoted strings (\" and \\ escaped), or true/false after exists.
     */
    private static class Criteria {
        private final List<String> mTokens = new ArrayList<>();
        private int mPos;

        Criteria(String text) {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')') {
                    mTokens.add(String.valueOf(c));
                    i++;
                } else if (c == '"') {
                    StringBuilder value = new StringBuilder("\"");
                    for (i++; i < text.length() && text.charAt(i) != '"'; i++) {
                        if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                            i++;
                        }
                        value.append(text.charAt(i));
                    }
                    if (i >= text.length()) {
                        throw new IllegalArgumentException("Unterminated string");
                    }
                    mTokens.add(value.toString());
                    i++;
                } else {
                    int start = i;
                    while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "()\"".indexOf(text.charAt(i)) < 0) {
                        i++;
                    }
                    mTokens.add(text.substring(start, i));
                }
            }
        }

        Predicate<Map<String, String>> parse() {
            if (mTokens.size() == 1 && "*".equals(mTokens.get(0))) {
                return p -> true;
            }
            Predicate<Map<String, String>> result = or();
            if (mPos != mTokens.size()) {
                throw new IllegalArgumentException("Unexpected " + mTokens.get(mPos));
            }
            return result;
        }

        private Predicate<Map<String, String>> or() {
            Predicate<Map<String, String>> left = and();
            while (mPos < mTokens.size() && "or".equalsIgnoreCase(mTokens.get(mPos))) {
                mPos++;
                left = left.or(and());
            }
            return left;
        }

        private Predicate<Map<String, String>> and() {
            Predicate<Map<String, String>> left = factor();
            while (mPos < mTokens.size() && "and".equalsIgnoreCase(mTokens.get(mPos))) {
                mPos++;
                left = left.and(factor());
            }
            return left;
        }

        private Predicate<Map<String, String>> factor() {
            String token = next();
            if ("(".equals(token)) {
                Predicate<Map<String, String>> inner = or();
                if (!")".equals(next())) {
                    throw new IllegalArgumentException("Missing )");
                }
                return inner;
            }
            final String property = token;
            final String op = next();
            String raw = next();
            if ("exists".equals(op)) {
                final boolean exists = Boolean.parseBoolean(raw);
                return p -> p.containsKey(property) == exists;
            }
            if (!raw.startsWith("\"")) {
                throw new IllegalArgumentException("Expected a quoted value");
            }
            final String value = raw.substring(1).toLowerCase(Locale.ROOT);
            switch (op) {
                case "contains":
                    return p -> p.containsKey(property) && p.get(property).toLowerCase(Locale.ROOT).contains(value);
                case "doesNotContain":
                    return p -> p.containsKey(property) && !p.get(property).toLowerCase(Locale.ROOT).contains(value);
                case "derivedfrom":
                    return p -> p.containsKey(property) && p.get(property).toLowerCase(Locale.ROOT).startsWith(value);
                case "=":
                    return p -> p.containsKey(property) && p.get(property).equalsIgnoreCase(value);
                case "!=":
                    return p -> p.containsKey(property) && !p.get(property).equalsIgnoreCase(value);
                default:
                    throw new IllegalArgumentException("Unsupported operator " + op);
            }
        }

        private String next() {
            if (mPos >= mTokens.size()) {
                throw new IllegalArgumentException("Criteria end too early");
            }
            return mTokens.get(mPos++);
        }
    }
}
