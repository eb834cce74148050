/*
 * Keeps a most-recent-first listening history as one JSON array string under the key "items" in
 * the private "radio_history" SharedPreferences file. saveItem rebuilds that array with the new
 * entry first, drops older entries with the same title and caps the result at 100. removeItem
 * rebuilds it without the matching title, and loadItems parses it back into HistoryItem objects.
 * Each call reads the whole array and the writers replace it in one piece. Every failure,
 * including malformed stored JSON, is swallowed.
 */
package com.lanterel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收听历史记录 — 存储最近收听过的电台/频道。
 * 使用 SharedPreferences，最多保留 100 条。
 */
public class RadioHistory {

    /**
     * One stored history entry as read back by loadItems; title is the key that saveItem and
     * removeItem match on.
     */
    public static class HistoryItem {
        public final String title;
        public final String provider;
        public final boolean live;
        public final String originKind;
        public final String originUrl;
        public final List<String> urls;

        public HistoryItem(String title, String provider, boolean live,
                           String originKind, String originUrl, List<String> urls) {
            this.title = title;
            this.provider = provider;
            this.live = live;
            this.originKind = originKind;
            this.originUrl = originUrl;
            // A null list becomes an empty one, so callers can iterate urls without a null check;
            // a non-null list is kept as passed.
            this.urls = urls != null ? urls : new ArrayList<String>();
        }
    }

    /**
     * 保存一条收听记录。如果已存在相同的 title 则移到最前面。
     */
    public static void saveItem(Context context, String title, String provider,
                                boolean live, String originKind, String originUrl,
                                List<String> urls) {
        // Blank titles are ignored because the title is the only identity used for de-duplication
        // and removal.
        if (title == null || title.trim().isEmpty()) return;
        try {
            SharedPreferences prefs = getPrefs(context);
            // A missing key yields "[]", so the first save starts from an empty history.
            JSONArray existing = new JSONArray(prefs.getString("items", "[]"));

            // 构建新项
            JSONArray result = new JSONArray();
            JSONObject newItem = new JSONObject();
            // The title is stored trimmed, and the duplicate check below also uses the trimmed
            // form, so saving "  News " replaces an existing "News".
            newItem.put("title", title.trim());
            newItem.put("provider", provider != null ? provider : "");
            newItem.put("live", live);
            newItem.put("originKind", originKind != null ? originKind : "");
            newItem.put("originUrl", originUrl != null ? originUrl : "");
            JSONArray urlArray = new JSONArray();
            if (urls != null) {
                for (String u : urls) {
                    // Null and blank URLs are dropped; the rest are stored trimmed.
                    if (u != null && !u.trim().isEmpty()) urlArray.put(u.trim());
                }
            }
            newItem.put("urls", urlArray);
            // The new item goes in first, which is what keeps the list newest-first.
            result.put(newItem);

            // 添加旧项（排除同名）
            for (int i = 0; i < existing.length() && result.length() < 100; i++) {
                JSONObject old = existing.optJSONObject(i);
                // Skipping same-title entries moves a re-saved item to the front instead of
                // duplicating it; elements that are not objects are dropped.
                if (old != null && !title.trim().equals(old.optString("title", ""))) {
                    result.put(old);
                }
            }

            prefs.edit().putString("items", result.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * 读取所有收听历史记录。
     */
    public static List<HistoryItem> loadItems(Context context) {
        List<HistoryItem> items = new ArrayList<>();
        try {
            SharedPreferences prefs = getPrefs(context);
            JSONArray arr = new JSONArray(prefs.getString("items", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject entry = arr.optJSONObject(i);
                if (entry == null) continue;
                // Entries with a blank title are skipped, matching the rule saveItem enforces.
                String title = entry.optString("title", "").trim();
                if (title.isEmpty()) continue;
                List<String> urls = new ArrayList<>();
                JSONArray urlArr = entry.optJSONArray("urls");
                if (urlArr != null) {
                    for (int j = 0; j < urlArr.length(); j++) {
                        String u = urlArr.optString(j, "").trim();
                        if (!u.isEmpty()) urls.add(u);
                    }
                }
                // Missing fields fall back to "" and false, so older or partial entries still
                // load.
                items.add(new HistoryItem(
                        title,
                        entry.optString("provider", ""),
                        entry.optBoolean("live", false),
                        entry.optString("originKind", ""),
                        entry.optString("originUrl", ""),
                        urls
                ));
            }
        } catch (Exception ignored) {}
        // Never null; if parsing fails midway, the entries read before the failure are returned.
        return items;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("radio_history", Context.MODE_PRIVATE);
    }

    /**
     * 删除指定标题的收听记录。
     */
    public static void removeItem(Context context, String title) {
        try {
            SharedPreferences prefs = getPrefs(context);
            JSONArray existing = new JSONArray(prefs.getString("items", "[]"));
            JSONArray result = new JSONArray();
            for (int i = 0; i < existing.length(); i++) {
                JSONObject old = existing.optJSONObject(i);
                if (old == null) continue;
                // The match is exact and untrimmed, unlike saveItem, so callers should pass the
                // title as loadItems returned it. A null title keeps every object entry.
                if (title == null || !title.equals(old.optString("title", ""))) {
                    result.put(old);
                }
            }
            prefs.edit().putString("items", result.toString()).apply();
        } catch (Exception ignored) {}
    }
}
