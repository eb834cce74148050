package com.lanterel.app;

import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ClientBuilderConfigurer;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

/**
 * 音乐接口封装：网关调用、播放直链解析、整首/片段下载与本地缓存。
 *
 * 缓存位置 = getFilesDir()/music_cache/，文件名取缓存键的 SHA-1。
 */
public final class MusicApi {
    private MusicApi() {}

    // 主线路客户端
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build();

    // 下载用客户端：超时更宽，适合大文件流式下载
    private static final OkHttpClient streamClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(300, TimeUnit.SECONDS)
            .build();

    // 主线路失败时使用的备用网关客户端（延迟创建），超时同主线路，另经 configure 处理
    private static volatile OkHttpClient cachedClient;
    private static OkHttpClient getFallbackClient() {
        if (cachedClient == null) {
            synchronized (MusicApi.class) {
                if (cachedClient == null) {
                    cachedClient = ClientBuilderConfigurer.configure(new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .callTimeout(20, TimeUnit.SECONDS))
                            .build();
                }
            }
        }
        return cachedClient;
    }

    // 网关地址各段以十六进制异或形式存放，运行时解码
    private static final byte[] xorKey = "".getBytes();

    private static String xorDecode(String xoredHex) {
        byte[] x = hexToBytes(xoredHex);
        byte[] y = new byte[x.length];
        for (int i = 0; i < x.length; i++) {
            y[i] = (byte) (x[i] ^ xorKey[i % xorKey.length]);
        }
        return new String(y);
    }

