/*
 * Adapts every Retrofit interface method that returns Call<T>. get picks the body type, the
 * adapter wraps each Retrofit call in a MainThreadCall, and that wrapper passes every method to
 * the call it holds. The one change is that enqueue's callbacks are posted through a single shared
 * main-looper Handler.
 */
package com.lanterel.app.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Hands ApiService's Call<T> to the callers as the raw call: execute() runs on the caller's
 * thread, and enqueue() answers on the Android main thread, where the screens' callbacks touch
 * their views.
 */
final class RawCallAdapterFactory extends CallAdapter.Factory {
    /**
     * Created when the class loads and shared by every wrapped call; posting to it queues work on
     * the main looper's thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // Returning null tells Retrofit that this factory does not handle the method, so another
        // factory is asked; a bare Call with no type argument is skipped too.
        if (getRawType(returnType) != Call.class || !(returnType instanceof ParameterizedType)) return null;
        // Retrofit converts the response body into the upper bound of the first type argument, so
        // Call<? extends Foo> is read as Foo.
        final Type responseType = getParameterUpperBound(0, (ParameterizedType) returnType);
        return new CallAdapter<Object, Call<?>>() {
            @Override
            public Type responseType() {
                return responseType;
            }

            @Override
            public Call<?> adapt(Call<Object> call) {
                return new MainThreadCall<>(call);
            }
        };
    }

    private static final class MainThreadCall<T> implements Call<T> {
        private final Call<T> raw;

        MainThreadCall(Call<T> raw) {
            this.raw = raw;
        }

        @Override
        public void enqueue(final Callback<T> callback) {
            raw.enqueue(new Callback<T>() {
                @Override
                public void onResponse(Call<T> call, Response<T> response) {
                    // The callback receives the wrapper rather than the raw call, so a clone made
                    // from inside it keeps main-thread delivery.
                    MAIN.post(() -> callback.onResponse(MainThreadCall.this, response));
                }

                @Override
                public void onFailure(Call<T> call, Throwable t) {
                    MAIN.post(() -> callback.onFailure(MainThreadCall.this, t));
                }
            });
        }

        @Override
        public Response<T> execute() throws IOException {
            return raw.execute();
        }

        @Override
        public boolean isExecuted() {
            return raw.isExecuted();
        }

        @Override
        public void cancel() {
            raw.cancel();
        }

        @Override
        public boolean isCanceled() {
            return raw.isCanceled();
        }

        @Override
        public Call<T> clone() {
            // Wrapping the clone again keeps the repeated call answering on the main thread.
            return new MainThreadCall<>(raw.clone());
        }

        @Override
        public Request request() {
            return raw.request();
        }

        @Override
        public Timeout timeout() {
            return raw.timeout();
        }
    }
}
