/*
 * Stand-in for the dashcam device (Wi-Fi PrilalioCarDV, HTTP on port 2016 at the gateway), served on 127.0.0.1:2016.
 * API under /prilalio.api/: videolist, imagelist, deletevideo, deleteImage, videoinfo; files by their relative paths,
 * with Range (206) and 500 for a missing file. Clips, thumbnails and photos are made with /usr/bin/ffmpeg at start.
 * Params come from the query, a form body or a JSON object body; the delete array is a raw JSON array body or the
 * parameter "data", "array" or "ids". Test controls (HTTP, as tests may run in another class loader than the one
 * that started it): POST /_standin/reset makes the media anew; POST /_standin/hold?on=true, a test's own call, stalls
 * file transfers after their first 8 KB, as over a Wi-Fi that dropped, until ?on=false.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

public class DashcamServer {
    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "prilalio-dashcam");
    /** eventType, day of June 2016, hour, minute, second, seconds long; videoId = index + 1 */
    private static final int[][] CLIPS = {{1, 12, 8, 0, 0, 30}, {3, 12, 8, 15, 20, 4}, {7, 12, 18, 30, 0, 2},
            {4, 13, 9, 5, 0, 3}, {5, 13, 12, 40, 10, 2}, {3, 13, 17, 22, 45, 5},
            {6, 14, 7, 50, 30, 3}, {4, 14, 8, 10, 0, 4}, {2, 14, 19, 0, 0, 2}};
    /** day, hour, minute; imageId = index + 1 */
    private static final int[][] PHOTOS = {{12, 10, 0}, {13, 11, 11}, {13, 15, 30}, {14, 9, 20}, {14, 20, 5}};
    private static final List<JSONObject> videos = new ArrayList<>();
    private static final List<JSONObject> images = new ArrayList<>();
    private static HttpServer server;
    private static volatile boolean held;

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    public static File getMediaRoot() {
        return ROOT;
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 2016), 0);
        } catch (BindException e) {
            // When the port is already bound, as by a copy started in another class loader, start
            // returns with server still null, so reset and the controls of this copy do nothing
            // and every request reaches the copy that is running.
            return;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        reset();
        server.createContext("/prilalio.api/", DashcamServer::api);
        server.createContext("/_standin/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("reset"))
                reset();
            else
                held = "on=true".equals(ex.getRequestURI().getQuery());
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.createContext("/", DashcamServer::file);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dashcam");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.out.println("dashcam stand-in on http://127.0.0.1:2016/, media in " + ROOT);
    }

    /** Makes the media anew and restores the full lists (undoes deletes). */
    private static synchronized void reset() {
        if (server == null) {
            return;
        }
        held = false;
        delete(ROOT);
        new File(ROOT, "video/thumb").mkdirs();
        new File(ROOT, "image/thumb").mkdirs();
        videos.clear();
        images.clear();
        for (int i = CLIPS.length - 1; i >= 0; i--) {
            int[] c = CLIPS[i];
            long start = time(c[1], c[2], c[3], c[4]);
            String name = String.format("201606%02d_%02d%02d%02d", c[1], c[2], c[3], c[4]);
            JSONObject v = new JSONObject(true);
            v.put("videoId", i + 1);
            v.put("eventType", c[0]);
            v.put("srcPath", "video/" + name + ".mp4");
            v.put("thumbnail", "video/thumb/" + name + ".jpg");
            v.put("filename", name + ".mp4");
            v.put("startTime", start);
            v.put("endTime", start + c[5] * 1000L);
            v.put("duration", c[5] * 1000L);
            v.put("date", String.format("2016-06-%02d", c[1]));
            v.put("timeDisplay", String.format("%02d:%02d:%02d", c[2], c[3], c[4]));
            // Positions are fixed values, not read from a GPS: index 0 starts at 22.54, 113.93 and
            // ends at 22.541, 113.932, and each later index moves 0.002 north and 0.003 east.
            v.put("startLat", (225400 + i * 20) / 1e4);
            v.put("startLng", (1139300 + i * 30) / 1e4);
            v.put("endLat", (225410 + i * 20) / 1e4);
            v.put("endLng", (1139320 + i * 30) / 1e4);
            // Footage is an ffmpeg test pattern rather than camera video, tinted by index so that
            // clips differ (hue 80 for index 2), and its length in seconds is the clip's sixth
            // value.
            ffmpeg("testsrc2=size=320x240:rate=15:duration=" + c[5], "hue=h=" + i * 40,
                    "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-movflags", "+faststart",
                    v.getString("srcPath"), v.getString("thumbnail"));
            // Sizes are read back from the generated file, so they depend on the ffmpeg build that
            // made it.
            int size = (int) new File(ROOT, v.getString("srcPath")).length();
            v.put("fileSize", size);
            v.put("size", size);
            videos.add(v);
        }
        for (int i = PHOTOS.length - 1; i >= 0; i--) {
            int[] p = PHOTOS[i];
            String name = String.format("201606%02d_%02d%02d00", p[0], p[1], p[2]);
            JSONObject m = new JSONObject(true);
            m.put("imageId", i + 1);
            m.put("srcPath", "image/" + name + ".jpg");
            m.put("thumbnail", "image/thumb/" + name + ".jpg");
            m.put("time", time(p[0], p[1], p[2], 0));
            ffmpeg("smptehdbars=size=640x360", "hue=h=" + i * 60, "-frames:v", "1",
                    m.getString("srcPath"), m.getString("thumbnail"));
            m.put("fileSize", new File(ROOT, m.getString("srcPath")).length());
            images.add(m);
        }
    }

    private static long time(int day, int h, int m, int s) {
        return LocalDateTime.of(2016, 6, day, h, m, s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** One run writes the media file and its 160 px wide JPEG thumbnail (first frame). */
    private static void ffmpeg(String source, String filter, String... rest) {
        List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", source, "-vf", filter));
        for (int i = 0; i < rest.length - 2; i++) {
            cmd.add(rest[i]);
        }
        cmd.addAll(List.of(new File(ROOT, rest[rest.length - 2]).getPath(), "-frames:v", "1", "-vf",
                filter + ",scale=160:-2", new File(ROOT, rest[rest.length - 1]).getPath()));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg failed: " + out);
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    private static synchronized void api(HttpExchange ex) throws IOException {
        JSONObject p = new JSONObject();
        form(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("[")) {
            p.put("data", body);
        } else if (body.startsWith("{")) {
            p.putAll(JSON.parseObject(body));
        } else {
            form(body, p);
        }
        String name = ex.getRequestURI().getPath().substring("/prilalio.api/".length());
        JSONObject res = new JSONObject(true);
        res.put("error", 0);
        res.put("reason", "success");
        JSONObject result = new JSONObject(true);
        if (name.equals("videolist") || name.equals("imagelist")) {
            boolean video = name.equals("videolist");
            int type = p.getIntValue("eventType");
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject o : video ? videos : images) {
                if (!video || type == 0 || o.getIntValue("eventType") == type) {
                    all.add(o);
                }
            }
            int from = Math.min(p.getIntValue("offset"), all.size());
            int limit = p.containsKey("limit") ? p.getIntValue("limit") : 10;
            result.put("count", all.size());
            result.put(video ? "videoList" : "imageList", all.subList(from, Math.min(all.size(), from + limit)));
            res.put("result", result);
        } else if (name.equals("deletevideo") || name.equals("deleteImage")) {
            boolean video = name.equals("deletevideo");
            String arr = p.containsKey("data") ? p.getString("data") : p.containsKey("array") ? p.getString("array") : p.getString("ids");
            JSONArray ids = arr == null ? new JSONArray() : JSON.parseArray(arr);
            int missing = 0;
            for (int i = 0; i < ids.size(); i++) {
                int id = ids.getJSONObject(i).getIntValue(video ? "videoId" : "imageId");
                boolean found = false;
                for (Iterator<JSONObject> it = (video ? videos : images).iterator(); it.hasNext(); ) {
                    JSONObject o = it.next();
                    if (o.getIntValue(video ? "videoId" : "imageId") == id) {
                        it.remove();
                        new File(ROOT, o.getString("srcPath")).delete();
                        new File(ROOT, o.getString("thumbnail")).delete();
                        found = true;
                    }
                }
                missing += found ? 0 : 1;
            }
            if (missing > 0 || ids.isEmpty()) {
                res.put("error", 1);
                res.put("reason", "file not exist");
            }
        } else if (name.equals("videoinfo")) {
            String src = String.valueOf(p.getString("srcPath")).replaceFirst("^/", "");
            res.put("error", 1);
            res.put("reason", "file not exist");
            for (JSONObject o : videos) {
                if (o.getString("srcPath").equals(src)) {
                    res.put("error", 0);
                    res.put("reason", "success");
                    res.put("result", o);
                }
            }
        } else {
            res.put("error", 404);
            res.put("reason", "unknown api " + name);
        }
        byte[] b = res.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static void form(String s, JSONObject p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            String[] a = kv.split("=", 2);
            p.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8), a.length > 1 ? URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** A file, whole (200) or from a "range: bytes=N-[M]" request (206); 500 when it is not there. */
    private static void file(HttpExchange ex) throws IOException {
        File f = new File(ROOT, ex.getRequestURI().getPath()).getCanonicalFile();
        if (!f.getPath().startsWith(ROOT.getCanonicalPath() + File.separator) || !f.isFile()) {
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.trim().startsWith("bytes=")) {
            String[] r = range.trim().substring(6).split("-", 2);
            from = Long.parseLong(r[0].trim());
            if (r.length > 1 && !r[1].isBlank()) {
                to = Math.min(to, Long.parseLong(r[1].trim()));
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", from <= to ? "bytes " + from + "-" + to + "/" + len : "bytes */" + len);
        }
        long n = Math.max(0, to - from + 1);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", f.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg");
        ex.sendResponseHeaders(code, n == 0 ? -1 : n);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] b = new byte[8192];
            int k;
            while (n > 0 && (k = in.read(b, 0, (int) Math.min(b.length, n))) > 0) {
                out.write(b, 0, k);
                n -= k;
                out.flush();
                // The stall keeps the connection open and sends nothing more until hold is turned
                // off or a reset clears it; an app that closes the connection meanwhile makes the
                // next write fail, which the catch below absorbs.
                while (held && n > 0) {
                    Thread.sleep(20);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app cancelled or paused the download
        }
        ex.close();
    }
}
