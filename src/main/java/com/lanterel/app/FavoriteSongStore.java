/*
 * Keeps favourite songs as one JSON array string in a private SharedPreferences file, identifying
 * a song by its web and songId pair. Every operation reads the whole list through getFavorites,
 * builds a new list and writes it back through saveFavorites. Nothing is cached, and entries keep
 * insertion order. Malformed entries are skipped on read, and read or write errors are swallowed.
 */
package com.lanterel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteSongStore {
    /**
     * Immutable entry; site and title are stored but play no part in matching.
     */
    public static class FavoriteSong {
        public final String web;
        public final String site;
        public final String songId;
        public final String title;

        public FavoriteSong(String web, String site, String songId, String title) {
            this.web = web;
            this.site = site;
            this.songId = songId;
            this.title = title;
        }
    }

    private static final String KEY_LIST = "list";

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("music_fav", Context.MODE_PRIVATE);
    }

    public static List<FavoriteSong> getFavorites(Context ctx) {
        List<FavoriteSong> out = new ArrayList<>();
        try {
            // A missing key reads as "[]". Unparsable stored text makes the method return an empty
            // list.
            String raw = getPrefs(ctx).getString(KEY_LIST, "[]");
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                // Entries whose trimmed web or songId is empty are dropped. site defaults to ""
                // and title to a placeholder.
                String web = o.optString("web", "").trim();
                String sid = o.optString("songId", "").trim();
                if (web.isEmpty() || sid.isEmpty()) {
                    continue;
                }
                out.add(new FavoriteSong(
                        web,
                        o.optString("site", ""),
                        sid,
                        o.optString("title", "未命名歌曲")));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static boolean contains(Context ctx, String web, String songId) {
        List<FavoriteSong> list = getFavorites(ctx);
        for (FavoriteSong s : list) {
            if (s.web.equals(web) && s.songId.equals(songId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every matching entry if any exist, otherwise appends one, and always writes. It
     * returns true when the song is now a favourite. For example, [A] toggled with A gives [] and
     * false; toggled with B it gives [A, B] and true.
     */
    public static boolean toggle(Context ctx, String web, String site, String songId, String title) {
        List<FavoriteSong> list = getFavorites(ctx);
        boolean exists = false;
        List<FavoriteSong> next = new ArrayList<>();
        for (FavoriteSong s : list) {
            if (s.web.equals(web) && s.songId.equals(songId)) {
                exists = true;
                continue;
            }
            next.add(s);
        }
        if (!exists) {
            next.add(new FavoriteSong(web, site, songId, title));
        }
        saveFavorites(ctx, next);
        return !exists;
    }

    /**
     * Unlike toggle, this drops only the first match, writes only when something was removed, and
     * returns whether it was.
     */
    public static boolean remove(Context ctx, String web, String songId) {
        List<FavoriteSong> list = getFavorites(ctx);
        List<FavoriteSong> next = new ArrayList<>();
        boolean removed = false;
        for (FavoriteSong s : list) {
            if (!removed && s.web.equals(web) && s.songId.equals(songId)) {
                removed = true;
                continue;
            }
            next.add(s);
        }
        if (removed) {
            saveFavorites(ctx, next);
        }
        return removed;
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences update at once, so a
     * following getFavorites already sees the new list.
     */
    private static void saveFavorites(Context ctx, List<FavoriteSong> list) {
        try {
            JSONArray arr = new JSONArray();
            for (FavoriteSong s : list) {
                JSONObject o = new JSONObject();
                o.put("web", s.web);
                o.put("site", s.site);
                o.put("songId", s.songId);
                o.put("title", s.title);
                arr.put(o);
            }
            getPrefs(ctx).edit().putString(KEY_LIST, arr.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}
