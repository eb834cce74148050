/*
 * Keeps a playback history of audio files, newest first, as a JSON array under "items" in the
 * "audio_history" preferences, with at most 100 entries. An entry is keyed by web plus fileId.
 * addToHistory moves a replayed file to the front, getHistory drops unusable rows, and the two
 * remove methods rewrite the array without the matching entries. Each call reads, rebuilds and
 * writes the whole array, and any exception is swallowed, so the stored value stays unchanged.
 */
package com.lanterel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioHistory {
    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("audio_history", Context.MODE_PRIVATE);
    }

    /**
     * The new entry is put first, and the old entries follow in their order, skipping any with the
     * same key. For example, with [X, Y, Z] stored, playing Y again gives [Y, X, Z]. Null optional
     * fields are stored as "".
     */
    public static void addToHistory(Context ctx, String web, String site,
                                     String albumId, String albumTitle,
                                     String fileId, String title) {
        // web and fileId form the entry's key, so a call with either one blank stores nothing.
        if (web == null || web.trim().isEmpty()) {
            return;
        }
        if (fileId == null || fileId.trim().isEmpty()) {
            return;
        }
        try {
            JSONArray old = new JSONArray(sp(ctx).getString("items", "[]"));
            JSONArray array = new JSONArray();
            JSONObject first = new JSONObject();
            first.put("web", web.trim());
            first.put("siteName", site == null ? "" : site);
            first.put("albumId", albumId == null ? "" : albumId);
            first.put("albumTitle", albumTitle == null ? "" : albumTitle);
            first.put("fileId", fileId.trim());
            first.put("title", title == null ? "" : title);
            array.put(first);
            // The length check counts the new entry, so at most 99 old entries are kept; with 100
            // stored and a new file, the oldest entry is dropped.
            for (int i = 0; i < old.length() && array.length() < 100; i++) {
                JSONObject o = old.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                String oWeb = o.optString("web", "");
                String oFileId = o.optString("fileId", "");
                // The trimmed arguments are compared with the stored values as they are; entries
                // written by this method are already trimmed. Elements that are not objects are
                // dropped whenever the array is rewritten.
                if (!web.trim().equals(oWeb) || !fileId.trim().equals(oFileId)) {
                    array.put(o);
                }
            }
            sp(ctx).edit().putString("items", array.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rows whose trimmed web or fileId is empty are left out, and the returned keys are the
     * trimmed values.
     */
    public static List<HistoryItem> getHistory(Context ctx) {
        List<HistoryItem> list = new ArrayList<>();
        try {
            String json = sp(ctx).getString("items", "[]");
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                String web = o.optString("web", "").trim();
                String fileId = o.optString("fileId", "").trim();
                if (web.isEmpty() || fileId.isEmpty()) {
                    continue;
                }
                list.add(new HistoryItem(
                    web,
                    o.optString("siteName", ""),
                    o.optString("albumId", ""),
                    o.optString("albumTitle", ""),
                    fileId,
                    o.optString("title", "")
                ));
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * The comparison is exact and untrimmed. A null web or fileId matches nothing, so the array is
     * written back with only its non-object elements removed.
     */
    public static void removeHistoryItem(Context ctx, String web, String fileId) {
        try {
            JSONArray old = new JSONArray(sp(ctx).getString("items", "[]"));
            JSONArray array = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject o = old.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                String oWeb = o.optString("web", "");
                String oFileId = o.optString("fileId", "");
                if (web != null && web.equals(oWeb) && fileId != null && fileId.equals(oFileId)) {
                    continue;
                }
                array.put(o);
            }
            sp(ctx).edit().putString("items", array.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes every file of one album; both arguments must be non-blank, and their trimmed values
     * are compared with the stored values as they are.
     */
    public static void removeAlbumHistory(Context ctx, String web, String albumId) {
        if (web == null || web.trim().isEmpty() || albumId == null || albumId.trim().isEmpty()) {
            return;
        }
        try {
            JSONArray old = new JSONArray(sp(ctx).getString("items", "[]"));
            JSONArray array = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject o = old.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                String oWeb = o.optString("web", "");
                String oAlbumId = o.optString("albumId", "");
                if (web.trim().equals(oWeb) && albumId.trim().equals(oAlbumId)) {
                    continue;
                }
                array.put(o);
            }
            sp(ctx).edit().putString("items", array.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * An immutable copy of one history row as getHistory read it.
     */
    public static class HistoryItem {
        public final String web;
        public final String siteName;
        public final String albumId;
        public final String albumTitle;
        public final String fileId;
        public final String title;

        public HistoryItem(String web, String siteName, String albumId, String albumTitle, String fileId, String title) {
            this.web = web;
            this.siteName = siteName;
            this.albumId = albumId;
            this.albumTitle = albumTitle;
            this.fileId = fileId;
            this.title = title;
        }
    }
}
