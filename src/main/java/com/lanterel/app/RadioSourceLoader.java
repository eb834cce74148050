/*
 * Builds and walks a tree of radio sources fetched over HTTP. buildDefaultEntries supplies the
 * top-level root, dir and text entries without network access. loadEntries fetches an entry's url
 * and parses it according to the entry's type: a directory listing becomes text entries, a text
 * playlist becomes stations, and JSON rows move one level down the chain root, group, dates,
 * programs, station. resolveStations turns a station into playable http(s) URLs, refetching a live
 * station's origin list for fresh addresses and keeping the cached ones when that fails. All
 * requests share one OkHttpClient and run synchronously, so callers must keep them off the Android
 * main thread.
 */
package com.lanterel.app;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

public final class RadioSourceLoader {

    /**
     * One node of the source tree. type decides how loadEntries parses url; station entries carry
     * empty url and hold playable addresses in urls, while originKind and originUrl record the
     * list they came from so resolveStations can reload it.
     */
    public static class StationEntry {
        public final String type;     // root/group/dates/programs/station/dir/text
        public final String name;
        public final String url;
        public final String provider; // qingting/yunting/ximalaya/replay/yunting_replay
        public final boolean live;
        public final String originKind;
        public final String originUrl;
        public final List<String> urls;

        public StationEntry(String type, String name, String url,
                            String provider, boolean live,
                            String originKind, String originUrl,
                            List<String> urls) {
            this.type = type;
            this.name = name;
            this.url = url;
            this.provider = provider;
            this.live = live;
            this.originKind = originKind;
            this.originUrl = originUrl;
            // A null list becomes an empty one, so urls is never null.
            this.urls = urls != null ? urls : new ArrayList<String>();
        }

        public boolean isStation() {
            return "station".equals(type);
        }
    }

    // ===== 加密基建 =====
    private static final byte[] xorKey = "".getBytes();
    private static final String baseUrl = decodeString("");
    private static final String mediaRoot = decodeString("");

    /**
     * Expects an even-length hex string; an odd trailing character is ignored and a non-hex pair
     * throws NumberFormatException.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Converts hex pairs to bytes and XORs byte i with xorKey[i % key length], repeating the key
     * cyclically, then builds a String with the platform default charset.
     */
    private static String decodeString(String encrypted) {
        byte[] encryptedBytes = hexToBytes(encrypted);
        byte[] decrypted = new byte[encryptedBytes.length];
        for (int i = 0; i < encryptedBytes.length; i++) {
            decrypted[i] = (byte) (encryptedBytes[i] ^ xorKey[i % xorKey.length]);
        }
        return new String(decrypted);
    }

    /**
     * Connect is capped at 10 s and each read at 20 s, and the whole call, redirects included, at
     * 25 s.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(20L, TimeUnit.SECONDS)
            .callTimeout(25L, TimeUnit.SECONDS)
            .build();

    /**
     * Matches a whole playlist line shaped like name#tag@http-url, with an optional leading '#':
     * group 1 is the name, group 2 is skipped, and group 3 is the URL up to the first whitespace.
     */
    private static final Pattern stationLinePattern = Pattern.compile(
            "#?([^#]+)#([^@]+)@(https?://\\S+)");
    private static final Pattern entityPattern = Pattern.compile("");

    public static List<String> resolveStations(StationEntry entry) throws Exception {
        List<String> urls = entry.urls;
        // Only live stations with an origin URL are refreshed; replay programs are created with
        // live false and always use their cached urls.
        if ("station".equals(entry.type) && entry.live &&
                entry.originUrl != null && !entry.originUrl.isEmpty()) {
            try {
                // Reloads the origin list as an entry of type originKind; the first station there
                // with the same name and at least one URL replaces the cached list.
                List<StationEntry> baseEntries = loadEntries(new StationEntry(
                        entry.originKind, "", entry.originUrl,
                        entry.provider, entry.live, "", "", null));
                for (StationEntry baseEntry : baseEntries) {
                    if (baseEntry.isStation() && baseEntry.name.equals(entry.name)
                            && !baseEntry.urls.isEmpty()) {
                        urls = baseEntry.urls;
                        break;
                    }
                }
            } catch (Exception e) {
                // 刷新失败就用缓存 urls
            }
        }
        List<String> candidates = new ArrayList<>();
        if (urls != null) {
            for (String raw : urls) {
                String url = raw.replace("", "&").replace("&#38;", "&").replace("", "&");
                // URLs under an /api/ path are followed through resolveRedirect to the address
                // they end up at.
                if (url.contains("") && url.contains("/api/")) {
                    url = resolveRedirect(url);
                }
                // Anything that is still not http(s) is dropped, so the result can be empty but is
                // never null.
                if (isHttpUrl(url)) {
                    candidates.add(url);
                }
            }
        }
        return candidates;
    }

