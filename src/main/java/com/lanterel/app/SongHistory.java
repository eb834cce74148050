/*
 * Keeps up to 50 recently played songs as a JSON array string in the music_history preferences,
 * newest first. addHistory and removeHistory both load the parsed list, build a new list and
 * rewrite the whole array, so the stored order is the display order. An entry is identified by its
 * web key and song id together. The site field is a display label resolved when the entry is
 * written.
 */
package com.lanterel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 播放历史：只存歌曲（站点、歌曲 id、歌名），持久化在 music_history。
 * 写入时若同站同 id 已在历史中则先移到最顶；列表顶部即最近写入的歌。
 */
public class SongHistory {

    /**
     * The cap is applied on every write, and entries beyond it are dropped from the end.
     */
    private static final int MAX_HISTORY = 50;
    private static final String KEY_LIST = "list";

    // ======================== 数据模型 ========================

    public static class SongEntry {
        public final String web;
        public final String site;
        public final String songId;
        public final String title;

        public SongEntry(String web, String site, String songId, String title) {
            this.web = web;
            this.site = site;
            this.songId = songId;
            this.title = title;
        }
    }

    // ======================== 公有 API ========================

    /** 加载播放历史列表（顶部为最近一首）。 */
    public static List<SongEntry> loadHistory(Context context) {
        List<SongEntry> list = new ArrayList<>();
        try {
            SharedPreferences prefs = getHistoryPrefs(context);
            JSONArray arr = new JSONArray(prefs.getString(KEY_LIST, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) continue;
                String web = obj.optString("web", "").trim();
                String songId = obj.optString("songId", "").trim();
                // Objects missing web or songId are skipped here, so they vanish at the next
                // rewrite.
                if (web.isEmpty() || songId.isEmpty()) continue;
                list.add(new SongEntry(
                        web,
                        obj.optString("site", ""),
                        songId,
                        obj.optString("title", "未命名歌曲")
                ));
            }
        } catch (Exception e) {
            // ignore
        }
        return list;
    }

    /** 将一首歌曲写入播放历史。若同站同 id 已存在，则移到列表顶部；最多保留 MAX_HISTORY 条。 */
    public static void addHistory(Context context, String web, String songId, String title) {
        if (web == null || web.trim().isEmpty() || songId == null || songId.trim().isEmpty()) return;
        try {
            String id = songId.trim();
            String name = title == null || title.trim().isEmpty() ? "未命名歌曲" : title.trim();
            // The label is stored with the entry rather than looked up again when loading.
            String site = resolveSiteName(web);
            SongEntry entry = new SongEntry(web, site, id, name);
            List<SongEntry> current = loadHistory(context);
            List<SongEntry> updated = new ArrayList<>();
            // The new entry goes first, and the loop skips any older copy with the same web and
            // id. A replayed song therefore moves to the top without growing the list.
            updated.add(entry);
            for (SongEntry s : current) {
                if (s.web.equals(web) && s.songId.equals(id)) continue;
                updated.add(s);
            }
            while (updated.size() > MAX_HISTORY) updated.remove(updated.size() - 1);
            JSONArray arr = new JSONArray();
            for (SongEntry s : updated) {
                JSONObject obj = new JSONObject();
                obj.put("web", s.web);
                obj.put("site", s.site);
                obj.put("songId", s.songId);
                obj.put("title", s.title);
                arr.put(obj);
            }
            getHistoryPrefs(context).edit().putString(KEY_LIST, arr.toString()).apply();
        } catch (Exception e) {
            // ignore
        }
    }

    /** 删除历史中匹配 web + songId 的第一条记录；有删除时返回 true。 */
    public static boolean removeHistory(Context context, String web, String songId) {
        if (web == null || songId == null) return false;
        try {
            List<SongEntry> current = loadHistory(context);
            List<SongEntry> updated = new ArrayList<>();
            boolean removed = false;
            for (SongEntry s : current) {
                // Only the first match is removed; once the flag is set, later duplicates are
                // kept.
                if (!removed && s.web.equals(web) && s.songId.equals(songId)) {
                    removed = true;
                    continue;
                }
                updated.add(s);
            }
            // Nothing is written when no entry matched.
            if (!removed) return false;
            JSONArray arr = new JSONArray();
            for (SongEntry s : updated) {
                JSONObject obj = new JSONObject();
                obj.put("web", s.web);
                obj.put("site", s.site);
                obj.put("songId", s.songId);
                obj.put("title", s.title);
                arr.put(obj);
            }
            getHistoryPrefs(context).edit().putString(KEY_LIST, arr.toString()).apply();
            return true;
        } catch (Exception e) {
            // A failure while building or saving the JSON reports false.
            return false;
        }
    }

    // ======================== 内部工具 ========================

    private static SharedPreferences getHistoryPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                "music_history", Context.MODE_PRIVATE);
    }

    /**
     * Maps a platform key to its label from MusicApi.platforms. An unknown key is returned as is,
     * and null becomes an empty string.
     */
    private static String resolveSiteName(String web) {
        if (web != null) {
            for (MusicApi.Platform p : MusicApi.platforms) {
                if (web.equals(p.key)) return p.label;
            }
        }
        return web != null ? web : "";
    }
}
