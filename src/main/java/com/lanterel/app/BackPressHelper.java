/*
 * Installs a back-press callback on an activity that hands system back events to the activity's
 * own onBackPressed(). Reflection is used only to confirm that some class below Activity in the
 * chain declares that method, and any error leaves the default back behavior in place.
 */
package com.lanterel.app;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

/**
 * 通用工具：在 Activity 上安装返回事件回调。
 */
public final class BackPressHelper {

    /**
     * 在 ComponentActivity 子类里使用：沿类层级找到声明 onBackPressed() 的类后，
     * 注册一个 {@link OnBackPressedCallback}，拦截系统返回事件并代理到 onBackPressed()。
     */
    public static void installBackCallback(Activity activity) {
        try {
            if (!(activity instanceof ComponentActivity)) {
                return;
            }
            Class<?> cls = activity.getClass();
            // Walks from the runtime class toward Activity. The first class that declares
            // onBackPressed() ends the walk; if none does before Activity, the loop exits without
            // registering anything.
            while (cls != null && cls != Activity.class) {
                try {
                    cls.getDeclaredMethod("onBackPressed");
                } catch (NoSuchMethodException ignored) {
                    cls = cls.getSuperclass();
                    continue;
                }

                ComponentActivity ca = (ComponentActivity) activity;
                final OnBackPressedCallback[] holder = new OnBackPressedCallback[1];
                holder[0] = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // 先停用自身，避免 onBackPressed() 再次分发回本回调
                        holder[0].setEnabled(false);
                        try {
                            activity.onBackPressed();
                        } finally {
                            // Re-enabling in finally keeps later back presses intercepted even if
                            // onBackPressed() throws.
                            holder[0].setEnabled(true);
                        }
                    }
                };
                // Passing the activity as lifecycle owner ties the callback to its lifecycle, so
                // it is removed when the activity is destroyed.
                ca.getOnBackPressedDispatcher()
                        .addCallback(ca, holder[0]);
                return;
            }
        } catch (Throwable ignored) {
            // 任何异常都忽略，退化成默认行为
        }
    }
}
