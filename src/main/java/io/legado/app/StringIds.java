package io.legado.app;

/**
 * The strings that the "My" screen's helpers show, under the names they use: each is the string of
 * that name in R.
 */
public final class StringIds {
    private StringIds() {
    }

    public static final int cloudBackup = R.string.cloud_backup;
    public static final int cloudBackupFailed = R.string.cloud_backup_failed;
    public static final int cloudBackupSucceeded = R.string.cloud_backup_succeeded;
    public static final int editProfile = R.string.edit_profile;
    public static final int email = R.string.email;
    public static final int loginFailed = R.string.login_failed;
    public static final int loginSuccess = R.string.login_success;
    public static final int phone = R.string.phone;
    public static final int registerFailed = R.string.register_failed;
    public static final int registerSuccess = R.string.register_success;
    public static final int username = R.string.username;
    public static final int usernameEmpty = R.string.username_empty;
}