    private static byte[] hexToBytes(String embedded) {
        int len = embedded.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            data[i] = (byte) Integer.parseInt(embedded.substring(pos, pos + 2), 16);
        }
        return data;
    }

    private static final String userToken = xorDecode("");
    private static final String kind = xorDecode("");
    private static final String gatewaySecret = xorDecode("");

    /** 平台描述：key 为接口线路参数，label 为显示名。 */
    public static class Platform {
        public final String key, label;
        public Platform(String k, String l) { key = k; label = l; }
    }

    /** 可选平台表。 */
    public static final Platform[] platforms = {
        new Platform("",       ""),
        new Platform("qq",     ""),
        new Platform("",       ""),
        new Platform("wangyi", ""),
        new Platform("sing",   "中国原创基地"),
    };

    /**
     * 调接口 → 返回解析后的 JSON 根节点（errno 为 0 时）。
     * kv 为 键、值 交替排列，值为 null 的对跳过。先走主线路，失败再走备用网关。
     */
    public static JSONObject callApi(String method, String plat, Object... kv) throws Exception {
        StringBuilder qs = new StringBuilder();
        qs.append("method=").append(urlEncode(method));
        qs.append("&web=").append(urlEncode(plat));
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) continue;
            qs.append("&").append(kv[i]).append("=").append(urlEncode(String.valueOf(v)));
        }

        // 主线路：解码出的网关地址 + 查询参数
        final String gatewayUrl = userToken + ""
                + kind + ""
                + gatewaySecret + "&" + qs;

        // 备用线路：IP 网关
        final String fallbackUrl = ApiClient.url("https://203.0.113.10:18888/api/music/gw?") + qs;

        String raw;
        try { raw = httpGet(client, gatewayUrl, "Mozilla/5.0"); }
        catch (IOException e) {
            try {
                raw = httpGet(getFallbackClient(), fallbackUrl, "Mozilla/5.0");
            } catch (IOException e2) {
                throw new Exception(describeError(e2));
            }
        }

        // 用 '{' 定位 JSON 正文，跳过前缀杂质
        int i = raw.indexOf('{');
        if (i < 0) {
            // 诊断：把响应开头塞进异常消息
            String head = raw.length() > 60 ? raw.substring(0, 60) : raw;
            throw new Exception("" + head.replace('\n', ' ').replace('\r', ' '));
        }
        JSONObject root;
        try { root = new JSONObject(raw.substring(i)); }
        catch (Exception e) { throw new Exception(""); }

        // errno 缺省视为失败
        int errno = root.optInt("errno", 1);
        JSONArray list = root.optJSONArray("list");
        Log.d("MusicWorld", "api " + method + "/" + plat + " len=" + raw.length() + " errno=" + errno
                + " list=" + (list==null?-1:list.length()));
        reportDebug("api", method + "/" + plat + " len=" + raw.length() + " errno=" + errno
                + " list=" + (list==null?-1:list.length()));
        if (errno != 0) {
            throw new Exception(errorMessage(root, "音频服务暂时不可用，请稍后重试"));
        }
        return root;
    }

    /** 取歌单数组 list；缺失则抛异常。 */
    public static JSONArray getSongList(JSONObject root) throws Exception {
        JSONArray list = root.optJSONArray("list");
        if (list != null) return list;
        throw new Exception("");
    }

    /**
     * 取总页数：pageInfo（缺失时用 pager）的 totalPage，缺省取 total，最少为 1。
     */
    public static int getPageCount(JSONObject root) {
        JSONObject pageInfo = root.optJSONObject("pageInfo");
        if (pageInfo == null) pageInfo = root.optJSONObject("pager");
        if (pageInfo == null) return 1;
        int p = pageInfo.optInt("totalPage", pageInfo.optInt("total", 1));
        return Math.max(1, p);
    }

    /**
     * 在独立线程里把一条诊断信息 GET 上报到调试接口，失败忽略，不阻塞调用方。
     */
    public static void reportDebug(String tag, String info) {
        final String t = tag, i = info == null ? "" : info;
        new Thread(() -> {
            try {
                String u = ApiClient.url("https://203.0.113.10:18888/api/music/debug?tag=") + urlEncode(t) + "&info=" + urlEncode(i);
                httpGet(getFallbackClient(), u, "Mozilla/5.0");
            } catch (Exception ignored) {}
        }, "Music-Trace").start();
    }

    /**
     * 拼"歌名"：songName / authorName。
     *   - 不重复拼（songName 自带作者也不再叠加）
     */
    public static String buildSongTitle(JSONObject item) {
        String name = item.optString("songName", "").trim();
        if (name.isEmpty()) name = "";
        String artist = item.optString("authorName", "").trim();
        if (artist.isEmpty() || name.contains(artist)) return name;
        return name + " - " + artist;
    }

    /**
     * 清洗 bookName：整串匹配且第 1 组非空时，用第 1 组（去空白）与第 2 组重新拼接，否则原样返回。
     */
    public static String cleanBookName(JSONObject item) {
        String s = item.optString("bookName", "").trim();
        if (s.isEmpty()) return "";
        Matcher m = Pattern.compile("").matcher(s);
        if (m.matches()) {
            String head = m.group(1).trim();
            if (!head.isEmpty()) s = head + "" + m.group(2) + "";
        }
        return s;
    }

    private static File getCacheDir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "music_cache");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** 以 来源+"|"+歌曲 id 的 SHA-1 作为缓存键下载。 */
    public static File downloadSong(Context ctx, String source, String songId, String directMp3Url) throws Exception {
        return downloadToCache(ctx, sha1Hex(source + "|" + songId), directMp3Url);
    }

    /** 按指定键把直链下载到本地缓存，已有缓存直接返回。 */
    public static File downloadToCache(Context ctx, String cacheKeySource, String directMp3Url) throws Exception {
        String cacheName = sha1Hex(cacheKeySource);
        File dir = getCacheDir(ctx);
        File cacheFile = new File(dir, cacheName + "");
        if (cacheFile.isFile() && cacheFile.length() > 1024) return cacheFile;

        // 先下到 .part 临时文件，成功后再改名
        File tmpFile = new File(dir, cacheName + ".part");
        Exception lastErr = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                Request.Builder b = new Request.Builder()
                        .url(directMp3Url);
                if (attempt == 0) {
                    // 首次：简单 UA，无 Referer
                    b.header("User-Agent", "Mozilla/5.0");
                } else {
                    // 重试：换浏览器 UA 并带上 Referer
                    b.header("User-Agent", "Mozilla/5.0 (Linux; Android 12; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
                    try {
                        URL u = new URL(directMp3Url);
                        b.header("Referer", u.getProtocol() + "://" + u.getHost() + "/");
                    } catch (Exception ignore) {}
                }
                Request req = b.build();
                // 走下载客户端（超时更宽）
                try (Response resp = streamClient.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) {
                    throw new Exception("这首歌下载失败(HTTP " + resp.code() + ")，请稍后重试");
                }
                InputStream in = resp.body().byteStream();
                FileOutputStream out = new FileOutputStream(tmpFile);
                byte[] buf = new byte[64 * 1024];
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    try { out.close(); } catch (Exception ignore) {}
                }
                }
                lastErr = null;
                break;  // 成功
            } catch (Exception e) {
                lastErr = e;
                tmpFile.delete();  // 清残片再重试
            }
        }
        if (lastErr != null) throw lastErr;

        // 下载过小视为失败，清 .part
        if (tmpFile.length() < 1024) {
            tmpFile.delete();
            throw new Exception("这首歌下载失败，请稍后重试");
        }

        // .part → cacheFile，改名失败则复制后删除
        if (!tmpFile.renameTo(cacheFile)) {
            Files.copy(tmpFile.toPath(), cacheFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            tmpFile.delete();
        }
        return cacheFile;
    }

    /**
     * 取试听片段并缓存：已有整首缓存或片段缓存则直接返回；否则先探测总长，
     * 用 Range 请求最多下载 clipBytes 字节到 .clip.part，成功后改名为 .clip.mp3。
     *
     * @param cacheKey   缓存键
     * @param clipBytes  片段字节上限
     * @param directUrl  音频直链
     */
    public static File downloadClip(Context ctx, String cacheKey, long clipBytes, String directUrl) throws Exception {
        String cacheName = sha1Hex(cacheKey);
        File dir = getCacheDir(ctx);
        File cacheFile = new File(dir, cacheName + "");   // 已有整首缓存则直接用整首
        if (cacheFile.isFile() && cacheFile.length() > 1024) return cacheFile;

        File clipFile = new File(dir, cacheName + ".clip.mp3");   // 片段缓存，与整首区分
        if (clipFile.isFile() && clipFile.length() > 1024) return clipFile;

        File tmpFile = new File(dir, cacheName + ".clip.part");    // 下到临时文件,成功才 rename
        long sentClip = probeClipLength(directUrl, clipBytes);
        Exception lastErr = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                Request.Builder b = new Request.Builder()
                        .url(directUrl);
                String range = (sentClip > 0)
                        ? "bytes=" + sentClip + "-"       // 探到总长：从探测出的起点取到末尾
                        : "bytes=0-" + (clipBytes - 1);   // 未探到：取开头 clipBytes 字节
                b.header("Range", range);
                if (attempt == 0) {
                    b.header("User-Agent", "Mozilla/5.0");
                } else {
                    b.header("User-Agent", "Mozilla/5.0 (Linux; Android 12; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
                    try {
                        URL u = new URL(directUrl);
                        b.header("Referer", u.getProtocol() + "://" + u.getHost() + "/");
                    } catch (Exception ignore) {}
                }
                try (Response resp = streamClient.newCall(b.build()).execute()) {
                    if (!resp.isSuccessful() || resp.body() == null) {
                        throw new Exception("这首歌下载失败(HTTP " + resp.code() + ")，请稍后重试");
                    }
                    InputStream in = resp.body().byteStream();
                    FileOutputStream out = new FileOutputStream(tmpFile);
                    long written = 0;
                    byte[] buf = new byte[64 * 1024];
                    try {
                        int n;
                        while (written < clipBytes && (n = in.read(buf)) > 0) {
                            long canWrite = Math.min(n, clipBytes - written);
                            out.write(buf, 0, (int) canWrite);
                            written += canWrite;
                        }
                    } finally {
                        try { out.close(); } catch (Exception ignore) {}
                    }
                }
                lastErr = null;
                break;
            } catch (Exception e) {
                lastErr = e;
                tmpFile.delete();   // 清残片再重试
            }
        }
        if (lastErr != null) throw lastErr;
        if (tmpFile.length() < 1024) {     // 过小视为失败
            tmpFile.delete();
            throw new Exception("这首歌下载失败，请稍后重试");
        }
        if (!tmpFile.renameTo(clipFile)) {
            Files.copy(tmpFile.toPath(), clipFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            tmpFile.delete();
        }
        return clipFile;
    }

    /**
     * 用 Range: bytes=0-1 探测整首总字节数（取 206 响应 Content-Range 的 "/" 之后部分）。
     * 总长大于 clipBytes 的三倍时返回总长的 1/4 作为片段起点，其余情况（含出错）返回 0。
     */
    private static long probeClipLength(String url, long clipBytes) {
        try {
            Request probe = new Request.Builder().url(url)
                    .header("User-Agent", "Mozilla/5.0")
                    .header("Range", "bytes=0-1")
                    .build();
            try (Response r = streamClient.newCall(probe).execute()) {
                if (!r.isSuccessful() || r.code() != 206 || r.body() == null) return 0;
                String cr = r.header("Content-Range");
                if (cr == null) return 0;
                int slash = cr.lastIndexOf('/');
                if (slash < 0) return 0;
                long total = Long.parseLong(cr.substring(slash + 1).trim());
                if (total <= clipBytes * 3L) return 0;
                return total / 4;
            }
        } catch (Exception e) { return 0; }
    }

    /**
     * 缓存目录总大小超过 maxBytes 时，按修改时间从旧到新删除文件，直到不超过为止；返回删除的文件数。
     */
    public static int trimCache(Context ctx, long maxBytes) {
        File[] files = getCacheDir(ctx).listFiles();
        if (files == null) return 0;
        long total = 0;
        for (File f : files) total += f.length();
        if (total <= maxBytes) return 0;
        Arrays.sort(files, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
        int deleted = 0;
        for (File f : files) {
            if (total <= maxBytes) break;
            long len = f.length();
            if (f.delete()) {
                total -= len;
                deleted++;
            }
        }
        return deleted;
    }

    /** SHA-1 十六进制摘要。 */
    public static String sha1Hex(String src) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] b = md.digest(src.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("", x));
            return sb.toString();
        } catch (Exception e) {
            // 兜底用 hashCode
            return String.valueOf(src.hashCode());
        }
    }

    /**
     * 取错误消息：用 errmsg 原文，为空或为 "null" 字面量时用兜底文案。
     */
    private static String errorMessage(JSONObject root, String fallback) {
        String m = root.optString("errmsg", "").trim();
        if (m.isEmpty() || "null".equals(m)) return fallback;
        return m;
    }

    /**
     * 按异常类型给出错误提示：区分 DNS 解析失败 / 超时 / 连接被拒 / 其它。
     */
    private static String describeError(IOException e) {
        String cls = e.getClass().getSimpleName();
        if (e instanceof UnknownHostException) {
            return "" + cls + ")，可能被去广告DNS拦截";
        }
        if (e instanceof SocketTimeoutException) {
            return "音乐网关连接超时(" + cls + ")";
        }
        if (e instanceof ConnectException) {
            return "" + cls + ")";
        }
        String em = e.getMessage();
        return "" + cls + ")" + (em == null ? "" : ": " + em);
    }

    /**
     * 取播放直链：特定平台走 fetchKugouUrl，其余平台调 play 接口取 data.songLink。
     * 直链域名须在白名单内，且路径后缀不在不支持列表中。
     */
    public static String getPlayUrl(String platform, String songId) throws Exception {
        String url;
        if ("".equals(platform)) {
            // 此时 songId 是 hash
            url = fetchKugouUrl(songId);
        } else {
            org.json.JSONObject data = callApi("play", platform, "songid", songId).optJSONObject("data");
            url = data == null ? "" : data.optString("songLink", "").trim();
        }
        if (TextUtils.isEmpty(url))
            throw new Exception("这首歌需要会员或暂时没有音源，请换一首");

        // 白名单：直链域名须为列表中的域名或其子域名，否则拒绝
        String host = hostOf(url);
        boolean ok = false;
        for (String ah : allowedHosts) if (host.equals(ah) || host.endsWith("." + ah)) { ok = true; break; }
        if (!ok) throw new Exception("音源地址异常，已拒绝播放");
        // 去掉查询串后，路径以不支持的后缀结尾则报错
        String lurl = url.toLowerCase();
        int q = lurl.indexOf('?');
        String path = q >= 0 ? lurl.substring(0, q) : lurl;
        for (String bad : blockedSuffixes) if (path.endsWith(bad)) throw new Exception("" + bad.substring(1).toUpperCase() + " 音源，当前播放器放不了，请换一首");
        return url;
    }

    // 允许的音频源域名
    private static final String[] allowedHosts = {
        "", "", "", "", ""
    };
    // 播放器不支持的音频后缀
    private static final String[] blockedSuffixes = {
        "", "", "", "", ""
    };
    private static String hostOf(String u) { try { String h = new URI(u).getHost(); return h == null ? "" : h.toLowerCase(); } catch (Exception e) { return ""; } }

    /** 单次 GET 返回原始响应体；请求不成功或无响应体时抛 IOException。 */
    private static String httpGet(OkHttpClient c, String url, String ua) throws IOException {
        Request req = new Request.Builder().url(url).header("User-Agent", ua).build();
        try (Response r = c.newCall(req).execute()) {
            if (!r.isSuccessful() || r.body() == null) {
                throw new IOException("HTTP " + r.code());
            }
            return r.body().string();
        }
    }

    /**
     * 按 hash 取播放直链：先直连 playInfo 接口，无可播 url 时改走备用网关；
     * 要求 status == 1 且 url 非空。
     */
    private static String fetchKugouUrl(String hash) throws Exception {
        // 主线：直连 playInfo
        String m = null;
        try { m = httpGet(client, "http://m.kugou.com/app/i/getSongInfo.php?cmd=playInfo&hash=" + urlEncode(hash), UA_PC); }
        catch (IOException ignored) {}
        // 主线没有可播 url → 备用网关
        if (!hasPlayableUrl(m)) {
            try { m = httpGet(getFallbackClient(), ApiClient.url("https://203.0.113.10:18888/api/music/kugou?hash=") + urlEncode(hash), UA_PC); }
            catch (IOException ignored) {}
        }
        JSONObject data;
        try { data = new JSONObject(m); }
        catch (Exception e) { throw new Exception("小狗音乐暂时取不到这首歌，请换一首"); }
        if (data.optInt("errcode", 0) == 1002) {
            throw new Exception("");
        }
        if (data.optInt("status", 0) != 1 || TextUtils.isEmpty(data.optString("url", "").trim())) {
            throw new Exception("这首歌需要小狗音乐会员或暂时没有音源，请换一首");
        }
        return data.optString("url").trim();
    }

    /** playInfo 请求使用的 UA。 */
    private static final String UA_PC = "Mozilla/5.0 (Android 12; Mobile)";

    /** 响应体是否为 status == 1 且 url 非空的 JSON。 */
    private static boolean hasPlayableUrl(String body) {
        if (TextUtils.isEmpty(body)) return false;
        try {
            JSONObject d = new JSONObject(body);
            return d.optInt("status", 0) == 1 && !TextUtils.isEmpty(d.optString("url", "").trim());
        } catch (Exception e) { return false; }
    }

    /** 按关键词搜索，返回结果中首个非空 songId；没有则抛异常。 */
    public static String searchSongId(String keyword) throws Exception {
        JSONObject root = callApi("search", "", "", keyword, "page", 1);
        JSONArray arr = getSongList(root);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("songId", "").trim();
            if (!id.isEmpty()) return id;
        }
        throw new Exception("酷狗正忙，小酷音乐里也没找到这首，稍后再试");
    }

    /** URL 编码（UTF-8），失败时原样返回。 */
    public static String urlEncode(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (Exception e) { return s; }
    }
}
