/*
 * Collects launcher icons, several drawable backgrounds and a scan icon as static int resource
 * fields. The fields are not final, so any code can reassign them at run time, and later reads see
 * the new value.
 */
package com.lanterel.app;

public final class IconResIds {
    public static int launcherIcon = R.mipmap.ic_launcher;
    public static int launcherRoundIcon = R.mipmap.ic_launcher_round;
    public static int appButtonRipple = R.drawable.bg_app_button_ripple;
    public static int appIconApps = R.drawable.bg_app_icon_apps;
    public static int appIconDynamic = R.drawable.bg_app_icon_dynamic;
    public static int appIconHome = R.drawable.bg_app_icon_home;
    public static int appIconMessage = R.drawable.bg_app_icon_message;
    public static int appIconProfile = R.drawable.bg_app_icon_profile;
    public static int appIconSocial = R.drawable.bg_app_icon_social;
    public static int appIconUser = R.drawable.bg_app_icon_user;
    public static int appLoginButton = R.drawable.bg_app_login_button;
    public static int ghostScanIcon = R.drawable.ic_ghost_scan;
}
