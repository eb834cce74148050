/*
 * Stores favorite audio albums as one JSON array string under "list" in the "audio_fav"
 * preferences. Each public method reads the whole list through getFavorites, builds a new list and
 * writes it back whole through saveFavorites. An entry is identified by the pair web and albumId,
 * while site and title are only carried along. Nothing is cached, so every call parses the stored
 * string again.
 */
package com.lanterel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioFavorites {
    public static class FavoriteItem {
        public final String web;
        public final String site;
        public final String albumId;
        public final String title;

        public FavoriteItem(String web, String site, String albumId, String title) {
            this.web = web;
            this.site = site;
            this.albumId = albumId;
            this.title = title;
        }

    }

    /**
     * Using the application context means any caller's Context reaches the same preferences file
     * and no Activity is kept.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("audio_fav", Context.MODE_PRIVATE);
    }

    public static boolean isFavorite(Context ctx, String web, String albumId) {
        List<FavoriteItem> list = getFavorites(ctx);
        for (FavoriteItem item : list) {
            if (item.web.equals(web) && item.albumId.equals(albumId)) return true;
        }
        return false;
    }

    /**
     * Returns true when the album was added and false when it was removed. Every stored entry with
     * the same web and albumId is dropped, and a new entry goes at the end: with [A, B] stored,
     * toggling B leaves [A] and returns false, and toggling C gives [A, B, C] and returns true.
     */
    public static boolean toggleFavorite(Context ctx, String web, String site, String albumId, String title) {
        List<FavoriteItem> list = getFavorites(ctx);
        boolean isFav = false;
        List<FavoriteItem> newList = new ArrayList<>();
        for (FavoriteItem item : list) {
            if (item.web.equals(web) && item.albumId.equals(albumId)) {
                isFav = true;
            } else {
                newList.add(item);
            }
        }
        if (!isFav) {
            newList.add(new FavoriteItem(web, site, albumId, title));
        }
        saveFavorites(ctx, newList);
        return !isFav;
    }

    /**
     * Only the first matching entry is dropped, and the list is written only when something was
     * removed.
     */
    public static boolean removeFavorite(Context ctx, String web, String albumId) {
        List<FavoriteItem> list = getFavorites(ctx);
        List<FavoriteItem> newList = new ArrayList<>();
        boolean removed = false;
        for (FavoriteItem item : list) {
            if (!removed && item.web.equals(web) && item.albumId.equals(albumId)) {
                removed = true;
            } else {
                newList.add(item);
            }
        }
        if (removed) {
            saveFavorites(ctx, newList);
        }
        return removed;
    }

    /**
     * If the stored string fails to parse, the result is an empty list. Entries whose trimmed web
     * or albumId is empty are skipped, and an entry with no title gets a placeholder title.
     */
    public static List<FavoriteItem> getFavorites(Context ctx) {
        List<FavoriteItem> list = new ArrayList<>();
        try {
            String json = sp(ctx).getString("list", "[]");
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) continue;
                String web = o.optString("web", "").trim();
                String albumId = o.optString("albumId", "").trim();
                if (web.isEmpty() || albumId.isEmpty()) continue;
                list.add(new FavoriteItem(
                    web,
                    o.optString("site", ""),
                    albumId,
                    o.optString("title", "未命名专辑")
                ));
            }
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * org.json's put removes the key when the value is null, so a null title is read back as the
     * placeholder. apply() writes in the background, and a JSON failure saves nothing.
     */
    private static void saveFavorites(Context ctx, List<FavoriteItem> list) {
        try {
            JSONArray array = new JSONArray();
            for (FavoriteItem item : list) {
                JSONObject o = new JSONObject();
                o.put("web", item.web);
                o.put("site", item.site);
                o.put("albumId", item.albumId);
                o.put("title", item.title);
                array.put(o);
            }
            sp(ctx).edit().putString("list", array.toString()).apply();
        } catch (Exception ignored) {}
    }
}
