// A stand-in for the app's backend server, which is not served: answers every endpoint the app calls
// from the data files under stubs/backend/data, on 127.0.0.1.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {
    private static final String[] CARD_PRICE = {"amount_day", "amount_month", "amount_year", "amount_all"};
    private static final String[] CARD_NAME = {"天卡", "月卡", "年卡", "永久卡"};
    private static final int[] CARD_DAYS = {1, 30, 365, 36500};
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    private final int port;
    private final File dataDir;
    private final PrintStream log;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private JsonObject update;
    private JsonObject vip;
    private JsonArray games;
    private JsonArray scripts;
    private JsonArray plugins;
    private JsonArray devs;
    private final Map<String, byte[]> scriptFiles = new HashMap<>();
    /** captcha text -> the mobile it was first used for ("" = not used yet); only the newest 100 are kept */
    private final Map<String, String> captchas = new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 100;
        }
    };
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();

    public BackendServer(int port, File dataDir, PrintStream log) {
        this.port = port;
        this.dataDir = dataDir;
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        new BackendServer(port, new File(args.length > 1 ? args[1] : "stubs/backend/data"), System.out).start();
    }

    public synchronized void start() throws IOException {
        update = read("update.json").getAsJsonObject();
        vip = read("vip.json").getAsJsonObject();
        games = read("games.json").getAsJsonArray();
        scripts = read("scripts.json").getAsJsonArray();
        plugins = read("plugins.json").getAsJsonArray();
        devs = read("devs.json").getAsJsonArray();
        for (JsonElement script : scripts) {
            File dir = new File(dataDir, "scripts/" + str(script.getAsJsonObject(), "id"));
            scriptFiles.put(scriptFile(script.getAsJsonObject()), !script.getAsJsonObject().has("single") ? zipFolder(dir)
                    : NsEncoder.encode(new String(Files.readAllBytes(new File(dir, "main.lua").toPath()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        log("listening on " + baseUrl());
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Only a test's or run's own call changes the update record: its version and forced flag. */
    public synchronized void setUpdate(int v, int forced) {
        update.addProperty("v", v);
        update.addProperty("update", forced);
        log("update record set to v " + v + (forced == 1 ? ", forced" : ""));
    }

    /** Billing stand-in: only a test's own call marks an order paid (VIP time or a card for its user). */
    public synchronized boolean markPaid(String prepayId) {
        JsonObject order = orders.get(prepayId);
        if (order == null || order.get("paid").getAsBoolean()) return false;
        order.addProperty("paid", true);
        JsonObject user = users.get(str(order, "user"));
        long now = System.currentTimeMillis();
        if (order.has("vipId")) {
            JsonObject plan = find(vip.getAsJsonArray("plans"), "id", str(order, "vipId"));
            long from = Math.max(now, user.get("vipUntil").getAsLong());
            user.addProperty("vipUntil", from + plan.get("days").getAsLong() * 86400000L);
            user.addProperty("vipId", plan.get("id").getAsInt());
            user.addProperty("vipName", str(plan, "name"));
        } else {
            int type = order.get("type").getAsInt();
            JsonObject card = new JsonObject();
            card.addProperty("apply_id", Integer.parseInt(str(order, "applyId")));
            card.addProperty("number", hex(8).toUpperCase());
            card.addProperty("status", 1);
            card.addProperty("type", type);
            card.addProperty("typeName", CARD_NAME[type - 1]);
            card.addProperty("expire", day(now + CARD_DAYS[type - 1] * 86400000L));
            user.getAsJsonArray("applyList").add(card);
        }
        log("order " + prepayId + " marked paid by a test");
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> p = params(ex);
            log(ex.getRequestMethod() + " /" + path + " " + p);
            if (path.startsWith("files/")) {
                byte[] file = file(path.substring(6));
                if (file == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", file);
            } else if (path.equals("api/node/getCode")) {
                send(ex, 200, "image/png", captcha());
            } else {
                JsonObject answer;
                synchronized (this) {
                    answer = api(path, p);
                }
                if (answer == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("error: " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject api(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "api/main/app":
                return ok(absolute(update.deepCopy(), "file"));
            case "api/game": {
                JsonArray list = new JsonArray();
                for (JsonElement game : games) list.add(absolute(game.getAsJsonObject().deepCopy(), "img"));
                return ok(list);
            }
            case "api/node/getSmsCode": {
                String mobile = p.getOrDefault("mobile", "");
                String used = captchas.get(p.getOrDefault("code", ""));
                if (!mobile.matches("1\\d{10}")) return fail("手机号格式错误");
                if (used == null || !(used.isEmpty() || used.equals(mobile))) return fail("图形验证码错误");
                captchas.put(p.get("code"), mobile);
                // No text message goes out in this stub: the six-digit code is only written to the
                // backend log below, though the reply says it was sent, so a tester reads it from
                // there.
                String sms = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(mobile, sms);
                log("SMS code for " + mobile + ": " + sms);
                return result(1, "验证码已发送", null);
            }
            case "api/node/login": {
                String mobile = p.getOrDefault("mobile", "");
                String sms = smsCodes.get(mobile);
                if (sms == null || !sms.equals(p.get("code"))) return fail("短信验证码错误");
                smsCodes.remove(mobile);
                return ok(signIn(mobile, mobile.substring(0, 3) + "****" + mobile.substring(7)));
            }
            case "api/node/devLogin": {
                JsonObject dev = find(devs, "name", p.getOrDefault("name", ""));
                if (dev == null || !str(dev, "pwd").equals(p.get("pwd"))) return fail("账号或密码错误");
                return ok(signIn("dev:" + str(dev, "name"), str(dev, "name")));
            }
            case "api/node/userInfo": {
                String key = tokens.get(p.getOrDefault("token", ""));
                if (key == null) return result(-11, "登录已失效", null);
                return ok(userView(key));
            }
            case "api/node/vip":
                return ok(vip.getAsJsonArray("plans"));
            case "api/node/vipOrder":
                return vipOrder(p);
            case "api/apply":
                return apply(p);
            case "api/card":
                return fail("激活码无效");
            case "api/card/info": {
                JsonObject script = find(scripts, "id", p.getOrDefault("apply_id", ""));
                JsonObject info = new JsonObject();
                if (script != null && script.get("is_free").getAsInt() == 1) {
                    info.addProperty("isFree", 1);
                    return ok(info);
                }
                info.addProperty("isFree", 0);
                return result(0, "授权校验未通过", info);
            }
            case "api/plug": {
                List<String> names = Arrays.asList(p.getOrDefault("name", "").split(","));
                JsonArray list = new JsonArray();
                for (JsonElement plugin : plugins) {
                    JsonObject copy = plugin.getAsJsonObject().deepCopy();
                    if (!names.contains(str(copy, "name"))) continue;
                    for (JsonElement version : copy.getAsJsonArray("versionList")) absolute(version.getAsJsonObject(), "file");
                    list.add(copy);
                }
                return ok(list);
            }
            default:
                return null;
        }
    }

    private JsonObject apply(Map<String, String> p) {
        if (p.containsKey("download")) {
            JsonObject script = find(scripts, "id", p.getOrDefault("appid", ""));
            if (script == null) return fail("脚本不存在");
            script.addProperty("start_num", script.get("start_num").getAsInt() + 1);
            log("run report for script " + str(script, "id") + " at " + p.get("time"));
            return result(1, "已记录", null);
        }
        JsonArray list = new JsonArray();
        String appid = p.get("appid");
        String gid = p.get("gid");
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(p.getOrDefault("limit", "40"));
        int index = 0;
        for (JsonElement element : scripts) {
            JsonObject script = element.getAsJsonObject();
            if (appid != null ? !appid.equals(str(script, "id")) : gid != null && !gid.isEmpty() && !gid.equals(str(script, "gid"))) continue;
            if (index++ < offset || list.size() >= limit) continue;
            JsonObject copy = script.deepCopy();
            copy.addProperty("filePath", baseUrl() + "files/scripts/" + scriptFile(script));
            list.add(copy);
        }
        return ok(list);
    }

    private JsonObject vipOrder(Map<String, String> p) throws Exception {
        String key = tokens.get(p.getOrDefault("token", ""));
        if (key == null) return result(-11, "登录已失效", null);
        if (!"2".equals(p.get("payType"))) return fail("不支持的支付方式");
        JsonObject order = new JsonObject();
        order.addProperty("user", key);
        if (p.containsKey("vipId")) {
            JsonObject plan = find(vip.getAsJsonArray("plans"), "id", p.get("vipId"));
            if (plan == null) return fail("套餐不存在");
            order.addProperty("vipId", str(plan, "id"));
            order.addProperty("money", str(plan, "money"));
        } else {
            JsonObject script = find(scripts, "id", p.getOrDefault("applyId", ""));
            int type = Integer.parseInt(p.getOrDefault("type", "0"));
            if (script == null || type < 1 || type > 4) return fail("商品不存在");
            String price = str(script, CARD_PRICE[type - 1]);
            if (script.get("is_free").getAsInt() == 1 || Double.parseDouble(price) <= 0) return fail("该卡类不出售");
            order.addProperty("applyId", str(script, "id"));
            order.addProperty("type", type);
            order.addProperty("money", price);
        }
        // The prepay id is made up here from the clock and four random bytes, whereas with WeChat
        // Pay the id is issued by WeChat for the merchant's order request.
        String prepayId = "wx" + System.currentTimeMillis() + hex(4);
        JsonObject pay = new JsonObject();
        pay.addProperty("appid", str(vip, "appid"));
        pay.addProperty("partnerid", str(vip, "partnerid"));
        pay.addProperty("prepayid", prepayId);
        pay.addProperty("noncestr", hex(16));
        pay.addProperty("timestamp", System.currentTimeMillis() / 1000);
        // The MD5 is taken over the sorted fields alone, while WeChat Pay's APP signature appends
        // "&key=" and the merchant key before hashing, so a sign WeChat computes for the same
        // fields would differ from this one.
        String signed = "appid=" + str(pay, "appid") + "&noncestr=" + str(pay, "noncestr") + "&package=Sign=WXPay&partnerid="
                + str(pay, "partnerid") + "&prepayid=" + prepayId + "&timestamp=" + str(pay, "timestamp");
        StringBuilder sign = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))) sign.append(String.format("%02X", b));
        pay.addProperty("sign", sign.toString());
        order.addProperty("paid", false);
        orders.put(prepayId, order);
        log("order " + prepayId + " created for " + key + " (" + str(order, "money") + "), unpaid");
        return ok(pay);
    }

    private JsonObject signIn(String key, String name) {
        JsonObject user = users.get(key);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("name", name);
            user.addProperty("avatar", baseUrl() + "files/img/avatar.png");
            user.addProperty("vipUntil", 0L);
            user.addProperty("vipId", 0);
            user.add("applyList", new JsonArray());
            users.put(key, user);
        }
        tokens.values().removeIf(key::equals);
        tokens.put(hex(16), key);
        return userView(key);
    }

    private JsonObject userView(String key) {
        JsonObject user = users.get(key);
        JsonObject view = new JsonObject();
        long vipUntil = user.get("vipUntil").getAsLong();
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            if (token.getValue().equals(key)) view.addProperty("token", token.getKey());
        }
        view.addProperty("name", str(user, "name"));
        view.addProperty("avatar", str(user, "avatar"));
        view.addProperty("is_vip", vipUntil > System.currentTimeMillis() ? 1 : 0);
        view.addProperty("vipId", user.get("vipId").getAsInt());
        if (vipUntil > 0) {
            view.addProperty("vipName", str(user, "vipName"));
            view.addProperty("vip_expired", day(vipUntil));
        }
        view.add("applyList", user.getAsJsonArray("applyList").deepCopy());
        return view;
    }

    private byte[] file(String path) throws IOException {
        if (path.startsWith("scripts/")) return scriptFiles.get(path.substring(8));
        if (path.startsWith("img/") && path.endsWith(".png")) {
            int[] pixels = new int[64 * 64];
            Arrays.fill(pixels, path.hashCode() & 0xffffff | 0x404040);
            return png(64, 64, pixels);
        }
        File file = new File(dataDir, path);
        if (!file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator) || !file.isFile()) return null;
        return Files.readAllBytes(file.toPath());
    }

    /** A new four-digit captcha drawn as a PNG; the digits are remembered until used by getSmsCode. */
    private synchronized byte[] captcha() {
        String code = String.format("%04d", random.nextInt(10000));
        captchas.put(code, "");
        log("captcha: " + code);
        int w = 102, h = 42, scale = 6;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, 0xe8e8e8);
        for (int i = 0; i < 4; i++) {
            String glyph = DIGITS[code.charAt(i) - '0'];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int gx = (x - 6 - i * 24) / scale, gy = (y - 6) / scale;
                    if (x >= 6 + i * 24 && gx < 3 && y >= 6 && gy < 5 && glyph.charAt(gy * 3 + gx) == '1') pixels[y * w + x] = 0x203060;
                }
            }
        }
        return png(w, h, pixels);
    }

    private static byte[] png(int w, int h, int[] rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = rgb[y * w + x];
                raw.write(c >> 16 & 0xff);
                raw.write(c >> 8 & 0xff);
                raw.write(c & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) zipped.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x89);
        out.write("PNG\r\n\u001a\n".getBytes(StandardCharsets.ISO_8859_1), 0, 7);
        byte[] header = {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >> 24 & 0xff);
        out.write(v >> 16 & 0xff);
        out.write(v >> 8 & 0xff);
        out.write(v & 0xff);
    }

    /** An .nsp is a zip of the script's folder (main.lua and its files). */
    private static byte[] zipFolder(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = dir.listFiles();
            if (files == null) throw new IOException("missing script folder " + dir);
            Arrays.sort(files);
            for (File f : files) {
                if (!f.isFile()) continue;
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A "single" script is served as its main.lua encoded to .ns, any other as its folder zipped to .nsp. */
    private static String scriptFile(JsonObject script) {
        return str(script, "id") + (script.has("single") ? ".ns" : ".nsp");
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(body);
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body.toString("UTF-8"), p);
        return p;
    }

    private static void parse(String query, Map<String, String> p) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                p.put(k, v);
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    private JsonObject absolute(JsonObject object, String field) {
        object.addProperty(field, baseUrl() + str(object, field));
        return object;
    }

    private static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement element : array) {
            if (str(element.getAsJsonObject(), field).equals(value)) return element.getAsJsonObject();
        }
        return null;
    }

    private static String str(JsonObject object, String field) {
        return object.get(field).getAsString();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    private static JsonObject ok(JsonElement data) {
        return result(1, "ok", data);
    }

    private static JsonObject fail(String msg) {
        return result(0, msg, null);
    }

    private static JsonObject result(int code, String msg, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        r.add("data", data);
        return r;
    }

    private void log(String msg) {
        log.println("[backend] " + msg);
    }
}
