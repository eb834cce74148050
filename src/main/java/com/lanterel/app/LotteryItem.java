package com.lanterel.app;

/**
 * One row of a text menu (TextItemAdapter / ListBinder): the title shown, the key that the
 * click handler switches on, and whether the row is drawn highlighted (e.g. a summary row).
 */
public class LotteryItem {
    public String title;
    public String key;
    public boolean highlighted;

    public LotteryItem(String title, String key) {
        this(title, key, false);
    }

    public LotteryItem(String title, String key, boolean highlighted) {
        this.title = title;
        this.key = key;
        this.highlighted = highlighted;
    }
}
