package com.lanterel.app;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 添加好友：输入对方的用户名或 ID，确认后发送好友申请（见 FriendRequests）。
 */
public class AddFriendActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.addView(HeaderViewFactory.createHeader(this, "添加好友"));

        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("对方的用户名或 ID");
        root.addView(input);

        Button send = new Button(this);
        send.setText("发送好友申请");
        send.setOnClickListener(v -> {
            String key = input.getText().toString().trim();
            if (key.isEmpty()) {
                ToastUtil.showToast(this, "请输入对方的用户名或 ID");
                return;
            }
            FriendRequests.showAddFriendDialog(this, key);
        });
        root.addView(send);
        setContentView(root);
    }
}
