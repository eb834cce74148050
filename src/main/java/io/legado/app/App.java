package io.legado.app;

import android.app.Application;

/**
 * The reader base's Application. The app's own Application (com.lanterel.app.KaixinApplication)
 * extends it and runs its own start-up after super.onCreate().
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The reader code reads the application context through splitties' appCtx.
        splitties.init.AppCtxKt.injectAsAppCtx(this);
    }
}
