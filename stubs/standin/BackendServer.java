package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * 替身：应用的后台服务器（api.vehicle-service.example/znml/api/，只经HTTPS代理应答）、上传token服务、支付服务和媒体文件服务器，
 * 以及微信网页授权（api.weixin.qq.com/sns/）和存储服务（区域查询uc.qbox.me、表单上传）。
 * 状态在内存中，初始数据来自backend-data.json；作为JVM的HTTP代理（127.0.0.1:18080）按主机和路径应答。
 * HTTPS代理在127.0.0.1:18443：应答CONNECT后用standin.p12的证书（SAN列出所替的HTTPS主机）解开TLS，明文转给18080。
 * 测试控制：GET /_standin/state，POST /_standin/paid?order=，POST /_standin/reset，
 * POST /_standin/wxcode?openid=（微信SDK替身登录时领取授权code）
 */
public class BackendServer {

    static final int PORT = 18080, TLS_PORT = 18443;
    static final String API = "api.vehicle-service.example", MEDIA_HOST = "media.vehicle-service.example",
            PAY = "open.pay-service.example", UPLOAD = "open.upload-service.example", UP_HOST = "up.upload-service.example",
            ZONE = "uc.qbox.me", WEIXIN = "api.weixin.qq.com";
    static final String MEDIA = "http://" + MEDIA_HOST + "/media/", API_URL = "http://" + API + "/znml/";
    static final String EVENT_TIME = "yyyy/MM/dd HH:mm:ss", TIME = "yyyy-MM-dd HH:mm:ss";

    /** 上传token，存储服务的格式：AK:签名:put policy的URL安全Base64；空间取sbuck，有效期取idealtime秒 */
    static String uploadToken(Map<String, String> p) {
        Base64.Encoder b = Base64.getUrlEncoder();
        // With idealtime 3600 at Unix time 1,000,000 the deadline is 1,003,600; a missing
        // idealtime gives 0, so the token expires once the current second has passed.
        String policy = new JSONObject().fluentPut("scope", p.get("sbuck"))
                .fluentPut("deadline", System.currentTimeMillis() / 1000 + num(p, "idealtime")).toJSONString();
        // Unlike the storage service, whose middle part is a signature of the policy, this part is
        // Base64 of a random UUID; upload instead accepts only tokens listed in uptokens.
        String token = "standin:" + b.encodeToString(UUID.randomUUID().toString().getBytes()) + ":"
                + b.encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        db.getJSONArray("uptokens").add(token);
        return token;
    }

    static final List<String> USER_CALLS = List.of("userinfo", "car_userinfo", "submsg", "car_device/devicebyapphome", "car_device/deviceopt",
            "car_DownladEvent", "Car_GetEvent", "Car_LoveEvent", "Car_GetEventShare", "Car_SqureComment", "Car_LovedSqure", "Car_SqureVedioReport");

