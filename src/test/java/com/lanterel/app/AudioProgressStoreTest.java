/*
 * Checks how AudioProgressStore keeps or resets an album's saved listening position as episodes
 * are saved.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resume rules that listening to an audio book rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioProgressStoreTest {

    @Test
    public void thePositionIsKeptForTheSameEpisodeAndRestartsForAnother() {
        Context c = RuntimeEnvironment.getApplication();
        // Going by the assertions below, 3 is stored as the page and 95 as the position.
        AudioProgressStore.saveProgressDetailed(c, "ximalaya", "album1", "ep1", "第一集", 3, 95);
        // A new play of the same episode (pos -1, page 0) keeps both the position and the page.
        AudioProgressStore.saveProgress(c, "ximalaya", "album1", "ep1", "第一集", 0);
        AudioProgressStore.AudioProgress same = AudioProgressStore.getProgress(c, "ximalaya", "album1");
        assertEquals(95, same.pos);
        assertEquals(3, same.page);

        // A different episode resets the position to 0 but keeps the page of 3 saved earlier for
        // the album.
        AudioProgressStore.saveProgress(c, "ximalaya", "album1", "ep2", "第二集", -1);
        AudioProgressStore.AudioProgress next = AudioProgressStore.getProgress(c, "ximalaya", "album1");
        assertEquals("ep2", next.fileId);
        assertEquals(0, next.pos);
        assertEquals(3, next.page);
    }

    @Test
    public void anEpisodeWithoutAnIdIsNotStored() {
        Context c = RuntimeEnvironment.getApplication();
        // A blank id made of a single space counts as no id, so nothing is saved for the album and
        // getProgress returns null.
        AudioProgressStore.saveProgress(c, "ximalaya", "album2", " ", "无名", 1);
        assertNull(AudioProgressStore.getProgress(c, "ximalaya", "album2"));
    }
}