    /**
     * 校验 URL 是否以 http:// 或 https:// 开头。
     */
    private static boolean isHttpUrl(String url) {
        // The check is case-insensitive and ignores surrounding whitespace, but callers keep the
        // untrimmed string.
        if (url == null) return false;
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static List<StationEntry> loadEntries(StationEntry entry) throws Exception {
        // The body is fetched before dispatching on type; every type other than text and dir,
        // namely root, group, dates and programs, goes to the JSON parser.
        String content = fetchText(entry.url);
        if ("text".equals(entry.type)) {
            return parseTextPlaylist(content, entry.provider, entry.live, entry.url);
        }
        if ("dir".equals(entry.type)) {
            return parseDirListing(content, entry.url, entry.provider, entry.live);
        }
        return parseStations(content, entry);
    }

    // ===== 默认入口 =====
    public static List<StationEntry> buildDefaultEntries() {
        // The top-level menu, in display order: live platform roots, the replay root, two
        // directory listings, one text list, then one text entry per category.
        List<StationEntry> entries = new ArrayList<>();

        // 1. 平台直播
        entries.add(new StationEntry("root", "",
                baseUrl + "", "qingting", true, "", "", null));
        entries.add(new StationEntry("root", "",
                baseUrl + "云听/index.php?url=&n=1",
                "yunting", true, "", "", null));
        entries.add(new StationEntry("root", "",
                baseUrl + "", "ximalaya", true, "", "", null));

        // 2. 回放
        entries.add(new StationEntry("root", "",
                baseUrl + "", "replay", false, "", "", null));

        // 3. 目录列表
        entries.add(new StationEntry("dir", "",
                mediaRoot + "音乐视频/收音机/上传到/地区广播/", "",
                true, "", "", null));
        entries.add(new StationEntry("dir", "",
                mediaRoot + "音乐视频/收音机/上传到/基德FM/", "",
                true, "", "", null));

        // 4. 文本列表
        entries.add(new StationEntry("text", "",
                mediaRoot + "", "", true, "", "", null));

        String[] catNames = {
                "", "", "",
                "", "", "",
                "", "", "",
                "", ""
        };
        // Each category name serves both as the entry's label and as its .txt file name in the
        // category folder.
        for (String name : catNames) {
            entries.add(new StationEntry("text", name,
                    mediaRoot + "音乐视频/收音机/上传到/广播分类/" + name + ".txt",
                    "", true, "", "", null));
        }

        return entries;
    }

    // ===== 解析器 =====

    private static String fetchText(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0")
                .header("Accept", "application/json,text/plain,*/*")
                .build();
        // execute() blocks the calling thread until the response or a timeout.
        Response response = httpClient.newCall(request).execute();
        try {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            // contentLength is -1 when the server sends no length, so this check only rejects a
            // declared size above 8 MiB; a body of unknown length is read and then rejected above
            // 12M characters.
            long contentLength = response.body().contentLength();
            if (contentLength > 8 * 1024 * 1024L) {
                throw new IOException("" + contentLength / 1024 + "");
            }
            String body = response.body().string();
            if (body.length() > 12 * 1024 * 1024) {
                throw new IOException("响应过大(无长度)");
            }
            return body;
        } finally {
            // Closing in finally releases the connection even when a size or status check throws.
            response.close();
        }
    }

    // 从文本中最多取 20 个 JSON 对象，收集其 data 或 rows 数组里的对象
    private static List<JSONObject> parseJsonRows(String raw) {
        List<JSONObject> rows = new ArrayList<>();
        // Scans successive '{' positions, parsing at most 20 objects and collecting at most 3000
        // rows in total.
        int idx = raw.indexOf('{'), round = 0;
        while (idx >= 0 && round++ < 20) {
            int end = findJsonObjectEnd(raw, idx);
            if (end < 0) break;
            try {
                JSONObject root = new JSONObject(raw.substring(idx, end + 1));
                Object data = root.opt("data");
                // A data array is preferred, and rows is used only when data is missing or not an
                // array.
                if (!(data instanceof JSONArray)) data = root.opt("rows");
                if (data instanceof JSONArray) {
                    JSONArray arr = (JSONArray) data;
                    for (int i = 0; i < arr.length() && rows.size() < 3000; i++) {
                        JSONObject item = arr.optJSONObject(i);
                        if (item != null) rows.add(item);
                    }
                }
            } catch (Exception ignored) {}
            // The search resumes after the matched '}', so objects nested inside one already
            // parsed are not scanned again; an object that fails to parse is skipped the same way.
            idx = raw.indexOf('{', end + 1);
        }
        return rows;
    }

    // 返回与 start 处 '{' 配对的 '}' 下标，跳过字符串内的括号；找不到返回 -1
    private static int findJsonObjectEnd(String raw, int start) {
        boolean inStr = false, esc = false;
        int depth = 0;
        // depth counts braces outside string literals only, and a backslash hides the next
        // character; for {"a":"}"} the quoted brace is ignored and the index of the last '}' is
        // returned.
        for (int i = start; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (inStr) {
                if (esc) { esc = false; continue; }
                if (c == '\\') { esc = true; continue; }
                if (c == '"') inStr = false;
                continue;
            }
            if (c == '"') inStr = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i;
        }
        return -1;
    }

    /**
     * pairs is a flat key, value, key, value array, and a trailing key without a value is dropped.
     * Each part is form-encoded as UTF-8, so a space becomes '+', with raw text as the fallback.
     */
    private static String encodeQuery(String[] pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (i > 0) sb.append('&');
            try {
                sb.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            } catch (Exception ignored) {
                sb.append(pairs[i]).append('=').append(pairs[i + 1]);
            }
        }
        return sb.toString();
    }