    private static boolean started;
    private static JSONObject db;
    private static File mediaDir;
    private static final Object MEDIA_LOCK = new Object();
    private static final Random RND = new Random();
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static synchronized void start() {
        if (started)
            return;
        try {
            // HttpServer.create binds the port before anything else, so when another process
            // already holds it this JVM loads no data, makes no media directory and opens no TLS
            // port, yet still marks itself started.
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
            reset();
            mediaDir = Files.createTempDirectory("standin-media").toFile();
            s.createContext("/", BackendServer::handle);
            s.setExecutor(POOL);
            s.start();
            startTls();
            System.out.println("[standin] backend on 127.0.0.1:" + PORT + ", media in " + mediaDir);
        } catch (BindException e) {
            // 端口已占用：替身已在运行
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        started = true;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** HTTPS代理：读完CONNECT请求头，应答200，再以服务端模式的TLS解开，双向转给本替身的HTTP端口 */
    static void startTls() throws Exception {
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin/standin.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(TLS_PORT, 50, InetAddress.getByName("127.0.0.1"));
        POOL.execute(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    POOL.execute(() -> tunnel(tls, s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    static void tunnel(SSLContext tls, Socket s) {
        try (Socket client = s; Socket back = new Socket("127.0.0.1", PORT)) {
            InputStream in = client.getInputStream();
            // Unlike an HTTP proxy, this tunnel never reads the CONNECT target. It skips bytes
            // until four CR or LF characters in a row end the header. Then it ends TLS here with
            // the standin.p12 certificate and sends the plaintext to the local HTTP port, whatever
            // host was asked for.
            for (int n = 0, c; n < 4; n = c == '\r' || c == '\n' ? n + 1 : 0)
                if ((c = in.read()) < 0)
                    return;
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), false);
            ssl.setUseClientMode(false);
            POOL.execute(() -> pipe(back, ssl));
            pipe(ssl, back);
        } catch (IOException e) {
            // 客户端断开
        }
    }

    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // 一端已关闭
        }
    }

    static synchronized void reset() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("backend-data.json");
        byte[] data = in != null ? in.readAllBytes() : Files.readAllBytes(new File("stubs/standin/backend-data.json").toPath());
        db = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
        for (String k : new String[]{"sms", "orders", "destinations", "tripshares", "subscriptions", "reports", "payorders", "uptokens"})
            db.put(k, new JSONArray());
        for (String k : new String[]{"tokens", "wxcodes", "wxtokens"})
            db.put(k, new JSONObject());
    }

    // =======================HTTP=================
    static void handle(HttpExchange ex) throws IOException {
        try {
            URI u = ex.getRequestURI();
            // A request through the plain proxy carries an absolute URL, so its host comes from
            // the request line. A request through the TLS tunnel, or sent straight to this port,
            // has only a path, so the Host header is used with any :port removed.
            String host = u.getHost() != null ? u.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = u.getPath();
            Map<String, String> p = params(ex);
            if (u.getHost() == null && path.startsWith("/_standin/")) {
                String out;
                synchronized (BackendServer.class) {
                    out = control(path.substring(10), p);
                }
                send(ex, out == null ? 404 : 200, "application/json", out);
            } else if (MEDIA_HOST.equals(host) && path.startsWith("/media/")) {
                media(ex, path.substring(7));
            } else if (API.equals(host) && path.startsWith("/znml/api/") && u.getHost() == null) {
                JSONObject ans;
                synchronized (BackendServer.class) {
                    ans = api(path.substring(10), p, ex.getRequestHeaders().getFirst("authtoken"));
                }
                if (ans == null)
                    send(ex, 404, "text/plain", "not found");
                else
                    send(ex, 200, "application/json", JSON.toJSONString(ans, SerializerFeature.DisableCircularReferenceDetect));
            } else if (UPLOAD.equals(host) && path.equals("/api/v1/uploadtoken")) {
                synchronized (BackendServer.class) {
                    send(ex, 200, "application/json", ans(0, "", new JSONObject()
                            .fluentPut("token", uploadToken(p)).fluentPut("baseurl", MEDIA + p.get("sbuck"))).toJSONString());
                }
            } else if (ZONE.equals(host) && path.equals("/v2/query")) {
                // Unlike the storage service's region lookup, which depends on the bucket, every
                // upload kind here names the one local upload host, cached for a day (ttl 86400
                // seconds).
                JSONObject up = new JSONObject();
                for (String k : new String[]{"acc", "src", "old_acc", "old_src"})
                    up.put(k, new JSONObject().fluentPut("main", List.of(UP_HOST)));
                send(ex, 200, "application/json", new JSONObject().fluentPut("ttl", 86400).fluentPut("up", up).toJSONString());
            } else if (UP_HOST.equals(host) && path.equals("/") && "POST".equals(ex.getRequestMethod())) {
                upload(ex);
            } else if (WEIXIN.equals(host) && path.startsWith("/sns/")) {
                synchronized (BackendServer.class) {
                    send(ex, 200, "application/json", weixin(path.substring(5), p).toJSONString());
                }
            } else if (PAY.equals(host) && path.startsWith("/wxpay/")) {
                synchronized (BackendServer.class) {
                    pay(ex, path.substring(7), p);
                }
            } else if (AmapSearch.HOSTS.contains(host)) {
                AmapSearch.handle(ex, path, p);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = ex.getRequestBody().readAllBytes();
        // The body is read for every request and kept as the body attribute, because the stream
        // can be read only once and upload needs the raw bytes afterwards.
        ex.setAttribute("body", raw);
        String body = new String(raw, StandardCharsets.UTF_8);
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            q = q == null ? body : q + "&" + body;
        if (q != null)
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return p;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    static JSONObject ans(int error, String reason, Object result) {
        JSONObject o = new JSONObject().fluentPut("error", error).fluentPut("reason", reason);
        return result == null ? o : o.fluentPut("result", result);
    }

    // =======================测试控制=================
    static String control(String cmd, Map<String, String> p) throws IOException {
        switch (cmd) {
            case "paid":
                JSONObject o = payOrder(p.get("order"));
                o.put("paystate", 1);
                return o.toJSONString();
            case "reset":
                reset();
                return "{}";
            case "state":
                return JSON.toJSONString(db, SerializerFeature.DisableCircularReferenceDetect);
            case "wxcode":
                // This stands in for authorization in the WeChat app. A code is minted only for an
                // openid present in the weixin table; otherwise null becomes a 404. The code maps
                // to that openid until oauth2/access_token consumes it.
                if (find("weixin", "openid", p.get("openid")) == null)
                    return null;
                String code = UUID.randomUUID().toString().replace("-", "");
                db.getJSONObject("wxcodes").put(code, p.get("openid"));
                return new JSONObject().fluentPut("code", code).toJSONString();
        }
        return null;
    }

    // =======================后台接口=================
    static JSONObject api(String name, Map<String, String> p, String token) throws IOException {
        String phone = p.get("phone");
        switch (name) {
            case "smsverify": {
                int type = num(p, "type");
                if (phone == null || !phone.matches("1\\d{10}"))
                    return ans(1, "手机号格式不正确", null);
                if (type == 0 && userBy("username", phone) != null)
                    return ans(2, "该手机号已注册", null);
                if (type != 0 && userBy("username", phone) == null)
                    return ans(40004, "该手机号未注册", null);
                // Nothing is sent: the zero-padded six-digit code (42 becomes 000042) is printed
                // and kept in the sms table, where tests read it through /_standin/state.
                String code = String.format("%06d", RND.nextInt(1000000));
                db.getJSONArray("sms").add(new JSONObject().fluentPut("phone", phone).fluentPut("type", type)
                        .fluentPut("code", code).fluentPut("time", now(TIME)).fluentPut("used", false));
                System.out.println("[standin] SMS to " + phone + ": 验证码 " + code);
                return ans(0, "验证码已发送", null);
            }
            case "userregister": {
                if (userBy("username", phone) != null)
                    return ans(2, "该手机号已注册", null);
                if (empty(p.get("password")))
                    return ans(1, "密码不能为空", null);
                if (!useCode(phone, 0, p.get("code")))
                    return ans(3, "验证码错误", null);
                JSONObject u = newUser();
                u.put("username", phone);
                u.put("password", p.get("password"));
                u.put("aliasname", "用户" + phone.substring(phone.length() - 4));
                return ans(0, "注册成功", null);
            }
            case "userlogin": {
                String username = p.get("username");
                JSONObject u;
                if (num(p, "logintype") == 2) {
                    u = userBy("unionid", username);
                    if (u == null && !empty(username)) {
                        u = newUser();
                        u.put("unionid", username);
                        u.put("username", "");
                        u.put("password", p.get("password"));
                        u.put("aliasname", p.getOrDefault("nickname", ""));
                        u.put("avatar", p.getOrDefault("avatar", ""));
                        u.put("logintype", 2);
                    }
                } else {
                    u = userBy("username", username);
                }
                if (u == null)
                    return ans(40004, "该手机号未注册", null);
                if (!String.valueOf(p.get("password")).equalsIgnoreCase(u.getString("password")))
                    return ans(3, "密码错误", null);
                String t = UUID.randomUUID().toString().replace("-", "");
                db.getJSONObject("tokens").put(t, u.getIntValue("userid"));
                u.put("logincount", u.getIntValue("logincount") + 1);
                u.put("logindate", now(TIME));
                JSONObject d = deviceOf(u);
                JSONArray objectid = new JSONArray();
                if (d != null)
                    objectid.add(d.getString("objectid"));
                return ans(0, "登录成功", new JSONObject().fluentPut("userid", u.get("userid")).fluentPut("username", u.get("username"))
                        .fluentPut("userpass", u.get("password")).fluentPut("aliasname", u.get("aliasname")).fluentPut("avatar", u.get("avatar"))
                        .fluentPut("authtoken", t).fluentPut("logincount", u.get("logincount")).fluentPut("logindate", u.get("logindate"))
                        .fluentPut("isdata", 0).fluentPut("objectid", objectid).fluentPut("sim", d == null ? "" : d.getJSONObject("sim").getString("iccid"))
                        .fluentPut("logintype", u.getIntValue("logintype")));
            }
            case "UserSetPassword": {
                JSONObject u;
                if (p.containsKey("userid")) {
                    u = user(p, token);
                    if (u == null)
                        return ans(40004, "用户不存在", null);
                    if (!String.valueOf(p.get("oldpassword")).equalsIgnoreCase(u.getString("password")))
                        return ans(3, "原密码错误", null);
                } else {
                    u = userBy("username", phone);
                    if (u == null)
                        return ans(40004, "该手机号未注册", null);
                    if (!useCode(phone, 1, p.get("code")))
                        return ans(3, "验证码错误", null);
                }
                if (empty(p.get("password")))
                    return ans(1, "密码不能为空", null);
                u.put("password", p.get("password"));
                return ans(0, "密码设置成功", null);
            }
            case "AddrLocation": case "car_poi": case "ImageCmd": case "car_tripshare":
                return carCmd(name, p, token);
            case "Car_getSqureList":
                return squareList(p);
            case "Car_getSqureVedioCommentList": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject c : all("comments"))
                    if (c.getIntValue("vedioid") == num(p, "vedioid"))
                        list.add(0, comment(c));
                List<JSONObject> page = page(list, p);
                if (page.isEmpty())
                    return ans(1, "列表为空", null);
                return ans(0, "", new JSONObject().fluentPut("total", list.size()).fluentPut("commentlist", page));
            }
            case "Car_SqureVedioView": {
                JSONObject v = find("square", "vedioid", num(p, "vedioid"));
                if (v == null)
                    return ans(1, "视频不存在", null);
                v.put("viewcount", v.getIntValue("viewcount") + 1);
                return ans(0, "", null);
            }
        }
        if (name.equals("userinfo") && phone != null)
            return userBy("username", phone) != null ? ans(0, "该手机号已注册", null) : ans(40004, "该手机号未注册", null);
        JSONObject u = user(p, token);
        if (u == null)
            return USER_CALLS.contains(name) ? ans(40004, "用户不存在", null) : null;
        int uid = u.getIntValue("userid");
        switch (name) {
            case "userinfo":
                return ans(0, "", new JSONObject().fluentPut("userid", uid).fluentPut("name", u.get("aliasname"))
                        .fluentPut("idcard", u.getString("idcard")).fluentPut("avatar", u.getString("avatar"))
                        .fluentPut("driveyear", u.getIntValue("driveyear")).fluentPut("sex", u.getIntValue("sex"))
                        .fluentPut("city", u.getString("city")).fluentPut("level", u.getString("level"))
                        .fluentPut("integral", u.getString("integral")).fluentPut("fullIntegral", u.getString("fullIntegral")));
            case "car_userinfo": {
                if (!empty(p.get("aliasname")))
                    u.put("aliasname", p.get("aliasname"));
                if (p.containsKey("sex"))
                    u.put("sex", num(p, "sex"));
                if (p.containsKey("city"))
                    u.put("city", p.get("city"));
                if (!empty(p.get("avatar"))) {
                    String file = "avatar" + uid + "_" + System.currentTimeMillis() + ".jpg";
                    Files.write(new File(mediaDir, file).toPath(), Base64.getDecoder().decode(p.get("avatar")));
                    u.put("avatar", MEDIA + file);
                }
                return ans(0, "修改成功", null);
            }
            case "submsg":
                all("subscriptions").removeIf(s -> s.getIntValue("userid") == uid);
                db.getJSONArray("subscriptions").add(new JSONObject().fluentPut("userid", uid).fluentPut("alias", p.get("alias"))
                        .fluentPut("tag", p.get("tag")).fluentPut("apptype", p.get("apptype")).fluentPut("platform", p.get("platform")));
                return ans(0, "注册成功", null);
            case "car_device/devicebyapphome": {
                JSONObject d = deviceOf(u);
                if (d == null)
                    return ans(1, "未绑定设备", null);
                JSONObject r = (JSONObject) d.clone();
                r.remove("userid");
                String iccid = d.getJSONObject("sim").getString("iccid");
                r.put("sim", ((JSONObject) d.getJSONObject("sim").clone()).fluentPut("payURL", "http://" + PAY + "/wxpay/pay?iccid=" + iccid + "&userid=" + uid)
                        .fluentPut("payRecURL", "http://" + PAY + "/wxpay/records?iccid=" + iccid));
                int brake = 0, sos = 0;
                for (JSONObject e : all("events"))
                    if (e.getIntValue("objectid") == d.getIntValue("objectid")) {
                        brake += e.getIntValue("event_type") == 3 ? 1 : 0;
                        sos += e.getIntValue("event_type") == 4 ? 1 : 0;
                    }
                return ans(0, "", r.fluentPut("brake_video", brake).fluentPut("sos_video", sos));
            }
            case "car_device/deviceopt": {
                String id = String.valueOf(p.get("id"));
                JSONObject d = null;
                for (JSONObject x : all("devices"))
                    if (id.equals(x.getString("objectid")) || id.equals(x.getString("imei")))
                        d = x;
                if (num(p, "op") == 1) {
                    if (d == null || d.getIntValue("userid") != uid)
                        return ans(1, "未绑定该设备", null);
                    d.put("userid", 0);
                    return ans(0, "解绑成功", null);
                }
                if (d == null)
                    return ans(1, "设备不存在", null);
                if (d.getIntValue("userid") != 0 && d.getIntValue("userid") != uid)
                    return ans(2, "该设备已被其他用户绑定", null);
                JSONObject old = deviceOf(u);
                if (old != null)
                    old.put("userid", 0);
                d.put("userid", uid);
                return ans(0, "绑定成功", new JSONObject().fluentPut("objectid", d.getString("objectid")));
            }
            case "car_DownladEvent": {
                JSONObject d = deviceOf(u);
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject e : all("events"))
                    if (d != null && e.getIntValue("objectid") == d.getIntValue("objectid") && !empty(e.getString("key_video_url"))
                            && (num(p, "eventtype") == 0 || e.getIntValue("event_type") == num(p, "eventtype"))
                            && (num(p, "loved") == 0 || e.getJSONArray("lovedBy").contains(uid))
                            && (num(p, "orivideo") == 0 || !empty(e.getString("ori_video_path"))))
                        list.add(event(e, uid, false));
                list.sort((a, b) -> b.getString("event_time").compareTo(a.getString("event_time")));
                List<JSONObject> page = page(list, p);
                if (page.isEmpty())
                    return ans(2, "没有更多数据", null);
                return ans(0, "", new JSONObject().fluentPut("count", list.size()).fluentPut("eventlist", page));
            }
            case "Car_GetEvent": {
                JSONObject e = find("events", "eventid", num(p, "eventid"));
                return e == null ? ans(1, "事件不存在", null) : ans(0, "", event(e, uid, true));
            }
            case "Car_LoveEvent": {
                JSONObject e = find("events", "eventid", num(p, "eventid"));
                if (e == null)
                    return ans(1, "事件不存在", null);
                e.getJSONArray("lovedBy").remove((Object) uid);
                if (num(p, "loved") == 1)
                    e.getJSONArray("lovedBy").add(uid);
                return ans(0, num(p, "loved") == 1 ? "收藏成功" : "已取消收藏", null);
            }
            case "Car_GetEventShare": {
                JSONObject e = find("events", "eventid", num(p, "eventid"));
                if (e == null)
                    return ans(1, "事件不存在", null);
                if (find("square", "eventid", e.getIntValue("eventid")) != null)
                    return ans(2, "该事件已分享", null);
                db.getJSONArray("square").add(new JSONObject().fluentPut("vedioid", nextId("square", "vedioid")).fluentPut("userid", uid)
                        .fluentPut("eventid", e.get("eventid")).fluentPut("vediourl", e.get("key_video_url")).fluentPut("thumurl", e.get("key_thum_url"))
                        .fluentPut("vediodesc", "").fluentPut("shoottime", e.getString("event_time").replace('/', '-'))
                        .fluentPut("createtime", now(TIME)).fluentPut("viewcount", 0).fluentPut("lovedcount", 0).fluentPut("reportcount", 0)
                        .fluentPut("pos", e.get("pos")).fluentPut("lovedBy", new JSONArray()));
                return ans(0, "分享成功", null);
            }
            case "Car_SqureComment": {
                JSONObject v = find("square", "vedioid", num(p, "vedioid"));
                if (v == null)
                    return ans(1, "视频不存在", null);
                if (empty(p.get("comment")) || p.get("comment").trim().isEmpty())
                    return ans(2, "评论内容为空", null);
                int id = nextId("comments", "commentid");
                db.getJSONArray("comments").add(new JSONObject().fluentPut("commentid", id).fluentPut("vedioid", v.get("vedioid"))
                        .fluentPut("userid", uid).fluentPut("commentcontent", p.get("comment")).fluentPut("commenttime", now(TIME))
                        .fluentPut("replycommentid", num(p, "replycommentid")));
                return ans(0, "评论成功", id);
            }
            case "Car_LovedSqure": {
                JSONObject v = find("square", "vedioid", num(p, "vedioid"));
                if (v == null)
                    return ans(1, "视频不存在", null);
                if (v.getJSONArray("lovedBy").contains(uid))
                    return ans(2, "已经赞过了", null);
                v.getJSONArray("lovedBy").add(uid);
                v.put("lovedcount", v.getIntValue("lovedcount") + 1);
                return ans(0, "点赞成功", null);
            }
            case "Car_SqureVedioReport": {
                JSONObject v = find("square", "vedioid", num(p, "vedioid"));
                if (v == null)
                    return ans(1, "视频不存在", null);
                v.put("reportcount", v.getIntValue("reportcount") + 1);
                db.getJSONArray("reports").add(new JSONObject().fluentPut("vedioid", v.get("vedioid")).fluentPut("userid", uid).fluentPut("reporttype", num(p, "reporttype")).fluentPut("time", now(TIME)));
                return ans(0, "举报成功", null);
            }
        }
        return null;
    }

    /**
     * 需要已绑定设备的车机指令
     */
    static JSONObject carCmd(String name, Map<String, String> p, String token) {
        JSONObject u = user(p, token);
        if (u == null)
            return ans(40004, "用户不存在", null);
        JSONObject d = deviceOf(u);
        if (d == null)
            return ans(1, "未绑定设备", null);
        JSONObject rec = new JSONObject().fluentPut("userid", u.get("userid")).fluentPut("objectid", d.get("objectid")).fluentPut("time", now(TIME));
        switch (name) {
            case "AddrLocation":
                db.getJSONArray("destinations").add(rec.fluentPut("lat", dbl(p, "lat")).fluentPut("lng", dbl(p, "lng")).fluentPut("desc", p.get("desc")));
                return ans(0, "目的地已发送到车机", null);
            case "car_poi": {
                String key = "家".equals(p.get("name")) ? "poi_home" : "公司".equals(p.get("name")) ? "poi_company" : null;
                if (key == null)
                    return ans(1, "地址类型错误", null);
                d.put(key, new JSONObject().fluentPut("name", p.get("name")).fluentPut("lng", dbl(p, "lng")).fluentPut("lat", dbl(p, "lat")).fluentPut("desc", p.get("desc")));
                return ans(0, "地址已保存", null);
            }
            case "ImageCmd": {
                // 车机拍照：生成照片事件，测试再把eventid推送给应用
                int id = nextId("events", "eventid");
                JSONArray images = new JSONArray();
                images.add(MEDIA + "findcar_" + id + ".jpg");
                db.getJSONArray("events").add(new JSONObject().fluentPut("eventid", id).fluentPut("objectid", d.get("objectid"))
                        .fluentPut("event_type", 0).fluentPut("event_time", now(EVENT_TIME)).fluentPut("key_thum_url", images.get(0))
                        .fluentPut("key_video_url", "").fluentPut("key_video_path", "").fluentPut("ori_video_path", "").fluentPut("key_image_url", images)
                        .fluentPut("pos", new JSONObject().fluentPut("lat", d.get("lat")).fluentPut("lng", d.get("lng"))).fluentPut("lovedBy", new JSONArray()));
                db.getJSONArray("orders").add(rec.fluentPut("orderid", db.getJSONArray("orders").size() + 1).fluentPut("eventid", id));
                return ans(0, "指令已发送", null);
            }
            default: {
                String url = API_URL + "h5/wxpage/tracks/share.aspx?objectid=" + d.get("objectid") + "&share=" + UUID.randomUUID().toString().substring(0, 8);
                db.getJSONArray("tripshares").add(rec.fluentPut("trackurl", url));
                return ans(0, "", new JSONObject().fluentPut("trackurl", url));
            }
        }
    }

    static JSONObject squareList(Map<String, String> p) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject v : all("square")) {
            JSONObject u = find("users", "userid", v.getIntValue("userid"));
            List<JSONObject> comments = new ArrayList<>();
            for (JSONObject c : all("comments"))
                if (c.getIntValue("vedioid") == v.getIntValue("vedioid"))
                    comments.add(0, comment(c));
            JSONObject r = (JSONObject) v.clone();
            r.remove("lovedBy");
            r.put("username", name(u));
            r.put("useravatar", u == null ? "" : u.getString("avatar"));
            r.put("commentcount", comments.size());
            r.put("commentlist", comments.subList(0, Math.min(3, comments.size())));
            r.put("updatetime", comments.isEmpty() ? v.get("createtime") : comments.get(0).get("commenttime"));
            list.add(r);
        }
        String key = new String[]{"createtime", "commentcount", "lovedcount", "viewcount"}[Math.max(0, Math.min(3, num(p, "ordertype")))];
        list.sort((a, b) -> key.equals("createtime") ? b.getString(key).compareTo(a.getString(key)) : b.getIntValue(key) - a.getIntValue(key));
        List<JSONObject> page = page(list, p);
        if (page.isEmpty())
            return ans(1, "列表为空", null);
        return ans(0, "", new JSONObject().fluentPut("total", list.size()).fluentPut("vediolist", page));
    }

    static JSONObject event(JSONObject e, int uid, boolean push) {
        JSONObject r = (JSONObject) e.clone();
        boolean loved = e.getJSONArray("lovedBy").contains(uid);
        r.remove("lovedBy");
        if (push) {
            JSONObject d = find("devices", "objectid", e.getIntValue("objectid"));
            r.put("deviceid", d == null ? "" : d.get("imei"));
            r.put("isLoved", loved);
            if (!r.containsKey("key_image_url")) {
                JSONArray images = new JSONArray();
                images.add(e.get("key_thum_url"));
                r.put("key_image_url", images);
            }
            r.put("rel_video_path", new JSONArray());
        } else {
            r.remove("key_image_url");
            r.put("isLoved", loved ? 1 : 0);
        }
        return r;
    }

    static JSONObject comment(JSONObject c) {
        JSONObject u = find("users", "userid", c.getIntValue("userid"));
        JSONObject r = (JSONObject) c.clone();
        r.put("username", name(u));
        r.put("useravatar", u == null ? "" : u.getString("avatar"));
        JSONObject replied = find("comments", "commentid", c.getIntValue("replycommentid"));
        JSONObject ru = replied == null ? null : find("users", "userid", replied.getIntValue("userid"));
        r.put("replyuserid", ru == null ? 0 : ru.getIntValue("userid"));
        r.put("replyusername", ru == null ? "" : name(ru));
        return r;
    }

    // =======================支付=================
    static void pay(HttpExchange ex, String name, Map<String, String> p) throws IOException {
        switch (name) {
            case "pay": {
                JSONObject o = payOrder("P" + System.currentTimeMillis() + RND.nextInt(1000));
                o.fluentPut("iccid", p.get("iccid")).fluentPut("mch_id", p.get("mch_id")).fluentPut("userid", p.get("userid"))
                        .fluentPut("prepayid", "wx" + UUID.randomUUID().toString().replace("-", "")).fluentPut("noncestr", Integer.toHexString(RND.nextInt()));
                send(ex, 200, "text/html", "<html><head><meta charset=\"utf-8\"><title>流量充值</title></head><body><p>ICCID：" + p.get("iccid")
                        + "</p><p>订单号：" + o.get("ordernum") + "</p><button onclick=\"apppay.pay('" + o.get("prepayid") + "','" + o.get("noncestr")
                        + "','" + o.get("ordernum") + "')\">微信支付</button></body></html>");
                return;
            }
            case "records": {
                StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>充值记录</title></head><body><ul>");
                for (JSONObject o : all("payorders"))
                    if (o.getIntValue("paystate") == 1 && String.valueOf(p.get("iccid")).equals(o.getString("iccid")))
                        sb.append("<li>").append(o.get("time")).append(" ").append(o.get("ordernum")).append("</li>");
                send(ex, 200, "text/html", sb.append("</ul></body></html>").toString());
                return;
            }
            case "orderquery": {
                JSONObject o = find("payorders", "ordernum", p.get("ordernum"));
                send(ex, 200, "application/json", ans(0, "", new JSONObject().fluentPut("ordernum", p.get("ordernum"))
                        .fluentPut("paystate", o == null ? 0 : o.getIntValue("paystate"))).toJSONString());
                return;
            }
        }
        send(ex, 404, "text/plain", "not found");
    }

    // =======================微信网页授权=================
    /** code只认微信SDK替身领取的、只用一次；userinfo只答access_token所属的openid */
    static JSONObject weixin(String name, Map<String, String> p) {
        if (name.equals("oauth2/access_token")) {
            // Unlike WeChat, only code is read: appid, secret and grant_type go unchecked, an
            // unused code never expires, and no refresh_token is returned. remove makes each code
            // single-use. The access token stays valid until reset, whatever expires_in says.
            String openid = (String) db.getJSONObject("wxcodes").remove(String.valueOf(p.get("code")));
            if (openid == null)
                return new JSONObject().fluentPut("errcode", 40029).fluentPut("errmsg", "invalid code");
            String t = UUID.randomUUID().toString().replace("-", "");
            db.getJSONObject("wxtokens").put(t, openid);
            return new JSONObject().fluentPut("access_token", t).fluentPut("expires_in", 7200)
                    .fluentPut("openid", openid).fluentPut("scope", "snsapi_userinfo");
        }
        if (name.equals("userinfo") && p.get("openid") != null && p.get("openid").equals(db.getJSONObject("wxtokens").get(p.get("access_token"))))
            return find("weixin", "openid", p.get("openid"));
        return new JSONObject().fluentPut("errcode", 40001).fluentPut("errmsg", "invalid credential, access_token is invalid");
    }

    // =======================存储服务=================
    /** 表单上传（multipart：token、file…）：文件按其etag存入token的空间，以etag为key，应答key和hash */
    static void upload(HttpExchange ex) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        // ISO-8859-1 maps each byte to one char and back, so file bytes pass through the string
        // split unchanged.
        String body = new String((byte[]) ex.getAttribute("body"), StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split("\r\n--" + Pattern.quote(type.replaceAll(".*boundary=\"?([^\";]+).*", "$1")))) {
            int i = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(i, 0)));
            if (i > 0 && m.find())
                parts.put(m.group(1), part.substring(i + 4));
        }
        String token = parts.get("token");
        JSONObject policy;
        synchronized (BackendServer.class) {
            policy = token == null || !all("uptokens").contains(token) ? null
                    : JSON.parseObject(new String(Base64.getUrlDecoder().decode(token.substring(token.lastIndexOf(':') + 1)), StandardCharsets.UTF_8));
        }
        if (policy == null || policy.getLongValue("deadline") < System.currentTimeMillis() / 1000) {
            send(ex, 401, "application/json", new JSONObject().fluentPut("error", policy == null ? "bad token" : "expired token").toJSONString());
            return;
        }
        byte[] data = parts.getOrDefault("file", "").getBytes(StandardCharsets.ISO_8859_1);
        // 单块（≤4MB）文件的etag：0x16加SHA-1，URL安全Base64
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data), tag = new byte[21];
        tag[0] = 0x16;
        System.arraycopy(sha1, 0, tag, 1, 20);
        // The 21 bytes encode to 28 URL-safe characters with no padding, which the bucket/key
        // pattern in mediaFile accepts. The file is therefore served back at baseurl/key when the
        // bucket is word characters and the key uses only word characters, '=' or '-'.
        String hash = Base64.getUrlEncoder().encodeToString(tag), key = parts.getOrDefault("key", hash);
        File f = new File(mediaDir, policy.getString("scope") + "/" + key);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        send(ex, 200, "application/json", new JSONObject().fluentPut("key", key).fluentPut("hash", hash).toJSONString());
    }

    static JSONObject payOrder(String ordernum) {
        JSONObject o = find("payorders", "ordernum", ordernum);
        if (o == null) {
            o = new JSONObject().fluentPut("ordernum", ordernum).fluentPut("paystate", 0).fluentPut("time", now(TIME));
            db.getJSONArray("payorders").add(o);
        }
        return o;
    }

    // =======================媒体=================
    static void media(HttpExchange ex, String name) throws IOException, InterruptedException {
        File f = mediaFile(name);
        if (f == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only bytes=N- and bytes=N-M are parsed. For a 1000-byte file, bytes=200- sends 200-999,
        // bytes=900-5000 is cut to 900-999, and bytes=1000- gives 416. A suffix range such as
        // bytes=-500, or a list of ranges, is not honoured as HTTP defines it.
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] r = range.substring(6).split("-");
            from = Long.parseLong(r[0]);
            if (r.length > 1)
                to = Math.min(to, Long.parseLong(r[1]));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".jpg") ? "image/jpeg" : "video/mp4");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] b = new byte[8192];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(b, 0, (int) Math.min(b.length, left));
                out.write(b, 0, n);
                left -= n;
            }
        }
    }

    /**
     * 上传到存储服务的文件（空间/key）原样返回；其余媒体文件第一次被请求时用ffmpeg生成（mp4为3秒测试画面，jpg为一帧）
     */
    static File mediaFile(String name) throws IOException, InterruptedException {
        if (name.matches("\\w+/[\\w=-]+"))
            return new File(mediaDir, name).isFile() ? new File(mediaDir, name) : null;
        if (!name.matches("[\\w.-]+\\.(mp4|jpg)"))
            return null;
        synchronized (MEDIA_LOCK) {
            File f = new File(mediaDir, name);
            if (!f.exists()) {
                boolean mp4 = name.endsWith(".mp4");
                // Names other than uploads get made-up content. The test pattern is chosen by name
                // hash, and String.hashCode is fixed by the language, so a name gets the same
                // pattern on every run. Math.abs keeps the index in 0..3.
                String src = new String[]{"testsrc", "testsrc2", "smptebars", "rgbtestsrc"}[Math.abs(name.hashCode() % 4)]
                        + "=size=320x240:rate=10" + (mp4 ? ":duration=3" : "");
                List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", src));
                cmd.addAll(mp4 ? List.of("-pix_fmt", "yuv420p", "-movflags", "+faststart") : List.of("-frames:v", "1"));
                cmd.add(f.getPath());
                // If /usr/bin/ffmpeg cannot be started, the IOException reaches handle and becomes
                // a 500. If ffmpeg runs but writes nothing, the missing file gives null and a 404.
                new ProcessBuilder(cmd).inheritIO().start().waitFor();
            }
            return f.exists() ? f : null;
        }
    }

    // =======================数据=================
    @SuppressWarnings("unchecked")
    static List<JSONObject> all(String table) {
        return (List<JSONObject>) (List<?>) db.getJSONArray(table);
    }

    static JSONObject find(String table, String key, Object value) {
        for (JSONObject o : all(table))
            if (value != null && String.valueOf(value).equals(o.getString(key)))
                return o;
        return null;
    }

    static JSONObject userBy(String key, String value) {
        return empty(value) ? null : find("users", key, value);
    }

    /**
     * 请求中的userid，没有时用请求头authtoken对应的用户
     */
    static JSONObject user(Map<String, String> p, String token) {
        int id = num(p, "userid");
        if (id <= 0 && token != null)
            id = db.getJSONObject("tokens").getIntValue(token);
        return find("users", "userid", id);
    }

    static JSONObject deviceOf(JSONObject u) {
        return find("devices", "userid", u.getIntValue("userid"));
    }

    static JSONObject newUser() {
        JSONObject u = new JSONObject().fluentPut("userid", nextId("users", "userid")).fluentPut("avatar", "").fluentPut("sex", 1)
                .fluentPut("city", "").fluentPut("idcard", "").fluentPut("driveyear", 0).fluentPut("level", "1")
                .fluentPut("integral", "0").fluentPut("fullIntegral", "500").fluentPut("logintype", 0);
        db.getJSONArray("users").add(u);
        return u;
    }

    static String name(JSONObject u) {
        return u == null ? "" : u.getString("aliasname");
    }

    static boolean useCode(String phone, int type, String code) {
        List<JSONObject> sms = all("sms");
        for (int i = sms.size() - 1; i >= 0; i--) {
            JSONObject s = sms.get(i);
            if (s.getString("phone").equals(phone) && s.getIntValue("type") == type) {
                if (s.getBooleanValue("used") || !s.getString("code").equals(code))
                    return false;
                s.put("used", true);
                return true;
            }
        }
        return false;
    }

    static int nextId(String table, String key) {
        int max = 0;
        for (JSONObject o : all(table))
            max = Math.max(max, o.getIntValue(key));
        return max + 1;
    }

    static List<JSONObject> page(List<JSONObject> list, Map<String, String> p) {
        int limit = Math.max(1, num(p, "limit")), from = (Math.max(1, num(p, "page")) - 1) * limit;
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + limit)));
    }

    static int num(Map<String, String> p, String k) {
        try {
            return Integer.parseInt(p.get(k));
        } catch (Exception e) {
            return 0;
        }
    }

    static double dbl(Map<String, String> p, String k) {
        try {
            return Double.parseDouble(p.get(k));
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }
}
