package com.lanterel.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * 听书接口：经 MusicApi 的同一网关取分类、书目与章节，音频与歌曲共用下载缓存。
 */
public final class AudioApi {

    /** 听书站点：name 为接口线路参数，displayName 为显示名。 */
    public static class Provider {
        public final String name, displayName;
        public Provider(String name, String displayName) { this.name = name; this.displayName = displayName; }
    }

    public static final Provider[] providers = {
        new Provider("ximalaya", "喜马拉雅"),
    };

    public static JSONObject callApi(String method, String site, Object... kv) throws Exception {
        return MusicApi.callApi(method, site, kv);
    }

    /** 取条目数组 list；缺失时给空数组。 */
    public static JSONArray optTrackList(JSONObject root) {
        JSONArray list = root == null ? null : root.optJSONArray("list");
        return list == null ? new JSONArray() : list;
    }

    public static int getPageCount(JSONObject root) {
        return MusicApi.getPageCount(root);
    }

    /** 分类 id 本身是一段已编码的查询串（带 = 或 %）时为 true。 */
    public static boolean isEncodedQuery(String cateId) {
        return cateId.contains("=") || cateId.contains("%");
    }

    public static String buildFileParam(String albumId) {
        return albumId == null ? "" : albumId.trim();
    }

    /** 章节名：fileName，缺省 songName。 */
    public static String extractFileName(JSONObject item) {
        String name = item.optString("fileName", "").trim();
        if (name.isEmpty()) name = item.optString("songName", "").trim();
        return name.isEmpty() ? "未命名章节" : name;
    }

    /** 书名：albumName，缺省清洗后的 bookName；有作者时拼上作者。 */
    public static String buildAlbumTitle(JSONObject item) {
        String name = item.optString("albumName", "").trim();
        if (name.isEmpty()) name = MusicApi.cleanBookName(item);
        if (name.isEmpty()) name = "未命名";
        String author = item.optString("authorName", "").trim();
        return author.isEmpty() || name.contains(author) ? name : name + " - " + author;
    }

    public static String resolvePlayUrl(String source, String fileId) throws Exception {
        return MusicApi.getPlayUrl(source, fileId);
    }

    private static String cacheKey(String source, String fileId) {
        return "book|" + source + "|" + fileId;
    }

    /** 已下载完整的章节缓存文件，没有时为 null。 */
    public static File findCachedAudio(Context ctx, String source, String fileId) {
        File f = new File(new File(ctx.getFilesDir(), "music_cache"), MusicApi.sha1Hex(cacheKey(source, fileId)));
        return f.isFile() && f.length() > 1024 ? f : null;
    }

    public static File downloadAudio(Context ctx, String source, String fileId, String url) throws Exception {
        return MusicApi.downloadToCache(ctx, cacheKey(source, fileId), url);
    }

    public static int trimCache(Context ctx, long maxBytes) {
        return MusicApi.trimCache(ctx, maxBytes);
    }
}