    /**
     * Each JSON row becomes a child one level below parent: root gives group, group gives dates or
     * station, dates gives programs, programs gives station. Rows with an empty name are skipped,
     * and provider and live are inherited except where set below.
     */
    private static List<StationEntry> parseStations(String raw, StationEntry parent) throws Exception {
        List<StationEntry> result = new ArrayList<>();
        for (JSONObject item : parseJsonRows(raw)) {
            String name = optTrimmed(item, "");
            String url = optTrimmed(item, "url");
            if (name.isEmpty() || name.contains("")) continue;

            String type = parent.type, provider = parent.provider;
            boolean live = parent.live;

            if ("root".equals(type)) {
                // One specially named replay row becomes a yunting_replay group, which switches
                // the subtree to that provider's paths and its uid field.
                if ("replay".equals(provider) && "".equals(name)) {
                    result.add(new StationEntry("group", name,
                            baseUrl + "云听/index1.php?url=0&n=1",
                            "yunting_replay", false, "", "", null));
                } else {
                    String path = providerPath(provider) + "/index1.php?"
                            + encodeQuery(new String[]{"url", url, "", "1"});
                    result.add(new StationEntry("group", name,
                            baseUrl + path, provider, live, "", "", null));
                }
            } else if ("group".equals(type)) {
                if ("replay".equals(provider)) {
                    String path = providerPath(provider) + "/index2.php?"
                            + encodeQuery(new String[]{"url", url});
                    result.add(new StationEntry("dates", name, baseUrl + path, provider, live, "", "", null));
                } else if ("yunting_replay".equals(provider)) {
                    String path = providerPath(provider) + "/index3.php?"
                            + encodeQuery(new String[]{"url", optTrimmed(item, "uid")});
                    result.add(new StationEntry("dates", name, baseUrl + path, provider, live, "", "", null));
                } else if (isHttpUrl(url)) {
                    // Groups of non-replay providers list stations directly; the group kind and
                    // parent url are kept so resolveStations can reload this list.
                    result.add(new StationEntry("station", name, "", provider, live, type, parent.url,
                            toSingleList(url)));
                }
            } else if ("dates".equals(type)) {
                String path;
                if ("yunting_replay".equals(provider)) {
                    path = providerPath(provider) + "/index2.php?"
                            + encodeQuery(new String[]{"url", optTrimmed(item, "uid"), "", url});
                } else {
                    path = providerPath(provider) + "/index3.php?"
                            + encodeQuery(new String[]{
                            "", optTrimmed(item, ""),
                            "", url, "",
                            optTrimmed(item, "").isEmpty() ? "1" : optTrimmed(item, "")});
                }
                // Program listings are replays, so live is forced to false from here down.
                result.add(new StationEntry("programs", name, baseUrl + path, provider, false, "", "", null));
            } else if ("programs".equals(type) && isHttpUrl(url)) {
                result.add(new StationEntry("station", name, "", provider, false, "programs", parent.url,
                        toSingleList(url)));
            }
        }
        return result;
    }

