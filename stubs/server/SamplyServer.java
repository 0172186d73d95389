// Stand-in for the app's server (not available here): a small working replacement written from
// what the app's XML*Parser classes send and read. It serves HTTP on 127.0.0.1 with its state in
// memory, seeded from a data file of offers; the files beside the data file (offer images,
// avatars) are served under /files/. It also answers the app's connection check (/generate_204)
// when a run points the JVM's http.proxyHost/http.proxyPort at it.
//
// Run on its own: java stubs/server/SamplyServer.java PORT DATA_FILE
// Data file: <offers><offer id ft sp rp days hidden lat lng><image/>...<name/><desc/><samplyCode/>
// <address/><weblink/><q type order qid><qtext/><qext/></q>...</offer>...</offers>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SamplyServer {
    static final int REDEMPTION = 1000;

    static class Question {
        String type, order, qid, text, ext;
    }

    static class Offer {
        int id;
        Map<String, String> attributes = new LinkedHashMap<>();
        List<String> images = new ArrayList<>();
        String name, desc, samplyCode, address, weblink;
        List<Question> questions = new ArrayList<>();
        long changed;
        boolean deleted;
    }

    /** What a member sent for an offer: status, delivery address and answers by question id. */
    public static class Review {
        public int status;
        public String address = "";
        public Map<String, String> answers = new HashMap<>();
        String reviewTime = "";
        boolean scored;
    }

    static class Account {
        int id;
        String token = UUID.randomUUID().toString();
        String name, email, password, gender, dob, facebookID, twitterID, gcmToken;
        int points, reviews, redeemed;
        Map<Integer, Review> reviewsByOffer = new HashMap<>();
        Set<String> shared = new HashSet<>();
    }

    private final HttpServer http;
    private Path dataDir;
    private final Map<Integer, Offer> offers = new LinkedHashMap<>();
    private final List<Account> accounts = new ArrayList<>();

    public SamplyServer(int port, Path data) throws Exception {
        load(data);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        SamplyServer server = new SamplyServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Samply server stand-in on http://127.0.0.1:" + server.port() + "/api/v2/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The record of what the member with this login token sent for the offer, or null. */
    public synchronized Review review(String loginToken, int offerID) {
        Account a = findByToken(loginToken);
        return a == null ? null : a.reviewsByOffer.get(offerID);
    }

    /**
     * Reads the data file: every offer in it is stored as changed now, and an offer that was loaded
     * before but is no longer in the file is marked deleted.
     */
    public synchronized void load(Path data) throws Exception {
        dataDir = data.toAbsolutePath().getParent();
        long now = now();
        Set<Integer> inFile = new HashSet<>();
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data.toFile())
                .getDocumentElement().getElementsByTagName("offer");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            Offer o = new Offer();
            o.id = Integer.parseInt(e.getAttribute("id"));
            for (String a : new String[] {"lat", "lng", "ft", "sp", "rp", "hidden"}) {
                o.attributes.put(a, e.getAttribute(a));
            }
            o.attributes.put("exp", String.valueOf(now + Long.parseLong(e.getAttribute("days")) * 86400));
            NodeList images = e.getElementsByTagName("image");
            for (int j = 0; j < images.getLength(); j++) o.images.add(images.item(j).getTextContent().trim());
            o.name = text(e, "name");
            o.desc = text(e, "desc");
            o.samplyCode = text(e, "samplyCode");
            o.address = text(e, "address");
            o.weblink = text(e, "weblink");
            NodeList qs = e.getElementsByTagName("q");
            for (int j = 0; j < qs.getLength(); j++) {
                Element qe = (Element) qs.item(j);
                Question q = new Question();
                q.type = qe.getAttribute("type");
                q.order = qe.getAttribute("order");
                q.qid = qe.getAttribute("qid");
                q.text = text(qe, "qtext");
                q.ext = text(qe, "qext");
                o.questions.add(q);
            }
            o.changed = now;
            offers.put(o.id, o);
            inFile.add(o.id);
        }
        for (Offer o : offers.values()) {
            if (!inFile.contains(o.id) && !o.deleted) {
                o.deleted = true;
                o.changed = now;
            }
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/generate_204")) {
                exchange.getResponseHeaders().set("Content-Length", "0");
                exchange.sendResponseHeaders(204, -1);
            } else if (path.startsWith("/files/")) {
                Path file = dataDir.resolve(path.substring("/files/".length())).normalize();
                if (file.startsWith(dataDir) && Files.isRegularFile(file)) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "errorNotFound".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                String endpoint = path.substring(path.lastIndexOf('/') + 1);
                String reply = answer(endpoint, form(exchange), "http://" + exchange.getRequestHeaders().getFirst("Host"));
                boolean refused = reply.startsWith("error");
                send(exchange, refused ? 403 : 200, refused ? "text/plain" : "text/xml; charset=UTF-8",
                        reply.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Charset charset = type != null && type.contains("charset=")
                ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.UTF_8;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
        }
        return form;
    }

    private synchronized String answer(String endpoint, Map<String, String> form, String base) {
        switch (endpoint) {
            case "register.php": return register(form);
            case "register_fb.php": return registerWith(form, "fbID", true);
            case "register_tw.php": return registerWith(form, "tw_id", false);
            case "login.php": return login(form);
            case "pass_request.php": return findByEmail(form.get("email")) != null ? "OK" : "errorUnknownEmail";
            default: break;
        }
        Account account = findByToken(form.get("loginToken"));
        if (account == null) return "errorToken";
        switch (endpoint) {
            case "offers.php": return offers(account, form, base);
            case "offer_status_u.php": return offerStatus(account, form);
            case "points_u.php": return sharingPoints(account, form);
            case "request_reward.php": return reward(account);
            case "history.php": return history(account, base);
            case "register_apns.php":
                account.gcmToken = form.get("apnsToken");
                return "OK";
            default: return "errorUnknownRequest";
        }
    }

    private String register(Map<String, String> form) {
        if (blank(form.get("name")) || blank(form.get("email")) || blank(form.get("password"))) return "errorMissing";
        if (findByEmail(form.get("email")) != null) return "errorInvalid";
        Account a = newAccount(form.get("name"), form.get("email"));
        a.password = form.get("password");
        a.gender = form.get("gender");
        a.dob = form.get("dob");
        a.gcmToken = form.get("apnsToken");
        return userReply(a);
    }

    /** The provider id signs in the account made for it on first use. */
    private String registerWith(Map<String, String> form, String idField, boolean facebook) {
        String providerID = form.get(idField);
        if (blank(providerID)) return "errorMissing";
        for (Account a : accounts) {
            if (providerID.equals(facebook ? a.facebookID : a.twitterID)) return userReply(a);
        }
        Account a = newAccount(form.get("name"), form.get("email"));
        if (facebook) a.facebookID = providerID;
        else a.twitterID = providerID;
        a.gender = form.get("gender");
        a.dob = form.get("birthday");
        a.gcmToken = form.get("apnsToken");
        return userReply(a);
    }

    private Account newAccount(String name, String email) {
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.name = name;
        a.email = email;
        accounts.add(a);
        return a;
    }

    private static String userReply(Account a) {
        return "<user id=\"" + a.id + "\"><token>" + a.token + "</token></user>";
    }

    private String login(Map<String, String> form) {
        Account a = findByEmail(form.get("emailAddress"));
        if (a == null || a.password == null || !a.password.equals(form.get("password"))) return "<profile></profile>";
        return "<profile revCount=\"" + a.reviews + "\" points=\"" + a.points + "\"><token>" + a.token
                + "</token><name>" + esc(a.name) + "</name><email>" + esc(a.email) + "</email><dob>"
                + esc(a.dob) + "</dob></profile>";
    }

    private String offers(Account a, Map<String, String> form, String base) {
        long since = blank(form.get("u")) ? 0 : Long.parseLong(form.get("u"));
        StringBuilder sb = new StringBuilder();
        sb.append("<offers u=\"").append(now()).append("\" revCount=\"").append(a.reviews).append("\" points=\"")
                .append(a.points).append("\" redeemed=\"").append(a.redeemed).append("\">");
        for (Offer o : offers.values()) {
            if (o.changed < since) continue;
            sb.append("<offer id=\"").append(o.id).append('"');
            for (Map.Entry<String, String> e : o.attributes.entrySet()) {
                sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
            }
            sb.append(" deleted=\"").append(o.deleted ? "Y" : "N").append("\">");
            sb.append(imageURLs(o, base));
            sb.append("<name>").append(esc(o.name)).append("</name><desc>").append(esc(o.desc)).append("</desc>");
            sb.append("<samplyCode>").append(esc(o.samplyCode)).append("</samplyCode><address>")
                    .append(esc(o.address)).append("</address><weblink>").append(esc(o.weblink)).append("</weblink>");
            sb.append("<questions>");
            for (Question q : o.questions) {
                sb.append("<q type=\"").append(q.type).append("\" order=\"").append(q.order).append("\" qid=\"")
                        .append(q.qid).append("\"><qtext>").append(esc(q.text)).append("</qtext><qext>")
                        .append(esc(q.ext)).append("</qext></q>");
            }
            sb.append("</questions></offer>");
        }
        return sb.append("</offers>").toString();
    }

    /** Records the offer's status, address and answers; scoring it earns its review points once. */
    private String offerStatus(Account a, Map<String, String> form) {
        Offer o = offers.get(Integer.parseInt(form.get("offerID")));
        if (o == null) return "errorUnknownOffer";
        Review r = a.reviewsByOffer.computeIfAbsent(o.id, id -> new Review());
        r.status = Integer.parseInt(form.get("offerStatus"));
        if (!blank(form.get("address"))) r.address = form.get("address");
        for (String qid : form.getOrDefault("idList", "").split("\\|")) {
            if (!qid.isEmpty()) r.answers.put(qid, form.get("q" + qid));
        }
        if (r.status == 3 && !r.scored) {
            r.scored = true;
            r.reviewTime = form.get("reviewUnixtime");
            a.points += Integer.parseInt(o.attributes.get("rp"));
            a.reviews++;
        }
        return "<user revCount=\"" + a.reviews + "\" points=\"" + a.points + "\"/>";
    }

    private String sharingPoints(Account a, Map<String, String> form) {
        Offer o = offers.get(Integer.parseInt(form.get("offerID")));
        boolean accept = o != null && a.shared.add(o.id + "/" + form.get("sType"));
        if (accept) a.points += Integer.parseInt(o.attributes.get("sp"));
        return "<user accept=\"" + (accept ? "Y" : "N") + "\" points=\"" + a.points + "\" redeemed=\"" + a.redeemed + "\"/>";
    }

    private String reward(Account a) {
        boolean accept = a.points - a.redeemed >= REDEMPTION;
        if (accept) a.redeemed += REDEMPTION;
        return "<points accept=\"" + (accept ? "Y" : "N") + "\" points=\"" + a.points + "\" redeemed=\"" + a.redeemed + "\"/>";
    }

    /** The offers this account scored, with the answer to each one's rating question. */
    private String history(Account a, String base) {
        StringBuilder sb = new StringBuilder("<history>");
        for (Map.Entry<Integer, Review> e : a.reviewsByOffer.entrySet()) {
            Offer o = offers.get(e.getKey());
            Review r = e.getValue();
            if (!r.scored) continue;
            sb.append("<offer id=\"").append(o.id).append('"');
            for (Question q : o.questions) {
                String rating = r.answers.get(q.qid);
                if (q.type.equals("0") && rating != null) sb.append(" rating=\"").append(esc(rating)).append('"');
            }
            sb.append(" utime=\"").append(esc(r.reviewTime)).append("\">").append(imageURLs(o, base))
                    .append("<name>").append(esc(o.name)).append("</name><weblink>").append(esc(o.weblink))
                    .append("</weblink></offer>");
        }
        return sb.append("</history>").toString();
    }

    private static String imageURLs(Offer o, String base) {
        StringBuilder sb = new StringBuilder();
        for (String image : o.images) sb.append("<imageURL>").append(esc(base + "/files/" + image)).append("</imageURL>");
        return sb.toString();
    }

    private Account findByEmail(String email) {
        for (Account a : accounts) {
            if (email != null && email.equalsIgnoreCase(a.email)) return a;
        }
        return null;
    }

    private Account findByToken(String token) {
        for (Account a : accounts) {
            if (a.token.equals(token)) return a;
        }
        return null;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
