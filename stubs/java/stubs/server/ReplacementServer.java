// Stand-in for the department's web services (service status, check-in, captcha, PAR/FV validity
// checks, checkout, nationality/key/black lists, CP config and waiting times, force-upgrade config,
// hit counts), written for this project's tests and start. It works from its own state and answers
// in the JSON the app's readers expect, on http://127.0.0.1:18080/ (the DEV endpoint strings).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ReplacementServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18080;
    /** What check-in returns as urlHead; the app appends getCaptcha.php, destroyToken.php ... */
    public static final String BASE_URL = "http://" + HOST + ":" + PORT + "/";
    /** Queue keys of the waiting-time feeds (R.string.JSON_PARA_NAME_ARR_QUEUE / _DEP_QUEUE). */
    public static final String ARR_QUEUE = "arrQueue";
    public static final String DEP_QUEUE = "depQueue";
    public static final String SERVICE_ID = "appfpsimenq";
    public static final String NORMAL = "NORMAL", SUSPEND = "SUSPEND", BUSY = "BUSY";
    public static final String URGENT = "URGENT", SCHEDULED = "SCHEDULED";

    /** errorCode of a request that went through; the app only branches on the E1xxx/E9999 codes. */
    static final String OK = "E0000";
    static final String NOT_NORMAL = "E1001";       // status and check-in while not NORMAL
    static final String BAD_TOKEN = "E1000";        // unknown or checked-out token: check in again
    static final String BAD_SESSION = "E1003";      // JSESSIONID missing or not the token's, or captcha not solved in it
    static final String LIMIT_CODE = "E1006";       // more enquiries on one token than allowed: check in again
    static final String BUSY_CODE = "E1002";        // token calls while the service is not NORMAL
    static final String REGISTRY_CODE = "E1005";    // registry down, with parErrorCode
    static final String BAD_REQUEST = "E9999";      // body not understood or wrong serviceId
    static final int MAX_ENQUIRIES_PER_TOKEN = 20;
    static final int QR_MAX_LENGTH = 150;
    static final String CAPTCHA_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final int CAPTCHA_KEYS = 9, CAPTCHA_ANSWER = 4;

    /** abbr, en, tc, sc, rrnPrefix, default; PRFV knows the first two. */
    static final String[][] NATIONALITIES = {
            {"IND", "Indian", "印度", "印度", "PIAA", "Y"},
            {"NPL", "Nepalese", "尼泊爾", "尼泊尔", "PNPA", "N"},
            {"LKA", "Sri Lankan", "斯里蘭卡", "斯里兰卡", "PLKA", "N"},
    };
    static final int PRFV_NATIONALITIES = 2;

    /** abbr, type, name en/tc/sc, opening hours en/tc/sc (arrival = departure); as the asset cpwt_cp_info_default.json. */
    static final String[][] CONTROL_POINTS = {
            {"CP01", "LAND_CAR", "North Road Crossing", "北路口岸", "北路口岸", "07:00 - 22:00", "07:00 - 22:00", "07:00 - 22:00"},
            {"CP02", "LAND_TRAIN", "Rail Terminus", "鐵路總站", "铁路总站", "06:30 - 23:30", "06:30 - 23:30", "06:30 - 23:30"},
            {"CP03", "SEA", "Harbour Ferry Terminal", "海港碼頭", "海港码头", "07:00 - 21:00", "07:00 - 21:00", "07:00 - 21:00"},
            {"CP04", "AIR", "Airport", "機場", "机场", "24 hours", "24小時", "24小时"},
    };

    /** A PAR registration held by the registry, with the RRN and the signed QR code issued for it. */
    public static final class ParRegistration {
        public final String rrn, qrCode, nationality, tdNo, surname, givenName, dob, placeOfIssue, tdExpiry;
        public final long expiryDate;

        ParRegistration(String rrn, String qrCode, String nationality, String tdNo, String surname, String givenName,
                        String dob, String placeOfIssue, String tdExpiry, long expiryDate) {
            this.rrn = rrn; this.qrCode = qrCode; this.nationality = nationality; this.tdNo = tdNo;
            this.surname = surname; this.givenName = givenName; this.dob = dob; this.placeOfIssue = placeOfIssue;
            this.tdExpiry = tdExpiry; this.expiryDate = expiryDate;
        }
    }

    static final class FvRecord {
        final String nationality, tdNo, dob;
        final long expiryDate;

        FvRecord(String nationality, String tdNo, String dob, long expiryDate) {
            this.nationality = nationality; this.tdNo = tdNo; this.dob = dob; this.expiryDate = expiryDate;
        }
    }

    /** A checked-in token with its session and the captcha last issued in it. */
    static final class Token {
        final String id, sessionId;
        String captchaAnswer = "";
        boolean captchaPassed;
        int enquiries;

        Token(String id, String sessionId) { this.id = id; this.sessionId = sessionId; }
    }

    /** One signing key per document type (PRFN, PRFV), made once per JVM. */
    static final class SigningKey {
        final String docType, keyVer, certBase64;
        final PrivateKey privateKey;
        final String sigAlg;

        SigningKey(String docType, String keyVer, PrivateKey privateKey, X509Certificate cert) throws Exception {
            this.docType = docType; this.keyVer = keyVer; this.privateKey = privateKey;
            this.sigAlg = cert.getSigAlgName();
            this.certBase64 = Base64.getEncoder().encodeToString(cert.getEncoded());
        }
    }

    private static SigningKey prfnKey, prfvKey;
    private static final SecureRandom RANDOM = new SecureRandom();

    private HttpServer server;
    private ExecutorService executor;

    // state
    private String serviceStatus = NORMAL;
    private JSONObject maintenanceInfo;
    private String minVersion = "1.0.0";
    private final List<String> qrPageBlackList = new ArrayList<String>();
    private boolean registryAvailable = true;
    private final Map<String, Token> tokens = new HashMap<String, Token>();
    private final Map<String, ParRegistration> parRegistrations = new HashMap<String, ParRegistration>(); // by QR
    private final Map<String, FvRecord> fvRecords = new HashMap<String, FvRecord>(); // by QR
    private final Map<String, Integer> waitingStatus = new HashMap<String, Integer>();
    private final long[] waitingLastModified = {now(), now()}; // resident, visitor
    private final Map<String, Integer> hits = new HashMap<String, Integer>();
    private int rrnSerial = 1000000;
    private String lastCaptchaAnswer = "";

    // ---- life cycle ----

    public synchronized void start() throws IOException {
        if (server != null) return;
        try {
            ensureKeys();
        } catch (Exception e) {
            throw new IOException("cannot make the QR signing keys", e);
        }
        server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops answering (connections are refused) but keeps the state; start() serves it again. */
    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    // ---- what tests and the start set up ----

    /** Registers a PAR; validDays may be negative (an expired registration). */
    public synchronized ParRegistration addParRegistration(String nationality, String tdNo, String surname,
            String givenName, String dob, String placeOfIssue, String tdExpiry, int validDays) {
        String[] nat = nationality(nationality, NATIONALITIES.length);
        String yy = String.format("%02d", ZonedDateTime.now(ZoneOffset.UTC).getYear() % 100);
        String body = nat[4] + (++rrnSerial) + yy;
        String rrn = nat[4] + "-" + rrnSerial + "-" + yy + "(" + rrnCheckDigit(body) + ")";
        String qr = issueQr(prfnKey);
        ParRegistration reg = new ParRegistration(rrn, qr, nat[0], tdNo, surname, givenName, dob, placeOfIssue,
                tdExpiry, now() + validDays * 86400000L);
        parRegistrations.put(qr, reg);
        return reg;
    }

    public ParRegistration addParRegistration(String nationality, String tdNo, String surname, String givenName,
            int validDays) {
        return addParRegistration(nationality, tdNo, surname, givenName, "01-01-1990",
                nationality(nationality, NATIONALITIES.length)[1], "31-12-2030", validDays);
    }

    /** The registry no longer holds the registration of qrCode (the signed code stays valid). */
    public synchronized void removeParRegistration(String qrCode) {
        parRegistrations.remove(qrCode);
    }

    /** Records a frequent visitor (dob as the app sends it: dd-MM-yyyy, 00 for an unknown part); returns its QR code. */
    public synchronized String addFvRecord(String nationality, String tdNo, String dob, int validDays) {
        String[] nat = nationality(nationality, PRFV_NATIONALITIES);
        String qr = issueQr(prfvKey);
        fvRecords.put(qr, new FvRecord(nat[0], tdNo, dob, now() + validDays * 86400000L));
        return qr;
    }

    /** NORMAL, BUSY or SUSPEND (an urgent suspension of two hours). */
    public void setServiceStatus(String status) {
        long now = now();
        setServiceStatus(status, URGENT, now, now + 7200000L, "Service suspended");
    }

    /** status SUSPEND with type URGENT or SCHEDULED and its period in ms (as dates, beyond int range). */
    public synchronized void setServiceStatus(String status, String maintenanceType, long start, long end,
            String message) {
        if (!NORMAL.equals(status) && !BUSY.equals(status) && !SUSPEND.equals(status))
            throw new IllegalArgumentException(status);
        serviceStatus = status;
        try {
            maintenanceInfo = obj("type", maintenanceType, "startDateTime", start, "endDateTime", end,
                    "message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** status: 0 normal, 1 busy, 2 very busy, 4 maintenance, 99 outside hours (others read as N/A). */
    public synchronized void setWaitingStatus(String cpId, boolean arrival, boolean resident, int status) {
        requireControlPoint(cpId);
        waitingStatus.put(waitingKey(cpId, arrival, resident), status);
        waitingLastModified[resident ? 0 : 1] = now();
    }

    public synchronized void setMinVersion(String version) {
        minVersion = version;
    }

    /** Pages the app must not open (the QR page's key is "SCAN"). */
    public synchronized void setQrPageBlackList(String... pages) {
        qrPageBlackList.clear();
        qrPageBlackList.addAll(Arrays.asList(pages));
    }

    /** false: validity checks answer E1005 with a parErrorCode, as when the registry is down. */
    public synchronized void setRegistryAvailable(boolean available) {
        registryAvailable = available;
    }

    /** Forgets every token and session (the app's next token call gets E1000 and checks in again). */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    public synchronized int activeTokens() {
        return tokens.size();
    }

    /** The characters drawn in the last captcha issued (the keys to pick, in any order). */
    public synchronized String lastCaptchaAnswer() {
        return lastCaptchaAnswer;
    }

    /** Requests served for a path ("/ServiceCheckIn.php"); a bare name means "/hit/" + name. */
    public synchronized int hitCount(String path) {
        Integer n = hits.get(path.startsWith("/") ? path : "/hit/" + path);
        return n == null ? 0 : n;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                Integer n = hits.get(path);
                hits.put(path, n == null ? 1 : n + 1);
            }
            if ("GET".equals(ex.getRequestMethod())) {
                if (path.equals("/natList.json")) sendJson(ex, natList());
                else if (path.equals("/keyList.json")) sendJson(ex, keyList());
                else if (path.equals("/blackList.json")) sendJson(ex, blackList());
                else if (path.equals("/cpInfo.json")) sendJson(ex, cpInfo());
                else if (path.equals("/forceUpgrade.json")) sendJson(ex, forceUpgrade());
                else if (path.equals("/waitingTimeResident.json")) sendWaitingTimes(ex, true);
                else if (path.equals("/waitingTimeVisitor.json")) sendWaitingTimes(ex, false);
                else if (path.startsWith("/hit/")) sendJson(ex, new JSONObject());
                else if (path.startsWith("/cpImage/")) sendCpImage(ex, path.substring("/cpImage/".length()));
                else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            JSONObject req;
            try {
                req = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                req = new JSONObject();
            }
            String session = sessionCookie(ex);
            JSONObject reply;
            synchronized (this) {
                if (path.equals("/ServiceStatus.php")) reply = serviceStatus(req);
                else if (path.equals("/ServiceCheckIn.php")) reply = checkIn(req, ex);
                else if (path.equals("/getCaptcha.php")) reply = getCaptcha(req, ex);
                else if (path.equals("/validateCaptcha.php")) reply = validateCaptcha(req, session);
                else if (path.equals("/validityCheckPARbyQR.php")) reply = enquiry(req, session, true, true);
                else if (path.equals("/validityCheckPARbyInput.php")) reply = enquiry(req, session, true, false);
                else if (path.equals("/validityCheckFVbyQR.php")) reply = enquiry(req, session, false, true);
                else if (path.equals("/validityCheckFVbyInput.php")) reply = enquiry(req, session, false, false);
                else if (path.equals("/destroyToken.php")) reply = checkout(req, session);
                else reply = null;
            }
            if (reply == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else sendJson(ex, reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The session id of "Cookie: JSESSIONID=..." ("" when none). */
    private static String sessionCookie(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String part : line.split(";")) {
                    String p = part.trim();
                    if (p.startsWith("JSESSIONID=")) return p.substring("JSESSIONID=".length());
                }
            }
        }
        return "";
    }

    /**
     * DEV reads the session id from a response header named exactly "JSESSIONID". Headers.add/set
     * would send it as "Jsessionid" (they normalise the name); Headers.putAll keeps it as given on
     * JDK 17, the build's JDK. The cookie the other environments read goes along too.
     */
    private static void sendSessionId(HttpExchange ex, String sessionId) {
        Map<String, List<String>> raw = new HashMap<String, List<String>>();
        raw.put("JSESSIONID", Collections.singletonList(sessionId));
        ex.getResponseHeaders().putAll(raw);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/; HttpOnly");
    }

    // ---- GET documents ----

    private JSONObject natList() throws JSONException {
        return obj("nationality", obj(
                        "PRFN", obj("desc", "Pre-arrival Registration for Foreign Nationals",
                                "nationalityList", nationalityList(NATIONALITIES.length)),
                        "PRFV", obj("desc", "Frequent Visitors for Pre-arrival Registration",
                                "nationalityList", nationalityList(PRFV_NATIONALITIES)),
                        "displayType", obj("type", "F")));
    }

    private static JSONArray nationalityList(int count) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            String[] n = NATIONALITIES[i];
            list.put(obj("abbr", n[0], "en", n[1], "tc", n[2], "sc", n[3], "rrnPrefix", n[4], "default", n[5]));
        }
        return list;
    }

    private JSONObject keyList() throws JSONException {
        return obj("publicCert", obj(
                "PRFN", obj("desc", "Pre-arrival Registration for Foreign Nationals", "publicCertList", certList(prfnKey)),
                "PRFV", obj("desc", "Frequent Visitors for Pre-arrival Registration", "publicCertList", certList(prfvKey))));
    }

    private static JSONArray certList(SigningKey key) throws JSONException {
        return new JSONArray().put(obj("keyVer", key.keyVer, "cert", key.certBase64, "maxLength", QR_MAX_LENGTH));
    }

    private synchronized JSONObject blackList() throws JSONException {
        return obj("qrPageBlackList", new JSONArray(qrPageBlackList),
                "alertMessage", lang("Please use the Indian PAR web page for this enquiry.",
                        "請使用印度預先抵港登記網頁查詢。", "请使用印度预先抵港登记网页查询。"));
    }

    private JSONObject cpInfo() throws JSONException {
        JSONArray list = new JSONArray();
        for (String[] cp : CONTROL_POINTS) {
            JSONObject name = lang(cp[2], cp[3], cp[4]);
            JSONObject hours = lang(cp[5], cp[6], cp[7]);
            list.put(obj("abbr", cp[0], "isDisplay", "Y", "type", cp[1], "cpArrName", name, "cpDepName", name,
                    "cpArrOpeningHr", hours, "cpDepOpeningHr", hours));
        }
        return obj("cpInfoList", list);
    }

    private synchronized JSONObject forceUpgrade() throws JSONException {
        return obj("android", obj(
                "alertMessage", lang("A new version of the app is required. Please update it.",
                        "請更新至最新版本的應用程式。", "请更新至最新版本的应用程序。"),
                "minVersion", minVersion,
                "store", "market://details?id=hk.gov.valneren.mobileapp",
                "webpage", "https://www.portal.example/eng/mobile/mobile-app-download.html"));
    }

    private void sendWaitingTimes(HttpExchange ex, boolean resident) throws Exception {
        JSONObject feed = new JSONObject();
        long lastModified;
        synchronized (this) {
            for (String[] cp : CONTROL_POINTS) {
                feed.put(cp[0], obj(ARR_QUEUE, waiting(cp[0], true, resident), DEP_QUEUE, waiting(cp[0], false, resident)));
            }
            lastModified = waitingLastModified[resident ? 0 : 1];
        }
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneOffset.UTC)));
        sendJson(ex, feed);
    }

    /** /cpImage/<cpId>_<arr|dep>_<res|vis>.<jpg|png>: a picture of the queue drawn from its status. */
    private void sendCpImage(HttpExchange ex, String name) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("([A-Za-z0-9]+)_(arr|dep)_(res|vis)\\.(jpg|jpeg|png)").matcher(name);
        String[] cp = m.matches() ? findControlPoint(m.group(1)) : null;
        if (cp == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean arrival = m.group(2).equals("arr"), resident = m.group(3).equals("res");
        int status;
        synchronized (this) {
            status = waiting(cp[0], arrival, resident);
        }
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(230, 236, 242));
        g.fillRect(0, 0, 320, 180);
        // one figure per waiting person: more and redder the busier the queue
        int people = status == 0 ? 3 : status == 1 ? 9 : status == 2 ? 16 : 0;
        g.setColor(status == 0 ? new Color(40, 150, 60) : status == 1 ? new Color(220, 150, 20) : new Color(200, 40, 40));
        for (int i = 0; i < people; i++) {
            int x = 16 + (i % 8) * 36, y = 70 + (i / 8) * 50;
            g.fillOval(x + 6, y, 14, 14);
            g.fillRect(x + 4, y + 16, 18, 24);
        }
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(cp[2] + " - " + (arrival ? "Arrival" : "Departure") + " / " + (resident ? "Residents" : "Visitors"), 12, 30);
        g.dispose();
        String format = m.group(4).equals("png") ? "png" : "jpg";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        send(ex, 200, format.equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
    }

    // ---- POST services ----

    private JSONObject serviceStatus(JSONObject req) throws JSONException {
        if (!SERVICE_ID.equals(req.optString("serviceId"))) return reply(req, BAD_REQUEST);
        return statusReply(req);
    }

    private JSONObject statusReply(JSONObject req) throws JSONException {
        JSONObject r = reply(req, NORMAL.equals(serviceStatus) ? OK : NOT_NORMAL);
        r.put("serviceStatus", serviceStatus);
        r.put("maintenanceInfo", SUSPEND.equals(serviceStatus) ? maintenanceInfo : JSONObject.NULL);
        return r;
    }

    private JSONObject checkIn(JSONObject req, HttpExchange ex) throws JSONException {
        if (!SERVICE_ID.equals(req.optString("serviceId"))) return reply(req, BAD_REQUEST);
        JSONObject r = statusReply(req);
        if (NORMAL.equals(serviceStatus)) {
            Token t = new Token(randomHex(16), randomHex(16).toUpperCase());
            tokens.put(t.id, t);
            r.put("tokenId", t.id);
            r.put("urlHead", BASE_URL);
            sendSessionId(ex, t.sessionId);
        }
        return r;
    }

    /** The request's token, or null when unknown. */
    private Token token(JSONObject req) {
        return tokens.get(req.optString("tokenId"));
    }

    private JSONObject getCaptcha(JSONObject req, HttpExchange ex) throws Exception {
        Token t = token(req);
        if (t == null) return reply(req, BAD_TOKEN);
        if (!NORMAL.equals(serviceStatus)) return reply(req, BUSY_CODE);
        JSONObject r = reply(req, OK);
        r.put("captchaInfo", newCaptcha(t));
        sendSessionId(ex, t.sessionId);
        return r;
    }

    private JSONObject validateCaptcha(JSONObject req, String session) throws Exception {
        Token t = token(req);
        if (t == null) return reply(req, BAD_TOKEN);
        if (!t.sessionId.equals(session)) return reply(req, BAD_SESSION);
        if (!NORMAL.equals(serviceStatus)) return reply(req, BUSY_CODE);
        // the keys are joined in key order, not in the order picked: compare the sorted characters
        boolean correct = t.captchaAnswer.length() > 0
                && sorted(req.optString("answer")).equalsIgnoreCase(sorted(t.captchaAnswer));
        t.captchaAnswer = ""; // one try per captcha
        t.captchaPassed = correct;
        JSONObject r = reply(req, OK);
        r.put("correct", correct);
        if (!correct) {
            r.put("captchaInfo", req.optBoolean("getNewCaptcha") ? newCaptcha(t) : obj("base64Image", "", "characters", ""));
        }
        return r;
    }

    private JSONObject enquiry(JSONObject req, String session, boolean par, boolean byQr) throws JSONException {
        Token t = token(req);
        if (t == null) return reply(req, BAD_TOKEN);
        if (!t.sessionId.equals(session)) return reply(req, BAD_SESSION);
        if (!t.captchaPassed) return reply(req, BAD_SESSION);
        if (!NORMAL.equals(serviceStatus)) return reply(req, BUSY_CODE);
        if (++t.enquiries > MAX_ENQUIRIES_PER_TOKEN) return reply(req, LIMIT_CODE);
        if (!registryAvailable) {
            JSONObject r = reply(req, REGISTRY_CODE);
            r.put("parErrorCode", par ? "PAR0503" : "FV0503");
            return r;
        }
        JSONObject r = reply(req, OK);
        long now = now();
        if (par) {
            ParRegistration reg = null;
            String rrn = req.optString("rrn", null);
            if (byQr) {
                reg = parRegistrations.get(req.optString("qrCode"));
            } else {
                JSONObject registrant = req.optJSONObject("registrant");
                String nat = registrant == null ? "" : registrant.optString("nationality");
                String tdNo = registrant == null ? "" : registrant.optString("tdno");
                for (ParRegistration p : parRegistrations.values()) {
                    if (p.rrn.equalsIgnoreCase(rrn) && p.nationality.equalsIgnoreCase(nat) && p.tdNo.equalsIgnoreCase(tdNo))
                        reg = p;
                }
            }
            Object registrant = reg == null ? JSONObject.NULL : obj("surname", reg.surname, "givenname", reg.givenName,
                    "nationality", reg.nationality, "dob", reg.dob, "tdno", reg.tdNo,
                    "tdplaceofissue", reg.placeOfIssue, "tdexpiry", reg.tdExpiry);
            r.put("parValidityCheckResult", obj("enquiryDate", now,
                    "registrationExpiryDate", reg == null ? null : reg.expiryDate,
                    "rrn", reg == null ? rrn : reg.rrn, "registrant", registrant));
        } else {
            FvRecord rec = null;
            if (byQr) {
                rec = fvRecords.get(req.optString("qrCode"));
            } else {
                for (FvRecord f : fvRecords.values()) {
                    if (f.nationality.equalsIgnoreCase(req.optString("natcd")) && f.tdNo.equalsIgnoreCase(req.optString("tdno"))
                            && f.dob.equals(req.optString("dob")))
                        rec = f;
                }
            }
            r.put("fvValidityCheckResult", obj("fvEnquiryDate", now,
                    "fvExpiryDate", rec == null ? null : rec.expiryDate,
                    "tdno", rec == null ? null : rec.tdNo, "natcd", rec == null ? null : rec.nationality,
                    "dob", rec == null ? null : rec.dob));
        }
        return r;
    }

    private JSONObject checkout(JSONObject req, String session) throws JSONException {
        Token found = null;
        for (Iterator<Token> it = tokens.values().iterator(); it.hasNext(); ) {
            Token t = it.next();
            if (t.sessionId.equals(session)) {
                found = t;
                it.remove();
            }
        }
        JSONObject r = reply(req, found == null ? BAD_SESSION : OK);
        r.put("isCheckedOut", found != null);
        return r;
    }

    /** Every reply echoes the request's uuid. */
    private static JSONObject reply(JSONObject req, String errorCode) throws JSONException {
        return obj("uuid", req.optString("uuid"), "errorCode", errorCode);
    }

    // ---- captcha ----

    /** Nine distinct characters for the keys; four of them, drawn in the image, are the answer. */
    private JSONObject newCaptcha(Token t) throws Exception {
        List<Character> pool = new ArrayList<Character>();
        for (char c : CAPTCHA_ALPHABET.toCharArray()) pool.add(c);
        Collections.shuffle(pool, RANDOM);
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < CAPTCHA_KEYS; i++) keys.append(pool.get(i));
        List<Character> picked = new ArrayList<Character>(pool.subList(0, CAPTCHA_KEYS));
        Collections.shuffle(picked, RANDOM);
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < CAPTCHA_ANSWER; i++) answer.append(picked.get(i));
        t.captchaAnswer = answer.toString();
        t.captchaPassed = false;
        lastCaptchaAnswer = t.captchaAnswer;
        return obj("base64Image", Base64.getUrlEncoder().encodeToString(drawCaptcha(t.captchaAnswer)),
                "characters", keys.toString());
    }

    private static byte[] drawCaptcha(String text) throws IOException {
        BufferedImage img = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(240, 240, 232));
        g.fillRect(0, 0, 200, 60);
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(120 + RANDOM.nextInt(100), 120 + RANDOM.nextInt(100), 120 + RANDOM.nextInt(100)));
            g.drawLine(RANDOM.nextInt(200), RANDOM.nextInt(60), RANDOM.nextInt(200), RANDOM.nextInt(60));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 34));
        for (int i = 0; i < text.length(); i++) {
            Graphics2D c = (Graphics2D) g.create();
            c.translate(20 + i * 44, 44);
            c.rotate((RANDOM.nextDouble() - 0.5) * 0.5);
            c.setColor(new Color(RANDOM.nextInt(90), RANDOM.nextInt(90), 60 + RANDOM.nextInt(120)));
            c.drawString(String.valueOf(text.charAt(i)), 0, 0);
            c.dispose();
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String sorted(String s) {
        char[] c = s.toUpperCase().toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    // ---- QR codes and keys ----

    /**
     * HKIMM.<docType>.<data>.<keyVer>.<signature>: data is a random handle (unpadded URL-safe
     * Base64), the signature is over "HKIMM.<docType>.<data>.<keyVer>." in ISO-8859-1 with the
     * algorithm the certificate is signed with, unpadded URL-safe Base64 (AppUtils.verifyQrSignature).
     */
    private static String issueQr(SigningKey key) {
        try {
            byte[] handle = new byte[12];
            RANDOM.nextBytes(handle);
            String signed = "HKIMM." + key.docType + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(handle)
                    + "." + key.keyVer + ".";
            Signature s = Signature.getInstance(key.sigAlg);
            s.initSign(key.privateKey);
            s.update(signed.getBytes(StandardCharsets.ISO_8859_1));
            return signed + Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** EC P-256 keys with self-signed certificates, made by the JDK's keytool into temporary PKCS12 files. */
    private static synchronized void ensureKeys() throws Exception {
        if (prfnKey != null) return;
        File dir = Files.createTempDirectory("replacement-server").toFile();
        String password = randomHex(12);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        String[][] subjects = {{"PRFN", "Pre-arrival Registration for Foreign Nationals"},
                {"PRFV", "Frequent Visitors for Pre-arrival Registration"}};
        SigningKey[] keys = new SigningKey[2];
        try {
            Process[] runs = new Process[2];
            for (int i = 0; i < 2; i++) { // both at once: keytool takes a second or two to start
                runs[i] = new ProcessBuilder(keytool, "-genkeypair", "-alias", subjects[i][0], "-keyalg", "EC",
                        "-keysize", "256", "-sigalg", "SHA256withECDSA", "-dname", "CN=" + subjects[i][1],
                        "-validity", "3650", "-storetype", "PKCS12", "-keystore", new File(dir, i + ".p12").getPath(),
                        "-storepass", password, "-keypass", password, "-noprompt")
                        .redirectErrorStream(true).start();
            }
            for (int i = 0; i < 2; i++) {
                String output = new String(readAll(runs[i].getInputStream()), StandardCharsets.UTF_8);
                if (runs[i].waitFor() != 0) throw new IOException("keytool failed: " + output);
                KeyStore ks = KeyStore.getInstance("PKCS12");
                InputStream in = new FileInputStream(new File(dir, i + ".p12"));
                try {
                    ks.load(in, password.toCharArray());
                } finally {
                    in.close();
                }
                keys[i] = new SigningKey(subjects[i][0], "1", (PrivateKey) ks.getKey(subjects[i][0], password.toCharArray()),
                        (X509Certificate) ks.getCertificate(subjects[i][0]));
            }
        } finally {
            new File(dir, "0.p12").delete();
            new File(dir, "1.p12").delete();
            dir.delete();
        }
        prfnKey = keys[0];
        prfvKey = keys[1];
    }

    // ---- helpers ----

    /** Wall-clock time (Robolectric fakes System.currentTimeMillis in the code it loads). */
    private static long now() {
        return new Date().getTime();
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Weighted sum of the 13 characters mod 17, as the app checks the RRN (AppUtils.computeCheckDigit). */
    static String rrnCheckDigit(String s) {
        int sum = 0;
        for (int i = 0; i < 13; i++) {
            char c = s.charAt(i);
            sum += (i < 4 ? c - 'A' + 10 : c - '0') * (14 - i);
        }
        int v = 17 - sum % 17;
        return v < 10 ? String.valueOf(v) : v == 17 ? "0" : String.valueOf((char) ('A' + v - 10));
    }

    private static String[] nationality(String abbr, int known) {
        for (int i = 0; i < known; i++) {
            if (NATIONALITIES[i][0].equalsIgnoreCase(abbr)) return NATIONALITIES[i];
        }
        throw new IllegalArgumentException("unknown nationality " + abbr);
    }

    private static String[] findControlPoint(String cpId) {
        for (String[] cp : CONTROL_POINTS) {
            if (cp[0].equals(cpId)) return cp;
        }
        return null;
    }

    private static void requireControlPoint(String cpId) {
        if (findControlPoint(cpId) == null) throw new IllegalArgumentException("unknown control point " + cpId);
    }

    private static String waitingKey(String cpId, boolean arrival, boolean resident) {
        return cpId + (arrival ? "/arr" : "/dep") + (resident ? "/res" : "/vis");
    }

    private int waiting(String cpId, boolean arrival, boolean resident) {
        Integer s = waitingStatus.get(waitingKey(cpId, arrival, resident));
        return s == null ? 0 : s;
    }

    private static JSONObject lang(String en, String tc, String sc) throws JSONException {
        return obj("en", en, "tc", tc, "sc", sc);
    }

    /** A JSON object from key/value pairs; a null value is sent as JSON null. */
    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return o;
    }
}
