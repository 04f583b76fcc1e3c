/*
 * DispatchServer: a STAND-IN of the driver app's dispatch server, for tests and local runs. It is NOT
 * the real server. It speaks the protocol the app's code uses (shared/PROTOCOL.md): POST
 * /mc/driver/<name>.php with form-encoded bodies, where uu (mobile) and pp (password) identify the
 * driver on every call but login (which carries m and p). Every answer is computed from the request
 * and the state read from a plain data file (stubs/dispatch-data.json); files are served from
 * stubs/files/ and voice uploads are kept in memory. It binds 127.0.0.1 only.
 *
 * Start, from the project root (ALL=$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar):
 *   mvn -q test-compile && java -cp target/test-classes:$ALL dispatch.DispatchServer 8080 [stubs/dispatch-data.json]
 * or standalone (verified): javac -d /tmp/ds -cp $ALL stubs/dispatch/DispatchServer.java && java -cp /tmp/ds:$ALL dispatch.DispatchServer 8080
 * In tests: DispatchServer s = new DispatchServer(jsonText); int port = s.start(0); ... s.data() ...; s.stop();
 * data() is the live state; change it inside synchronized (server) { ... } while requests may run.
 *
 * Service Status: 0 offered, 1 accepted (going to the passenger), 2 passenger on board, 3 cancelled by
 * the driver, 4 cancelled by the passenger, 5 done, 6 cancelled by the centre. Driver Status: -1
 * blocked, 0 off duty, 1 ready, 2 offered a service, 3 going to the passenger, 4 passenger on board.
 * Dates are yyyy/MM/dd. Drivers and services may be given sparsely: missing fields get defaults (a
 * service without Date/Time gets the day and time it is first read), so tests can add rows to data().
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DispatchServer {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final String SERVICE_DEFAULTS = "{CallID:0,Typ:1,Status:0,DriverID:0,CuID:0,Name:null,Mobile:'',"
            + "Number:'',Des:'',MoreDes:'',FromAddress:'',ToAddress:null,To2Address:'',DestName:null,Fromlat:0,Fromlng:0,"
            + "Tolat:0,Tolng:0,To2lat:0,To2lng:0,BPrice:0,SPrice:0,Willback:0,Weight:0,OValue:'',Min:'',Start:0,"
            + "CanDebt:false,KM:0,MinReal:0,FinalPrice:0,Commission:0,Payment:0,Sent:[],Told:[]}";
    private static final String DRIVER_DEFAULTS = "{Name:'',CarTyp:1,Color:'',Pelak:'',Code:'',Pic:'',Credit:0,"
            + "CreditTyp:1,Expire:'',Block_Time:0,Block_Des:'',Status:0,Device:'',Fails:0,Zone:0,ZoneTime:0,Lat:0,Lng:0,Token:''}";
    private static final String RULE_DEFAULTS = "{minVersion:0,maxLoginFails:5,maxBlocksPerDay:3,maxCancelsPerDay:3,"
            + "cancelMinutes:30,commission:10,maxOpenServices:1}";

    private final JSONObject data;
    private final Path files;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    /** Reads the state from a data file; files are served from the "files" folder beside it. */
    public DispatchServer(Path dataFile) throws IOException, JSONException {
        this(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), dataFile.toAbsolutePath().getParent().resolve("files"));
    }

    /** Takes the data as JSON text; files are served from stubs/files under the working directory. */
    public DispatchServer(String dataText) throws JSONException {
        this(dataText, Paths.get("stubs", "files"));
    }

    private DispatchServer(String dataText, Path files) throws JSONException {
        this.data = new JSONObject(dataText);
        this.files = files.toAbsolutePath().normalize();
        for (String k : new String[]{"drivers", "services", "reservations", "payments", "chat", "dests",
                "notifications", "messages", "inbox", "blocks", "voices"})
            if (data.optJSONArray(k) == null) data.put(k, new JSONArray());
        if (data.optJSONObject("settings") == null) data.put("settings", new JSONObject());
        data.put("rules", fill(data.optJSONObject("rules") == null ? new JSONObject() : data.getJSONObject("rules"), RULE_DEFAULTS));
        list("drivers");
        list("services");
        for (JSONObject p : list("payments")) stamp(p);
    }

    /** Starts serving on 127.0.0.1 (port 0: a free port) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    /** The live state (drivers, services, payments, ...) as the server keeps it. */
    public synchronized JSONObject data() {
        return data;
    }

    public static void main(String[] args) throws Exception {
        DispatchServer s = new DispatchServer(Paths.get(args.length > 1 ? args[1] : "stubs/dispatch-data.json"));
        System.out.println("dispatch stand-in on http://127.0.0.1:" + s.start(Integer.parseInt(args[0])) + "/mc/");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP
    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        int code = 200;
        String type = "text/html; charset=utf-8", path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/mc/driver/") && path.endsWith(".php")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
                String name = path.substring(11, path.length() - 4), ans;
                synchronized (this) {
                    ans = answer(name, q, ex.getRequestHeaders().getFirst("Host"));
                }
                if (ans == null) { code = 404; ans = ""; }
                out = ans.getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/mc/pay/start.php")) {
                // Billing stand-in: no payment is ever made here, the page always answers "unpaid".
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                out = ("<html><body><h3>Payment not completed</h3><p>status: unpaid</p><p>amount " + q.getOrDefault("p", "")
                        + ", driver " + q.getOrDefault("id", "") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            } else {
                out = file(path);
                if (out == null) { code = 404; out = new byte[0]; }
                else type = path.endsWith(".wav") ? "audio/wav" : path.endsWith(".mp3") ? "audio/mpeg"
                        : path.endsWith(".png") ? "image/png" : "application/octet-stream";
            }
        } catch (Exception e) {
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception ignored) { // a stray '%' leaves the value as sent
            }
            m.put(k, v);
        }
        return m;
    }

    /** GET /mc/<path>: voice uploads first, then stubs/files/<path>. */
    private byte[] file(String path) throws IOException {
        if (!path.startsWith("/mc/")) return null;
        synchronized (this) {
            if (path.startsWith("/mc/uploads/") && uploads.containsKey(path.substring(12))) return uploads.get(path.substring(12));
        }
        Path f = files.resolve(path.substring(4)).normalize();
        return f.startsWith(files) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
    }

    // ------------------------------------------------------------------ dispatch
    private String answer(String name, Map<String, String> q, String host) throws Exception {
        if (name.equals("login")) return login(q, host);
        JSONObject d = null;
        for (JSONObject x : list("drivers"))
            if (x.getString("Mobile").equals(q.get("uu")) && x.optString("Password").equals(q.get("pp"))) d = x;
        if (d == null) return "false";
        int me = d.getInt("ID");
        switch (name) {
            case "pos": return pos(d, q);
            case "enter": return enter(d, q);
            case "ownsvr": return ownsvr(d);
            case "other": return other(d, q);
            case "grab": return grab(d, q);
            case "endsvr": return endsvr(d, q);
            case "getpayment": {
                JSONObject s = byId("services", num(q, "id"));
                return s == null ? "{\"res\":0}" : new JSONObject().put("res", 1).put("payment", s.optDouble("Payment", 0)).toString();
            }
            case "checkdept": return checkdept(d);
            case "prepairCallFile": {
                String f = (int) num(q, "id") + ".mp3";
                return uploads.containsKey(f) || Files.isRegularFile(files.resolve("uploads").resolve(f)) ? "true" : "false";
            }
            case "token": d.put("Token", q.getOrDefault("t", "")); return "true";
            case "report": return rows(where("services", "DriverID", me, true));
            case "reportreserve": {
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject x : list("reservations"))
                    if (x.optInt("DriverID") == me || (x.optInt("DriverID") == 0 && x.optInt("Status") == 0)) r.add(x);
                return rows(r);
            }
            case "doreserve": return doreserve(d, q);
            case "payreport": return payreport(d, q);
            case "setpayment": return setpayment(d, q);
            case "reportincome": return income(d).put("res", 1).toString();
            case "reportstart": return reportstart(d);
            case "turn": return turn(d);
            case "zone": return zone(d, q);
            case "msg":
                if (q.getOrDefault("m", "").trim().isEmpty()) return "false";
                data.getJSONArray("inbox").put(stamp(new JSONObject().put("DriverID", me).put("Msg", q.get("m"))));
                return "true";
            case "chat": return chat(d, q);
            case "destreport": {
                JSONArray l = data.getJSONArray("dests");
                return new JSONObject().put("res", l.length() > 0 ? 1 : -1).put("List", l).toString();
            }
            case "block": return block(d, q);
            case "password":
                if (q.getOrDefault("n", "").isEmpty()) return "false";
                d.put("Password", q.get("n"));
                return "true";
            case "voice": {
                byte[] v = Base64.getMimeDecoder().decode(q.getOrDefault("v", "").replace(' ', '+'));
                if (v.length == 0) return "false";
                String f = "d" + me + "_" + (data.getJSONArray("voices").length() + 1);
                uploads.put(f + ".wav", v);
                data.getJSONArray("voices").put(stamp(new JSONObject().put("DriverID", me).put("File", f).put("Size", v.length)));
                return "true";
            }
            case "notify": {
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject n : list("notifications")) if (n.optInt("DriverID") == 0 || n.optInt("DriverID") == me) r.add(n);
                return rows(r);
            }
            default: return null;
        }
    }

    private String login(Map<String, String> q, String host) throws Exception {
        if (!data.optString("moved").isEmpty()) return "{pp:" + data.getString("moved") + "}";
        JSONObject d = null, rules = data.getJSONObject("rules");
        for (JSONObject x : list("drivers")) if (x.getString("Mobile").equals(q.get("m"))) d = x;
        if (d == null) return "{\"res\":-1}";
        if (d.getInt("Fails") >= rules.getInt("maxLoginFails")) return "{\"res\":-3}";
        if (!d.optString("Password").equals(q.get("p"))) {
            d.put("Fails", d.getInt("Fails") + 1);
            return d.getInt("Fails") >= rules.getInt("maxLoginFails") ? "{\"res\":-3}" : "{\"res\":-1}";
        }
        if (num(q, "v") < rules.getDouble("minVersion"))
            return new JSONObject().put("res", -14).put("url", "http://" + host + "/mc/download/appDriver.apk").toString();
        String dev = q.getOrDefault("d", "");
        if (!d.getString("Device").isEmpty() && !d.getString("Device").equals(dev)) return "{\"res\":-15}";
        d.put("Device", dev).put("Fails", 0);
        JSONObject r = new JSONObject(data.getJSONObject("settings").toString());
        r.put("res", 1).put("Status", d.getInt("Status")).put("id", d.getInt("ID")).put("typ", d.getInt("CarTyp")).put("Mobile", d.getString("Mobile"));
        if (d.getInt("Status") == -1) return r.put("des", d.getString("Block_Des")).toString();
        r.put("lowcredit", lowCredit(d) || expired(d));
        if (expired(d)) r.put("staticdate", d.getString("Expire"));
        JSONArray open = open(d);
        r.put("svr_list", open.length() > 0 ? open : JSONObject.NULL);
        if (d.getInt("Status") >= 2 && open.length() > 0) r.put("svr", open.get(0));
        return r.toString();
    }

    /** The poll: stores the position, hands out new offers, centre messages and service changes once. */
    private String pos(JSONObject d, Map<String, String> q) throws Exception {
        int me = d.getInt("ID"), st = d.getInt("Status");
        if (q.containsKey("x")) d.put("Lat", num(q, "x")).put("Lng", num(q, "y")).put("Speed", num(q, "s"));
        d.put("Working", !"0".equals(q.get("w"))).put("LastPos", now());
        if ("1".equals(q.get("near"))) d.put("Near", num(q, "sid"));
        JSONObject r = new JSONObject().put("res", 1), cur = byId("services", num(q, "sid"));
        if (cur != null && cur.optDouble("Payment", 0) > 0) r.put("Payment", cur.getDouble("Payment"));
        // an offer (Status 0) goes to a ready driver, a service assigned outright (Status 1) at once
        for (JSONObject s : list("services"))
            if (s.getInt("DriverID") == me && s.getInt("Status") <= 1 && !has(s, "Sent", me) && (st == 1 || s.getInt("Status") == 1)) {
                add(s, "Sent", me);
                r.put("svr", s);
                if (st < 2) d.put("Status", s.getInt("Status") == 0 ? 2 : 3);
                break;
            }
        // a service this driver was given that ended elsewhere: told once
        for (JSONObject s : list("services")) {
            int ss = s.getInt("Status");
            if (!has(s, "Sent", me) || has(s, "Told", me)) continue;
            String k = s.getInt("DriverID") != me ? "otherdriver" : ss == 4 ? "svrcancel" : ss == 6 ? "svrcancelag" : ss == 5 ? "svrend" : null;
            if (k != null) { r.put(k, s.getInt("ID")); add(s, "Told", me); }
        }
        free(d);
        JSONArray msgs = new JSONArray();
        for (JSONObject m : list("messages"))
            if ((m.optInt("DriverID") == 0 || m.optInt("DriverID") == me) && !has(m, "Sent", me)) {
                add(m, "Sent", me);
                msgs.put(new JSONObject().put("Body", m.getString("Body")));
            }
        // a shared service is shown once to each ready driver without a service of its own
        for (JSONObject s : list("services"))
            if (s.optInt("Shared") == 1 && s.getInt("DriverID") == 0 && s.getInt("Status") == 0 && d.getInt("Status") == 1 && !has(s, "Shown", me)) {
                add(s, "Shown", me);
                msgs.put(new JSONObject().put("Body", s.toString()));
            }
        if (msgs.length() > 0) r.put("msgs", msgs);
        if ("1".equals(q.get("tu"))) r.put("turn", new JSONObject().put("ID", d.getInt("Zone")).put("no", place(d)));
        JSONArray open = open(d), chat = data.getJSONArray("chat");
        r.put("svr_list", open.length() > 0 ? open : JSONObject.NULL);
        if (chat.length() > 0) r.put("chatid", chat.getJSONObject(chat.length() - 1).getInt("id"));
        return r.toString();
    }

    private String enter(JSONObject d, Map<String, String> q) throws Exception {
        if (q.containsKey("lat")) d.put("Lat", num(q, "lat")).put("Lng", num(q, "lng"));
        if (num(q, "enter") == 0) {
            if (d.getInt("Status") >= 2) return "false";
            d.put("Status", 0).put("Zone", 0);
            return "true";
        }
        if (d.getInt("Status") == -1 || d.getLong("Block_Time") > now()) return "outofservice";
        if (expired(d)) return "lowcreditdate";
        if (lowCredit(d)) return "lowcredit";
        if (d.getInt("Status") < 1) d.put("Status", 1);
        return "true";
    }

    /** A walk-in service: recorded as accepted; the next pos hands it to the driver. */
    private String ownsvr(JSONObject d) throws Exception {
        if (d.getInt("Status") != 1 || d.getLong("Block_Time") > now() || expired(d) || lowCredit(d)) return "outofservice";
        data.getJSONArray("services").put(stamp(fill(new JSONObject().put("ID", nextId("services")).put("Typ", 2)
                .put("Status", 1).put("DriverID", d.getInt("ID")), SERVICE_DEFAULTS)));
        return "true";
    }

    private String other(JSONObject d, Map<String, String> q) throws Exception {
        int ok = (int) num(q, "ok"), me = d.getInt("ID");
        JSONObject s = byId("services", num(q, "d")), rules = data.getJSONObject("rules");
        if (s == null) return "false_other";
        int st = s.getInt("Status");
        if (ok == 5) { // take a shared service: assigned outright, the next pos hands it over
            if (s.getInt("DriverID") != 0 || st != 0) return "false_other";
            if (accepted(me, s) >= rules.getInt("maxOpenServices")) return "more_svr";
            if (d.getInt("Status") != 1 || lowCredit(d) || expired(d)) return "nocredit";
            s.put("DriverID", me).put("Status", 1).put("Accepted", now());
            d.put("Zone", 0);
            return "true";
        }
        if (s.getInt("DriverID") != me) return "false_other";
        if (ok == 1) {
            if (st == 1) return "true";
            if (st != 0) return "false_other";
            if (lowCredit(d) || expired(d)) return "nocredit";
            if (accepted(me, s) >= rules.getInt("maxOpenServices")) return "more_svr";
            s.put("Status", 1).put("Accepted", now());
            d.put("Status", 3).put("Zone", 0);
            return "true";
        }
        if (ok == 0 && st == 0) s.put("Status", 3);
        else if (ok == 2 && st == 1) {
            if (now() - s.optLong("Accepted", now()) > rules.getInt("cancelMinutes") * 60L) return "false_cancel_time";
            if (cancels(me) >= rules.getInt("maxCancelsPerDay")) return "false_cancel_cnt";
            s.put("Status", 4).put("CancelCode", (int) num(q, "code"));
        } else return "false_other";
        add(s, "Told", me);
        free(d);
        return "true";
    }

    private String grab(JSONObject d, Map<String, String> q) throws Exception {
        JSONObject s = byId("services", num(q, "d"));
        if (s == null || s.getInt("DriverID") != d.getInt("ID") || s.getInt("Status") != 1) return "false";
        LocalTime t = LocalTime.now();
        s.put("Status", 2).put("Start", t.getHour() * 60 + t.getMinute());
        if (num(q, "t") == 1) s.put("Fromlat", d.getDouble("Lat")).put("Fromlng", d.getDouble("Lng"));
        d.put("Status", 4);
        return "true";
    }

    /** Ends a trip: records the price and charges the commission; typ 1 (credit) pays the price into credit. */
    private String endsvr(JSONObject d, Map<String, String> q) throws Exception {
        int me = d.getInt("ID"), no = (int) num(q, "no"), typ = (int) num(q, "typ");
        JSONObject s = byId("services", num(q, "d")), set = data.getJSONObject("settings");
        if (s == null || s.getInt("DriverID") != me || s.getInt("Status") < 1 || s.getInt("Status") > 2) return "nosvr";
        LocalTime t = LocalTime.now();
        int nowMin = t.getHour() * 60 + t.getMinute(), minTime = set.optInt("svrmintime");
        if (s.getInt("Status") == 2 && minTime > 0 && nowMin >= s.getInt("Start") && nowMin - s.getInt("Start") < minTime) return "soontime";
        double v = num(q, "v"), paid = s.optDouble("Payment", 0);
        if (no <= 1 && paid > 0 && num(q, "vr") > 0) return "hasPayment";
        if (no <= 1 && s.optBoolean("Paying")) return "maybePayment";
        double com = Math.round(v * data.getJSONObject("rules").getDouble("commission") / 100);
        s.put("Status", 5).put("FinalPrice", v).put("Commission", com).put("PayTyp", typ).put("KM", num(q, "km"))
                .put("MinReal", num(q, "min")).put("EndDes", q.getOrDefault("des", "")).put("Path", q.getOrDefault("path", ""));
        if (q.containsKey("name")) s.put("Name", q.get("name")).put("Mobile", q.getOrDefault("mobile", ""));
        add(s, "Told", me);
        pay(d, -com, 2, "service " + s.getInt("ID"));
        if (typ == 1) paid += v;
        if (paid > 0) pay(d, paid, 3, "service " + s.getInt("ID"));
        free(d);
        if (!lowCredit(d) && !expired(d)) return "true";
        d.put("Status", 0).put("Zone", 0);
        return "true lowcreadit" + (expired(d) ? " static" : "");
    }

    private String checkdept(JSONObject d) throws Exception {
        long bt = d.getLong("Block_Time");
        JSONObject r = new JSONObject().put("res", true).put("name", d.getString("Name")).put("type", d.getInt("CreditTyp"))
                .put("debt", d.getInt("CreditTyp") > 1 ? d.getString("Expire") : (Object) (-d.getDouble("Credit")))
                .put("expire", expired(d)).put("Status", d.getInt("Status")).put("Block_Time", bt > now() ? bt : 0)
                .put("Block_Des", d.getString("Block_Des"));
        for (String k : new String[]{"err_Des", "msg", "statusch"}) if (d.has(k)) r.put(k, d.get(k));
        return r.toString();
    }

    private String doreserve(JSONObject d, Map<String, String> q) throws Exception {
        JSONObject r = byId("reservations", num(q, "id"));
        int me = d.getInt("ID");
        if (r == null) return "false";
        if (r.optInt("DriverID") == me) return "true";
        if (r.optInt("DriverID") != 0) return "other";
        if (d.getInt("Status") != 1 || lowCredit(d) || expired(d)) return "nofree";
        r.put("DriverID", me).put("Status", 1);
        return "true";
    }

    /** s: 1 successful only, 2 bank payments and withdrawals only, 0 all. */
    private String payreport(JSONObject d, Map<String, String> q) throws Exception {
        int f = (int) num(q, "s");
        JSONArray r = new JSONArray();
        for (JSONObject p : where("payments", "DriverID", d.getInt("ID"), true))
            if (f == 0 || (f == 1 && p.optInt("Status") == 1) || (f == 2 && (p.optInt("Typ") == 1 || p.optInt("Typ") == 16))) r.put(p);
        JSONObject o = new JSONObject().put("res", r.length() > 0 ? 1 : -1).put("r", r).put("p", withdrawable(d));
        if (d.getInt("CreditTyp") > 1) return o.put("b", d.getString("Expire")).put("bstatic", true).toString();
        return o.put("b", d.getDouble("Credit")).toString();
    }

    private String setpayment(JSONObject d, Map<String, String> q) throws Exception {
        JSONObject set = data.getJSONObject("settings");
        double v = num(q, "v");
        String card = q.getOrDefault("c", "").trim();
        if (!set.optBoolean("canReqPayment")) return "{\"res\":-1,\"msg\":\"Withdrawals are not allowed\"}";
        if (card.isEmpty() || v < set.optInt("minWithdraw", 20000))
            return new JSONObject().put("res", -1).put("msg", "A card and at least " + set.optInt("minWithdraw", 20000) + " are needed").toString();
        if (v > withdrawable(d)) return "{\"res\":-2}";
        data.getJSONArray("payments").put(stamp(new JSONObject().put("DriverID", d.getInt("ID")).put("Typ", 16)
                .put("Status", 20).put("PayPrice", -v).put("Ref", card)));
        return "{\"res\":1}";
    }

    private String reportstart(JSONObject d) throws Exception {
        JSONObject r = income(d).put("res", 1);
        String car = "";
        JSONArray types = data.getJSONObject("settings").optJSONArray("carTyp");
        for (int i = 0; types != null && i < types.length(); i++)
            if (types.getJSONObject(i).getInt("id") == d.getInt("CarTyp")) car = types.getJSONObject(i).getString("name");
        return r.put("credit", d.getInt("CreditTyp") > 1 ? d.getString("Expire") : (Object) d.getDouble("Credit"))
                .put("driver_name", d.getString("Name")).put("driver_typ", car).put("driver_color", d.getString("Color"))
                .put("driver_pelak", d.getString("Pelak")).put("cancel_cnt", cancels(d.getInt("ID")))
                .put("driver_pic", d.getString("Pic")).put("driver_code", d.getString("Code")).toString();
    }

    /** The queue of a zone is its drivers in the order they entered it. */
    private String turn(JSONObject d) throws Exception {
        JSONArray zones = zones(), l = new JSONArray();
        String name = "";
        for (int i = 0; i < zones.length(); i++) {
            JSONObject z = zones.getJSONObject(i);
            l.put(new JSONObject().put("ID", z.getInt("ID")).put("Name", z.getString("Name")).put("cnt", queue(z.getInt("ID")).size()));
            if (z.getInt("ID") == d.getInt("Zone")) name = z.getString("Name");
        }
        int no = place(d);
        JSONObject r = new JSONObject().put("res", no).put("List", l);
        if (no < 1) return r.toString();
        List<JSONObject> qu = queue(d.getInt("Zone"));
        return r.put("name", name).put("pre", no > 1 ? qu.get(no - 2).getString("Name") : "")
                .put("next", no < qu.size() ? qu.get(no).getString("Name") : "").toString();
    }

    private String zone(JSONObject d, Map<String, String> q) throws Exception {
        int z = (int) num(q, "z");
        if (z == 0) { d.put("Zone", 0); return "true"; }
        JSONObject zo = null;
        for (int i = 0; i < zones().length(); i++) if (zones().getJSONObject(i).getInt("ID") == z) zo = zones().getJSONObject(i);
        if (zo == null) return "false";
        if (d.getInt("Status") >= 2) return "inservice";
        if (d.getInt("Status") != 1 || d.getLong("Block_Time") > now()) return "outofservice";
        if (lowCredit(d) || expired(d)) return "nocredit";
        double x = num(q, "x"), y = num(q, "y");
        if (zo.has("Lat1") && !(between(x, zo.getDouble("Lat1"), zo.getDouble("Lat2")) && between(y, zo.getDouble("Long1"), zo.getDouble("Long2"))))
            return "norenge";
        if (d.getInt("Zone") != z) d.put("Zone", z).put("ZoneTime", System.currentTimeMillis());
        return "true";
    }

    private String chat(JSONObject d, Map<String, String> q) throws Exception {
        JSONArray c = data.getJSONArray("chat");
        if (num(q, "typ") == 2) {
            String m = q.getOrDefault("msg", "").trim();
            if (m.isEmpty()) return new JSONObject().put("res", false).put("chat", c).toString();
            int id = c.length() == 0 ? 1 : c.getJSONObject(c.length() - 1).getInt("id") + 1;
            c.put(new JSONObject().put("id", id).put("DriverID", d.getInt("ID")).put("drivername", d.getString("Name"))
                    .put("date", LocalDate.now().format(DAY)).put("time", hhmm()).put("msg", m));
        }
        return new JSONObject().put("res", true).put("chat", c).toString();
    }

    private String block(JSONObject d, Map<String, String> q) throws Exception {
        int me = d.getInt("ID"), today = 0;
        if (num(q, "cu") <= 0) return "false";
        for (JSONObject b : list("blocks")) if (b.getInt("DriverID") == me && b.getString("Date").equals(LocalDate.now().format(DAY))) today++;
        if (today >= data.getJSONObject("rules").getInt("maxBlocksPerDay")) return "more";
        data.getJSONArray("blocks").put(stamp(new JSONObject().put("DriverID", me).put("CuID", (int) num(q, "cu"))
                .put("CallID", (int) num(q, "cid")).put("Des", q.getOrDefault("des", ""))));
        return "true";
    }

    // ------------------------------------------------------------------ state helpers
    /** The rows of key; drivers and services a test added sparsely get their default fields here. */
    private List<JSONObject> list(String key) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = data.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        if (key.equals("drivers")) for (JSONObject d : l) fill(d, DRIVER_DEFAULTS);
        if (key.equals("services")) for (JSONObject s : l) stamp(fill(s, SERVICE_DEFAULTS));
        return l;
    }

    /** Rows of key whose field equals v, newest first when reversed is true. */
    private List<JSONObject> where(String key, String field, int v, boolean reversed) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        List<JSONObject> l = list(key);
        for (int i = 0; i < l.size(); i++) {
            JSONObject x = l.get(reversed ? l.size() - 1 - i : i);
            if (x.optInt(field) == v) r.add(x);
        }
        return r;
    }

    private static String rows(List<JSONObject> l) throws JSONException {
        JSONArray r = new JSONArray();
        for (JSONObject x : l) r.put(x);
        return new JSONObject().put("res", r.length() > 0 ? 1 : -1).put("r", r).toString();
    }

    private JSONObject byId(String key, double id) throws JSONException {
        for (JSONObject x : list(key)) if (x.optInt("ID") == (int) id) return x;
        return null;
    }

    private int nextId(String key) throws JSONException {
        int m = 0;
        for (JSONObject x : list(key)) m = Math.max(m, x.optInt("ID"));
        return m + 1;
    }

    /** Services handed to this driver and still open (offered, accepted, on board). */
    private JSONArray open(JSONObject d) throws JSONException {
        JSONArray r = new JSONArray();
        for (JSONObject s : list("services"))
            if (s.getInt("DriverID") == d.getInt("ID") && s.getInt("Status") <= 2 && has(s, "Sent", d.getInt("ID"))) r.put(s);
        return r;
    }

    /** A driver in a service goes back to ready once none is left open. */
    private void free(JSONObject d) throws JSONException {
        if (d.getInt("Status") >= 2 && open(d).length() == 0) d.put("Status", 1);
    }

    private int accepted(int me, JSONObject except) throws JSONException {
        int n = 0;
        for (JSONObject s : list("services"))
            if (s != except && s.getInt("DriverID") == me && (s.getInt("Status") == 1 || s.getInt("Status") == 2)) n++;
        return n;
    }

    /** Today's services cancelled by the driver or reported cancelled by the driver. */
    private int cancels(int me) throws JSONException {
        int n = 0;
        for (JSONObject s : list("services"))
            if (s.getInt("DriverID") == me && s.getString("Date").equals(LocalDate.now().format(DAY)) && (s.getInt("Status") == 3 || s.has("CancelCode"))) n++;
        return n;
    }

    /** Sums and counts of the driver's done services this month and today. */
    private JSONObject income(JSONObject d) throws JSONException {
        String[] k = {"month", "month_com", "month_cnt", "day", "day_com", "day_cnt"};
        double[] v = new double[6];
        String today = LocalDate.now().format(DAY);
        for (JSONObject s : list("services")) {
            if (s.getInt("DriverID") != d.getInt("ID") || s.getInt("Status") != 5) continue;
            for (int p = 0; p < 2; p++)
                if (p == 0 ? s.getString("Date").startsWith(today.substring(0, 8)) : s.getString("Date").equals(today)) {
                    v[p * 3] += s.getDouble("FinalPrice");
                    v[p * 3 + 1] += s.getDouble("Commission");
                    v[p * 3 + 2]++;
                }
        }
        JSONObject r = new JSONObject();
        for (int i = 0; i < 6; i++) r.put(k[i], i % 3 == 2 ? (Object) (int) v[i] : (Object) v[i]);
        return r;
    }

    private void pay(JSONObject d, double amount, int typ, String ref) throws JSONException {
        d.put("Credit", d.getDouble("Credit") + amount);
        data.getJSONArray("payments").put(stamp(new JSONObject().put("DriverID", d.getInt("ID")).put("Typ", typ)
                .put("Status", 1).put("PayPrice", amount).put("Ref", ref)));
    }

    /** Credit above the minimum, less withdrawals still under review. */
    private int withdrawable(JSONObject d) throws JSONException {
        double w = d.getDouble("Credit") - data.getJSONObject("settings").optDouble("mincredit", 0);
        for (JSONObject p : where("payments", "DriverID", d.getInt("ID"), false))
            if (p.optInt("Typ") == 16 && p.optInt("Status") == 20) w += p.getDouble("PayPrice");
        return (int) Math.max(0, w);
    }

    private boolean lowCredit(JSONObject d) throws JSONException {
        return d.getInt("CreditTyp") == 1 && d.getDouble("Credit") < data.getJSONObject("settings").optDouble("mincredit", 0);
    }

    private static boolean expired(JSONObject d) throws JSONException {
        return !d.getString("Expire").isEmpty() && LocalDate.parse(d.getString("Expire"), DAY).isBefore(LocalDate.now());
    }

    private JSONArray zones() throws JSONException {
        JSONArray z = data.getJSONObject("settings").optJSONArray("zones");
        return z == null ? new JSONArray() : z;
    }

    private List<JSONObject> queue(int zone) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject x : list("drivers")) if (zone != 0 && x.getInt("Zone") == zone) l.add(x);
        l.sort((a, b) -> Long.compare(a.optLong("ZoneTime"), b.optLong("ZoneTime")));
        return l;
    }

    /** 1-based place in the driver's zone queue, -1 when in none. */
    private int place(JSONObject d) throws JSONException {
        return d.getInt("Zone") == 0 ? -1 : queue(d.getInt("Zone")).indexOf(d) + 1;
    }

    private static boolean between(double v, double a, double b) {
        return v >= Math.min(a, b) && v <= Math.max(a, b);
    }

    private static boolean has(JSONObject o, String key, int v) throws JSONException {
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) if (a.getInt(i) == v) return true;
        return false;
    }

    private static void add(JSONObject o, String key, int v) throws JSONException {
        if (o.optJSONArray(key) == null) o.put(key, new JSONArray());
        if (!has(o, key, v)) o.getJSONArray(key).put(v);
    }

    /** Puts each default key the object lacks. */
    private static JSONObject fill(JSONObject o, String defaults) throws JSONException {
        JSONObject def = new JSONObject(defaults);
        for (Iterator<String> it = def.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!o.has(k)) o.put(k, def.get(k) instanceof JSONArray ? new JSONArray() : def.get(k));
        }
        return o;
    }

    private static JSONObject stamp(JSONObject o) throws JSONException {
        if (!o.has("Date")) o.put("Date", LocalDate.now().format(DAY));
        if (!o.has("Time")) o.put("Time", hhmm());
        return o;
    }

    private static String hhmm() {
        return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static double num(Map<String, String> q, String k) {
        try {
            return Double.parseDouble(q.getOrDefault(k, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
