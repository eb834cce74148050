/*
 * Stores a local song list as a JSON array string under one key in the music_local preferences.
 * New entries are appended, so the stored array runs oldest first, and loading walks it backwards
 * to give newest first. Add and remove each read, change and rewrite the whole array.
 * scanMediaLibrary queries the system audio library and feeds each new file through addLocalTrack.
 * Every method swallows exceptions, so a parse or query failure yields an empty list, no change,
 * or the count reached so far.
 */
package com.lanterel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地音乐：仅存 path + title，持久化在 music_local。
 */
public class LocalMusic {

    private static final String KEY_LIST = "list";

    // ======================== 数据模型 ========================

    public static class LocalTrack {
        public final String path;
        public final String title;

        public LocalTrack(String path, String title) {
            this.path = path;
            this.title = title;
        }
    }

    // ======================== 公有 API ========================

    /** 加载本地歌曲列表（最后添加的在前）。 */
    public static List<LocalTrack> loadLocalTracks(Context context) {
        List<LocalTrack> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(getLocalMusicPrefs(context).getString(KEY_LIST, "[]"));
            // Reading from the end reverses insertion order. Non-object entries and entries with a
            // blank path are skipped, while an empty title is kept.
            for (int i = arr.length() - 1; i >= 0; i--) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) continue;
                String path = obj.optString("path", "").trim();
                if (path.isEmpty()) continue;
                list.add(new LocalTrack(path, obj.optString("title", "")));
            }
        } catch (Exception e) {
            // ignore
        }
        return list;
    }

    /** 添加本地歌曲；同 path 已存在时不重复添加。 */
    public static void addLocalTrack(Context context, String path, String title) {
        try {
            JSONArray arr = new JSONArray(getLocalMusicPrefs(context).getString(KEY_LIST, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                // The duplicate check is an exact string match on the stored path; the incoming
                // path is not trimmed here.
                if (obj != null && path.equals(obj.optString("path", ""))) return;
            }
            JSONObject obj = new JSONObject();
            obj.put("path", path);
            obj.put("title", title == null ? "" : title);
            // New tracks go at the end of the array, which loadLocalTracks returns first.
            arr.put(obj);
            getLocalMusicPrefs(context).edit().putString(KEY_LIST, arr.toString()).apply();
        } catch (Exception e) {
            // ignore
        }
    }

    /** 移除本地歌曲。 */
    public static void removeLocalTrack(Context context, String path) {
        try {
            JSONArray arr = new JSONArray(getLocalMusicPrefs(context).getString(KEY_LIST, "[]"));
            JSONArray newArr = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                // Every entry with that path is dropped, not only the first, and non-object
                // entries are dropped as well.
                if (obj != null && !path.equals(obj.optString("path", ""))) newArr.put(obj);
            }
            getLocalMusicPrefs(context).edit().putString(KEY_LIST, newArr.toString()).apply();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 扫描系统媒体库，把手机里已有的音乐写入本地音乐，存入 music_local。
     * 需已授予读取音频权限。去重按 path。
     * @return 本次新增条数
     */
    public static int scanMediaLibrary(Context context) {
        Set<String> existing = new HashSet<>();
        // Paths already stored are collected once, so each media row can be checked without
        // rereading preferences.
        for (LocalTrack t : loadLocalTracks(context)) existing.add(t.path);
        int added = 0;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION
        };
        // Only rows flagged as music that last at least 30000 ms (30 seconds) are returned.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">=30000";
        String sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, null, sortOrder);
            if (cursor == null) return added;
            int colData = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            int colTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            while (cursor.moveToNext()) {
                String path = cursor.getString(colData);
                if (path == null || path.trim().isEmpty()) continue;
                path = path.trim();
                if (existing.contains(path)) continue;
                // Rows whose file is no longer on disk are skipped.
                if (!new File(path).exists()) continue;
                String title = cursor.getString(colTitle);
                if (title == null || title.trim().isEmpty()) {
                    // Falls back to the file name without its extension. For example, song.mp3
                    // gives song, while .hidden has its dot at index 0 and is kept whole.
                    title = new File(path).getName();
                    int dot = title.lastIndexOf('.');
                    if (dot > 0) title = title.substring(0, dot);
                }
                // Each addition rewrites the whole preference list. Adding the path to existing
                // keeps a path repeated within one scan from being counted twice.
                addLocalTrack(context, path, title.trim());
                existing.add(path);
                added++;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (cursor != null) {
                // The cursor is closed even when the loop throws; a failure while closing is
                // ignored.
                try { cursor.close(); } catch (Exception e) {}
            }
        }
        return added;
    }

    // ======================== 内部工具 ========================

    private static SharedPreferences getLocalMusicPrefs(Context context) {
        // Going through the application context gives the same preferences file whatever context
        // the caller passes.
        return context.getApplicationContext().getSharedPreferences(
                "music_local", Context.MODE_PRIVATE);
    }
}
