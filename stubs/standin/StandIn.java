/*
 * Stand-in for the web services the app calls, which can't be reached here: MusicBrainz (artist
 * search), GeoNames (place search, as the org.geonames client reads it), the last.fm API
 * (venue.search, venue.getevents) and last.fm pages (events near a place, an artist's events, an
 * event, an artist's wiki, images), and Nominatim (a street to its place). It answers from its own
 * small data file, data.txt beside it. The map tile server is not stood in for.
 *
 * The app keeps its own URLs: start() runs this as an HTTP proxy on a free loopback port and
 * points the JVM's proxy settings at it. https arrives as CONNECT and is answered with the key in
 * standin.p12; the JVM trusts it through javax.net.ssl.trustStore (standin-trust.p12).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StandIn {

    static final String DIR = "stubs/standin/";
    static final List<String> HOSTS = Arrays.asList("www.last.fm", "nominatim.openstreetmap.org",
            "musicbrainz.org", "ws.audioscrobbler.com", "ws.geonames.org");
    static final int PER_PAGE = 30;
    static final String PAGINATION = "<li\n                        class=\"\n                            pagination-page\">";

    private static StandIn running;
    private final List<String[]> data = new ArrayList<>();
    private final SSLSocketFactory tls;
    private final ServerSocket server;

    /** Starts the stand-in once for this JVM and sends the JVM's http and https through it. */
    public static synchronized StandIn start() throws Exception {
        if (running == null) {
            running = new StandIn();
            String port = String.valueOf(running.server.getLocalPort());
            for (String scheme : new String[]{"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", port);
            }
        }
        return running;
    }

    private StandIn() throws Exception {
        for (String line : Files.readAllLines(Paths.get(DIR + "data.txt"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) data.add(line.split("\\|", -1));
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "standin.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        // Sets up the JDK's TLS classes now: once Robolectric has installed Conscrypt as the first
        // provider, their first use fails on its EC parameters.
        context.createSSLEngine();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] request = readHead(in).split(" ");
            String url = request[1];
            if (request[0].equals("CONNECT")) {
                String host = url.split(":")[0];
                if (!HOSTS.contains(host)) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.createSocket(s, host, s.getPort(), true);
                ssl.setUseClientMode(false);
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
                url = "https://" + host + readHead(in).split(" ")[1];
            }
            URI uri = new URI(url);
            Object[] reply = answer(uri.getHost(), uri.getRawPath(), query(uri.getRawQuery()));
            byte[] body = reply[2] instanceof byte[] ? (byte[]) reply[2] : ((String) reply[2]).getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: " + reply[1] + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            // the client went away or sent what no service here answers
        }
    }

    /** Reads a request line and its headers byte by byte, up to the blank line; returns the line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && !head.toString().endsWith("\r\n\r")) {
            head.append((char) c);
        }
        return head.toString().split("\r\n")[0];
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(kv[0], decode(kv[1]));
        }
        return params;
    }

    private static String decode(String s) throws IOException {
        return URLDecoder.decode(s, "UTF-8");
    }

    /** status, content type and body (a String or bytes) of the answer to one request */
    private Object[] answer(String host, String path, Map<String, String> q) throws IOException {
        String[] parts = path.split("/");
        // MusicBrainz reads the query as search syntax and scores its hits. Here quotes are simply
        // removed, and an artist matches when its name contains the text in any case. The answer
        // is always JSON with only id and name, where MusicBrainz gives XML unless JSON is asked
        // for.
        if (host.equals("musicbrainz.org") && path.equals("/ws/2/artist/")) {
            String text = q.getOrDefault("query", "").replace("\"", "").toLowerCase();
            return json("artists", rows("artist", r -> r[2].toLowerCase().contains(text)), 1, 2);
        } else if (host.equals("ws.geonames.org") && path.equals("/search")) {
            // Only name_equals is honoured, while GeoNames also applies maxRows and style and
            // refuses a request without a username. Every place here comes back with feature class
            // P and code PPL, whatever it is.
            List<String[]> places = rows("place", r -> r[1].equalsIgnoreCase(q.getOrDefault("name_equals", "")));
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames style=\"FULL\"><totalResultsCount>")
                    .append(places.size()).append("</totalResultsCount>\n");
            for (String[] p : places) {
                xml.append("<geoname><toponymName>").append(p[1]).append("</toponymName><name>").append(p[1])
                        .append("</name><lat>").append(p[4]).append("</lat><lng>").append(p[5]).append("</lng><countryName>")
                        .append(p[3]).append("</countryName><fcl>P</fcl><fcode>PPL</fcode><adminName1>").append(p[2])
                        .append("</adminName1></geoname>\n");
            }
            return ok("text/xml", xml.append("</geonames>").toString());
        } else if (host.equals("ws.audioscrobbler.com") && path.equals("/2.0/")) {
            // Neither method checks api_key, which the last.fm API requires. venue.getevents
            // answers with an HTML event table like the /events page here, rather than the API's
            // XML or JSON.
            if ("venue.search".equals(q.get("method"))) {
                String text = q.getOrDefault("venue", "").toLowerCase();
                return json("venue", rows("venue", r -> r[2].toLowerCase().contains(text)), 1, 2);
            } else if ("venue.getevents".equals(q.get("method"))) {
                return eventList(e -> e[6].equals(q.get("venue")), q, "");
            }
        } else if (host.equals("www.last.fm")) {
            if (path.equals("/events")) {
                double lat = Double.parseDouble(q.get("location_1"));
                double lon = Double.parseDouble(q.get("location_2"));
                double radius = Double.parseDouble(q.getOrDefault("radius", "50000"));
                return eventList(e -> metres(lat, lon, venue(e[6])) <= radius, q, "");
            } else if (parts.length == 4 && parts[1].equals("music") && parts[3].equals("+events")) {
                String name = decode(parts[2]);
                String[] artist = artist(name);
                if (artist != null) {
                    return eventList(e -> e[3].equals(name) || Arrays.asList(e[4].split(", ")).contains(name), q,
                            "<meta itemprop=\"image\"\n                    content=\"" + image(artist[1]) + "\">\n");
                }
            } else if (parts.length == 4 && parts[1].equals("music") && parts[3].equals("+wiki")) {
                String name = decode(parts[2]);
                String[] artist = artist(name);
                if (artist != null) {
                    String bio = artist[3].isEmpty() ? ""
                            : "<div class=\"wiki-content\" itemprop=\"description\">" + artist[3] + "</div>\n";
                    return ok("text/html", "<html><body><h1>" + artist[2] + "</h1>\n" + bio + "</body></html>");
                }
            } else if (parts.length == 3 && parts[1].equals("event")) {
                String[] e = first(rows("event", r -> r[1].equals(parts[2])));
                if (e != null) return ok("text/html", eventPage(e));
            } else if (parts.length == 4 && parts[1].equals("i") && parts[3].endsWith(".png")) {
                String[] artist = first(rows("artist", r -> parts[3].equals(r[1] + ".png")));
                // At such paths last.fm serves real pictures. This answers only for known artist
                // ids, and each image is a flat square from png.
                if (artist != null) return ok("image/png", png(artist[1]));
            }
        } else if (host.equals("nominatim.openstreetmap.org") && path.equals("/search")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<searchresults>\n");
            // Nominatim matches addresses loosely. Here a venue is found only when its street,
            // with commas dropped, and its city equal the query's street and city, ignoring case.
            for (String[] v : rows("venue", r -> !r[3].isEmpty() && r[3].replace(",", "").equalsIgnoreCase(q.get("street"))
                    && r[4].equalsIgnoreCase(q.get("city")))) {
                xml.append("<place place_id='").append(v[1]).append("' lat='").append(v[7]).append("' lon='").append(v[8])
                        .append("' display_name='").append(v[2]).append(", ").append(v[3]).append(", ").append(v[4]).append("'/>\n");
            }
            return ok("text/xml", xml.append("</searchresults>").toString());
        }
        return new Object[]{"404 Not Found", "text/plain", "not found"};
    }

    private static Object[] ok(String type, Object body) {
        return new Object[]{"200 OK", type + (body instanceof String ? "; charset=utf-8" : ""), body};
    }

    private List<String[]> rows(String kind, Predicate<String[]> match) {
        return data.stream().filter(r -> r[0].equals(kind) && match.test(r)).collect(Collectors.toList());
    }

    private static String[] first(List<String[]> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String[] venue(String id) {
        return first(rows("venue", r -> r[1].equals(id)));
    }

    private String[] artist(String name) {
        return first(rows("artist", r -> r[2].equals(name)));
    }

    /** {"key":[{"id":…,"name":…},…]} from the given columns of the rows */
    private static Object[] json(String key, List<String[]> rows, int id, int name) {
        String items = rows.stream().map(r -> "{\"id\":\"" + r[id] + "\",\"name\":\"" + r[name].replace("\"", "\\\"") + "\"}")
                .collect(Collectors.joining(","));
        return ok("application/json", "{\"" + key + "\":[" + items + "]}");
    }

    private static String image(String artistId) {
        return "https://www.last.fm/i/avatar70s/" + artistId + ".png";
    }

    /** A page of 30 of the matching events by date, with a link to each page. */
    private Object[] eventList(Predicate<String[]> match, Map<String, String> q, String header) {
        List<String[]> events = rows("event", match);
        events.sort(Comparator.comparing(e -> e[5]));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        int pages = Math.max(1, (events.size() + PER_PAGE - 1) / PER_PAGE);
        StringBuilder html = new StringBuilder("<html><body>\n").append(header).append("<table>\n");
        for (String[] e : events.subList(Math.min(events.size(), (page - 1) * PER_PAGE), Math.min(events.size(), page * PER_PAGE))) {
            String[] artist = artist(e[3]);
            html.append("<tr><td class=\"events-list-item-event\"><a href=\"/event/").append(e[1]).append('+')
                    .append(e[2].replace(' ', '+')).append("\">").append(e[2]).append("</a>\n<img\n            src=\"")
                    .append(image(artist[1])).append("\" alt=\"Avatar for ").append(e[3])
                    .append("\">\n<p class=\"event--lineup\">").append(e[4]).append("</p></td></tr>\n");
        }
        html.append("</table>\n<ul>\n");
        for (int p = 1; p <= pages; p++) {
            html.append(PAGINATION).append("<a href=\"?page=").append(p).append("\">").append(p).append("</a>\n</li>\n");
        }
        return ok("text/html", html.append("</ul>\n</body></html>").toString());
    }

    private String eventPage(String[] e) {
        String[] v = venue(e[6]);
        // Every event page gets the same fixed start time of 20:00, whatever the event's real
        // time.
        return "<html><head><title aria-live=\"assertive\">" + e[2] + " at " + v[2] + " on " + e[5] + "</title></head>\n<body>\n"
                + (e[7].equals("1") ? "<p class=\"event-status--cancelled\">Cancelled</p>\n" : "")
                + "<img src=\"" + image(artist(e[3])[1]) + "\" alt=\"Image for '" + e[3] + "'\">\n"
                + "<time itemprop=\"startDate\" content=\"" + e[5] + "T20:00:00\">" + e[5] + "</time>\n"
                + "<span itemprop=\"streetAddress\">" + v[3] + "</span>\n"
                + "<span itemprop=\"postalCode\">" + v[5] + "</span> <span itemprop=\"addressLocality\">" + v[4] + "</span>\n"
                + "<span itemprop=\"addressCountry\">" + v[6] + "</span>\n"
                + "<div itemprop=\"description\" class=\"qa-event-description\">" + e[8] + "</div>\n</body></html>";
    }

    /** Great-circle distance in metres from a point to a venue. */
    private static double metres(double lat, double lon, String[] venue) {
        double lat2 = Math.toRadians(Double.parseDouble(venue[7]));
        double lat1 = Math.toRadians(lat);
        double dLon = Math.toRadians(Double.parseDouble(venue[8]) - lon);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** A small square in the artist's own colour. */
    private static byte[] png(String artistId) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // The colour comes from the id's hash alone, so one artist always gets the same flat 64×64
        // image in place of a picture.
        int rgb = (artistId.hashCode() * 40503) & 0xFFFFFF;
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
