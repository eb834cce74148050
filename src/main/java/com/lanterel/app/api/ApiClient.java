package com.lanterel.app.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds lazily built singletons: each Retrofit and client is created on its first call and then
 * reused by every later call, until the server setting ({@link #SERVER_PROPERTY}) changes.
 */
public class ApiClient {
    /**
     * The one server setting: the system property "lanterel.server" (for example
     * "http://127.0.0.1:18888/"). When it is set, every server address that the code names is sent
     * there (see {@link #url}); when it is not, the addresses stay as written.
     */
    public static final String SERVER_PROPERTY = "lanterel.server";
    // 业务接口地址
    private static final String BASE_URL = "https://203.0.113.10:18888/";
    // 自更新/软件分发接口地址
    private static final String UPDATE_BASE_URL = "https://updates.example/";
    private static Retrofit retrofit;
    private static Retrofit updateRetrofit;
    private static OkHttpClient client;
    private static OkHttpClient updateClient;
    private static OkHttpClient downloadOkHttp;

    /**
     * 下载专用客户端：只走 HTTP/1.1，不挂签名与日志拦截器，读超时较长。
     */
    public static OkHttpClient downloadClient() {
        // Built once. No SignInterceptor is attached, so downloads carry no X-Sign, X-Nonce or
        // Authorization header from this client.
        if (downloadOkHttp == null) {
            // 独立的 Builder：不复用主 client 的连接池
            downloadOkHttp = new OkHttpClient.Builder()
                .protocols(java.util.Collections.singletonList(Protocol.HTTP_1_1))
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        }
        return downloadOkHttp;
    }

    /**
     * The first call also fills client, which okHttpClient() depends on.
     */
    public static Retrofit get() {
        if (retrofit == null || !retrofit.baseUrl().toString().equals(url(BASE_URL))) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            // 并发上限：总数 128，每 host 20
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequests(128);
            dispatcher.setMaxRequestsPerHost(20);

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Only the main client goes through ClientBuilderConfigurer; the update and download
            // clients are built without it.
            builder = ClientBuilderConfigurer.configure(builder);
            client = builder
                .dispatcher(dispatcher)
                .addInterceptor(new SignInterceptor())
                .addInterceptor(logging)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
            Gson gson = new GsonBuilder().create();
            retrofit = new Retrofit.Builder()
                .baseUrl(url(BASE_URL))
                .client(client)
                .addCallAdapterFactory(new RawCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        }
        return retrofit;
    }

    /**
     * 更新/软件分发专用 Retrofit：与 {@link #get()} 使用同样的签名拦截器和超时，
     * baseUrl 为 UPDATE_BASE_URL，使用独立的 Dispatcher（总数 32，每 host 16）和连接池。
     */
    public static Retrofit getUpdate() {
        if (updateRetrofit == null || !updateRetrofit.baseUrl().toString().equals(url(UPDATE_BASE_URL))) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            // A separate Dispatcher, so update traffic is counted against its own limits and not
            // the main client's.
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequests(32);
            dispatcher.setMaxRequestsPerHost(16);

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            updateClient = builder
                .dispatcher(dispatcher)
                .addInterceptor(new SignInterceptor())
                .addInterceptor(logging)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
            Gson gson = new GsonBuilder().create();
            updateRetrofit = new Retrofit.Builder()
                .baseUrl(url(UPDATE_BASE_URL))
                .client(updateClient)
                .addCallAdapterFactory(new RawCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        }
        return updateRetrofit;
    }

    /**
     * Always returns the main client, never the update or download one.
     */
    public static OkHttpClient okHttpClient() {
        if (client == null) get(); // 确保已初始化
        return client;
    }

    /**
     * Returns the address that the code names (http(s)://, ws(s):// or host:port, with any path)
     * moved to the server of {@link #SERVER_PROPERTY} when that is set: scheme, host and port
     * come from the setting (ws for ws/wss addresses), the path stays.
     */
    public static String url(String fixed) {
        String server = System.getProperty(SERVER_PROPERTY, "");
        if (server.isEmpty() || fixed == null) return fixed;
        int scheme = fixed.indexOf("://");
        String rest = scheme < 0 ? fixed : fixed.substring(scheme + 3);
        int slash = rest.indexOf('/');
        String base = server.replaceAll("/+$", "");
        if (scheme < 0) return base.substring(base.indexOf("://") + 3) + (slash < 0 ? "" : rest.substring(slash));
        if (fixed.startsWith("ws")) base = base.replaceFirst("^http", "ws");
        return base + (slash < 0 ? "" : rest.substring(slash));
    }
}
