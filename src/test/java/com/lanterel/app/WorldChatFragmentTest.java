package com.lanterel.app;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** World chat: a message sent by one user shows in another user's world chat. */
@RunWith(RobolectricTestRunner.class)
public class WorldChatFragmentTest {

    static View open(androidx.fragment.app.Fragment fragment) {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme);
        host.setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return fragment.requireView();
    }

    @Test
    public void messageShowsForEveryone() throws Exception {
        ChatActivityTest.login();
        View mine = open(new WorldChatFragment());
        View myList = mine.findViewById(R.id.recycler_world);
        HallsTestServer.settle(); // the history replaces the list when it comes
        ((EditText) mine.findViewById(R.id.edit_world_input)).setText("大家好，我是新来的");
        mine.findViewById(R.id.button_world_send).performClick();
        HallsTestServer.await(() -> ChatActivityTest.findText(myList, "大家好，我是新来的") != null);

        ChatActivityTest.login();
        View theirs = open(new WorldChatFragment()).findViewById(R.id.recycler_world);
        HallsTestServer.await(() -> ChatActivityTest.findText(theirs, "大家好，我是新来的") != null);
        assertNotNull(ChatActivityTest.findText(theirs, "大家好，我是新来的"));
    }
}
