/*
 * Stops MusicPlayer after a user-chosen number of minutes, and one button toggles this timer on
 * and off. State is static and shared by all callers: pendingTask is non-null while a stop is
 * scheduled, deadline holds the wall-clock end used for the remaining-time message, and buttonRef
 * points at the button whose content description shows the state. toggleTimer either cancels
 * through clearTimer or opens a numeric dialog whose OK handler calls startTimer. The scheduled
 * task runs clearTimer before stopping playback, so isTimerRunning reads false once it has fired.
 */
package com.lanterel.app;

/**
 * 定时关闭：设定分钟后停止播放。
 * 用主线程 Handler 的延迟任务。
 */
public final class SleepTimer {

  /**
   * Bound to the main looper, so the stop task runs on the UI thread and can show a toast and
   * touch the button.
   */
  private static final android.os.Handler mainHandler =
      new android.os.Handler(android.os.Looper.getMainLooper());
  private static Runnable pendingTask;
  private static long deadline;

  public static boolean isTimerRunning() {
    return pendingTask != null;
  }

  private static void announce(android.app.Activity activity, android.widget.ImageButton button,
      String text) {
    android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_SHORT).show();
    // Falls back to the window's decor view when no button is passed, so the accessibility
    // announcement still has a view to speak from.
    android.view.View target = (button != null) ? button : activity.getWindow().getDecorView();
    target.announceForAccessibility(text);
  }

  private static void clearTimer() {
    // Removes the queued task, then resets every piece of shared state and restores the button's
    // default label, so the next toggle starts a fresh timer.
    if (pendingTask != null) mainHandler.removeCallbacks(pendingTask);
    pendingTask = null;
    deadline = 0;
    if (buttonRef != null) {
      android.widget.ImageButton b = buttonRef.get();
      if (b != null) b.setContentDescription("定时关闭");
    }
    buttonRef = null;
  }

  /** 启动倒计时 */
  private static void startTimer(android.app.Activity activity, android.widget.ImageButton button,
      int minutes) {
    // Multiplying by 60000L keeps the arithmetic in long, so large minute counts cannot overflow
    // int.
    deadline = System.currentTimeMillis() + minutes * 60000L;
    // A weak reference lets the static field avoid keeping the button, and through it the
    // activity, alive.
    buttonRef = new java.lang.ref.WeakReference<>(button);
    // The task reads the application context from the captured activity and uses it to stop
    // playback and show the final toast.
    pendingTask = () -> {
      clearTimer();
      android.content.Context app = activity.getApplicationContext();
      com.lanterel.app.MusicPlayer.getInstance(app).stop();
      android.widget.Toast.makeText(app, "定时时间到，已停止播放",
          android.widget.Toast.LENGTH_LONG).show();
    };
    mainHandler.postDelayed(pendingTask, minutes * 60000L);
    if (button != null) button.setContentDescription("定时关闭：剩 " + minutes + " 分钟");
    announce(activity, button, "将在 " + minutes + " 分钟后停止播放");
  }

  // 当前定时按钮引用，用于更新 contentDescription
  private static java.lang.ref.WeakReference<android.widget.ImageButton> buttonRef;

  /**
   * 设/取消定时关闭。未设定时弹输入框问分钟数；已设定时点击取消。
   * announceForAccessibility 语音反馈，无障碍用。
   */
  public static void toggleTimer(android.app.Activity activity,
      android.widget.ImageButton button) {
    if (isTimerRunning()) {
      // 取消定时
      long remaining = deadline - System.currentTimeMillis();
      clearTimer();
      // Rounds up to whole minutes: 90,000 ms gives (90000 + 59999) / 60000 = 2, and 1 ms gives 1.
      long rm = Math.max(0, (remaining + 59999) / 60000);
      announce(activity, button, remaining > 0
          ? "已取消定时，还剩 " + rm + " 分钟" : "已取消定时");
      return;
    }
    // 未设定时 → 弹输入框问分钟数
    android.widget.EditText input = new android.widget.EditText(activity);
    input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
    // Prefills 30 minutes and puts the cursor after it, so the user can confirm or edit right
    // away.
    input.setText("30");
    input.setSelection(input.getText().length());
    input.requestFocus();
    new androidx.appcompat.app.AlertDialog.Builder(activity)
        .setTitle("定时关闭")
        .setMessage("多少分钟后停止播放？（再次点「定时」按钮可取消计时）")
        .setView(input)
        .setPositiveButton("确定", (dialog, which) -> {
          String s = input.getText().toString().trim();
          int min = 0;
          // Non-numeric or out-of-range text leaves min at 0; zero or negative values are rejected
          // with an announcement, and the dialog closes without starting a timer.
          try { min = Integer.parseInt(s); } catch (Exception ignored) {}
          if (min <= 0) {
            announce(activity, button, "请输入有效的分钟数");
            return;
          }
          startTimer(activity, button, min);
        })
        .setNegativeButton("取消", null)
        .show();
  }
}
