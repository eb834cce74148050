/*
 * Saves and restores audio playback progress per book chapter as a small JSON string in private
 * shared preferences. The key is the book id and chapter id joined with "|". saveProgressDetailed
 * first reads the existing record through getProgress, so it can keep an old page or position when
 * the caller passes none. saveProgress always leaves the position to that rule. Both methods
 * swallow every exception, so a failure shows up only as a null result or a save that does not
 * happen.
 */
package com.lanterel.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class AudioProgressStore {

  /**
   * Mutable holder for one parsed record; page and pos become 0 when the stored JSON lacks them.
   */
  public static class AudioProgress {
    public final String fileId;
    public final String title;
    public int page;
    public int pos;

    public AudioProgress(String fileId, String title, int page, int pos) {
      this.fileId = fileId;
      this.title = title;
      this.page = page;
      this.pos = pos;
    }
  }

  private static SharedPreferences getPrefs(Context context) {
    return context.getApplicationContext().getSharedPreferences("audio_progress", Context.MODE_PRIVATE);
  }

  public static void saveProgress(Context context, String bookId, String chapterId, String fileId, String title, int page) {
    saveProgressDetailed(context, bookId, chapterId, fileId, title, page, -1);
  }

  public static void saveProgressDetailed(Context context, String bookId, String chapterId, String fileId, String title, int page, int pos) {
    if (bookId == null || chapterId == null || fileId == null || fileId.trim().isEmpty()) {
      return;
    }
    try {
      AudioProgress old = getProgress(context, bookId, chapterId);
      JSONObject obj = new JSONObject();
      obj.put("fileId", fileId.trim());
      obj.put("title", title != null ? title : "");
      // A page of 0 or less keeps the stored page, or 0 if there is no record; e.g. page -1 with a
      // stored page of 7 writes 7.
      obj.put("page", page > 0 ? page : (old == null ? 0 : old.page));
      if (pos >= 0) {
        obj.put("pos", pos);
      } else {
        // A negative pos reuses the old position only when the trimmed file id matches the stored
        // one, so switching files restarts at 0.
        obj.put("pos", (old != null && fileId.trim().equals(old.fileId)) ? old.pos : 0);
      }
      // Must match the key format in getProgress, or saved records will never be read back.
      String key = bookId + "|" + chapterId;
      getPrefs(context).edit().putString(key, obj.toString()).apply();
    } catch (Exception ignored) {
    }
  }

  public static AudioProgress getProgress(Context context, String bookId, String chapterId) {
    if (bookId == null || chapterId == null) {
      return null;
    }
    try {
      String key = bookId + "|" + chapterId;
      String value = getPrefs(context).getString(key, null);
      if (value == null || value.isEmpty()) {
        return null;
      }
      JSONObject obj = new JSONObject(value);
      String fileId = obj.optString("fileId", "").trim();
      // A blank file id counts as no record, which mirrors the save-side rule that rejects blank
      // ids.
      if (fileId.isEmpty()) {
        return null;
      }
      return new AudioProgress(
          fileId,
          obj.optString("title", ""),
          obj.optInt("page", 0),
          obj.optInt("pos", 0)
      );
    } catch (Exception ignored) {
      return null;
    }
  }
}