    private static List<StationEntry> parseDirListing(String raw, String baseUrl, String provider, boolean live) {
        List<StationEntry> result = new ArrayList<>();
        // A trailing slash is added so root plus a file name forms the child's URL.
        String root = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        for (String line : raw.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String lower = line.toLowerCase();
            // Only .list and .txt lines are kept, and the name loses its extension; dot > 0 keeps
            // names that begin with a dot whole. Both extensions become text entries and are
            // parsed as playlists.
            if (lower.endsWith(".list") || lower.endsWith(".txt")) {
                String name = line.replaceFirst("", "");
                int dot = name.lastIndexOf('.');
                if (dot > 0) name = name.substring(0, dot);
                name = name.trim();
                if (!name.isEmpty()) {
                    result.add(new StationEntry("text", name, root + line, provider, live, "", "", null));
                }
            }
        }
        return result;
    }

    private static List<StationEntry> parseTextPlaylist(String raw, String provider,
                                                         boolean live, String parentUrl) {
        List<StationEntry> result = new ArrayList<>();
        // Splitting on \n and trimming also strips a \r left by CRLF line endings.
        for (String line : raw.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            Matcher m = stationLinePattern.matcher(line);
            if (m.matches()) {
                String name = m.group(1).trim()
                        .replaceFirst("", "").trim();
                if (name.endsWith("")) name = name.substring(0, name.length() - 3).trim();
                name = unescapeEntities(name);
                List<String> urls = new ArrayList<>();
                urls.add(m.group(3).trim());
                // The playlist URL is recorded as the origin, so resolveStations refetches this
                // playlist for live stations.
                result.add(new StationEntry("station", name, "", provider, live, "text", parentUrl, urls));
            } else if (isHttpUrl(line) && !result.isEmpty()) {
                // 单独一行的地址追加到上一个电台
                StationEntry last = result.remove(result.size() - 1);
                // Addresses keep their order: the matched URL first, then each bare line. A
                // station line followed by two bare URL lines yields one station with three URLs;
                // bare lines before any station line are ignored.
                List<String> merged = new ArrayList<>(last.urls);
                merged.add(line);
                result.add(new StationEntry("station", last.name, "", last.provider,
                        last.live, last.originKind, last.originUrl, merged));
            }
        }
        return result;
    }

    /**
     * Maps each known provider to its path segment under baseUrl; any other string is returned
     * unchanged and used as the path itself.
     */
    private static String providerPath(String provider) {
        if ("qingting".equals(provider)) return "";
        if ("yunting".equals(provider)) return "";
        if ("ximalaya".equals(provider)) return "";
        if ("replay".equals(provider)) return "";
        if ("yunting_replay".equals(provider)) return "";
        return provider;
    }

    /**
     * OkHttp follows redirects by default, so response.request() is the final request. Its URL is
     * returned unless it still has an /api/ path; a non-2xx status or any exception returns the
     * input.
     */
    private static String resolveRedirect(String apiUrl) {
        try {
            Request request = new Request.Builder()
                    .url(apiUrl)
                    .header("User-Agent", "Mozilla/5.0")
                    .build();
            Response response = httpClient.newCall(request)
                    .execute();
            try {
                if (!response.isSuccessful()) return apiUrl;
                String url = response.request().url().toString();
                return url.contains("/api/") ? apiUrl : url;
            } finally {
                response.close();
            }
        } catch (Exception e) { return apiUrl; }
    }

    private static List<String> toSingleList(String url) {
        List<String> list = new ArrayList<>();
        list.add(url);
        return list;
    }

    /**
     * Missing keys yield "", and values come back trimmed.
     */
    private static String optTrimmed(JSONObject obj, String key) {
        String v = obj.optString(key, "");
        return v == null ? "" : v.trim();
    }

    /**
     * Each pattern match is parsed as a decimal code point, or as hex after its first character,
     * and replaced by that character; a match that fails to parse is left as it was. Entity text
     * such as &quot; and &#39; is then replaced.
     */
    private static String unescapeEntities(String s) {
        if (s == null || s.indexOf('&') < 0) return s;
        Matcher m = entityPattern.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String ent = m.group(1);
            try {
                int cp;
                if (!ent.startsWith("") && !ent.startsWith("")) {
                    cp = Integer.parseInt(ent);
                } else {
                    cp = Integer.parseInt(ent.substring(1), 16);
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(cp))));
            } catch (Exception e) {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
            }
        }
        m.appendTail(sb);
        return sb.toString()
                .replace("", "&").replace("", "<").replace("", ">")
                .replace("&quot;", "\"").replace("&#39;", "'");
    }

    /**
     * 返回默认入口列表，不联网。
     */
    public static List<StationEntry> getDefaultEntries() {
        // Only builds the default list, with no network access.
        return buildDefaultEntries();
    }
}
