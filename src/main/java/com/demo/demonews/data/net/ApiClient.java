/*
 * Keeps one shared Retrofit instance, which get() creates lazily and setBaseUrl() rebuilds only
 * when the normalized address differs from the stored one. Each instance sends requests through a
 * fresh OkHttp client that first adds the bearer token and then logs the headers. Reads of
 * currentBaseUrl and retrofit go through volatile fields without locking, and every build of
 * retrofit happens under LOCK.
 */
package com.demo.demonews.data.net;

import com.demo.demonews.DemoNewsApp;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Singleton Retrofit. Базовый URL меняется через {@link #setBaseUrl(String)}.
 * Bearer-токен подставляется interceptor-ом из сессии.
 */
public final class ApiClient {

    public static final String DEFAULT_BASE_URL = "https://app.newsfeed.example/api/";

    private static final Object LOCK = new Object();
    /**
     * Volatile so that readers on the unlocked path of get() see a fully built instance.
     */
    private static volatile Retrofit retrofit;

    /** Текущий baseUrl. Может быть установлен через {@link #setBaseUrl(String)}. */
    private static volatile String currentBaseUrl = DEFAULT_BASE_URL;

    private ApiClient() {}

    /** Возвращает (и при необходимости создаёт) Retrofit с текущим baseUrl. */
    public static Retrofit get() {
        String normalized = normalizeBaseUrl(currentBaseUrl);
        Retrofit r = retrofit;
        if (r == null) {
            synchronized (LOCK) {
                // Rechecked under the lock because another thread may have built the instance
                // after the unlocked read.
                if (retrofit == null) {
                    retrofit = build(normalized);
                }
                r = retrofit;
            }
        }
        return r;
    }

    /** Меняет baseUrl и при изменении пересоздаёт Retrofit. */
    public static void setBaseUrl(String baseUrl) {
        String normalized = normalizeBaseUrl(baseUrl);
        if (normalized == null) normalized = DEFAULT_BASE_URL;
        // Both sides are normalized, so " host/api " compared with "host/api/" counts as unchanged
        // and the current instance stays.
        boolean changed = !normalized.equals(normalizeBaseUrl(currentBaseUrl));
        currentBaseUrl = normalized;
        if (changed) {
            synchronized (LOCK) {
                // ApiService objects made from the old instance keep the old base URL; only later
                // get() calls see the new one.
                retrofit = build(normalized);
            }
        }
    }

    public static String getBaseUrl() {
        String norm = normalizeBaseUrl(currentBaseUrl);
        return norm == null ? DEFAULT_BASE_URL : norm;
    }

    private static Retrofit build(String baseUrl) {
        HttpLoggingInterceptor log = new HttpLoggingInterceptor();
        // Bodies carry passwords and tokens, so only the headers are logged.
        log.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        // токен не должен попадать в логи
        log.redactHeader("Authorization");

        // The token is read on each request, so login and logout take effect without rebuilding
        // Retrofit.
        Interceptor auth = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request orig = chain.request();
                String tok = null;
                try {
                    tok = DemoNewsApp.get().session().token();
                } catch (Throwable ignored) {
                    // сессия недоступна — запрос уходит без токена
                }
                if (tok == null || tok.isEmpty()) return chain.proceed(orig);
                Request withAuth = orig.newBuilder()
                        .header("Authorization", "Bearer " + tok)
                        .build();
                return chain.proceed(withAuth);
            }
        };

        // Auth runs before logging, so the logger sees the added header, which is why it must be
        // redacted.
        OkHttpClient http = new OkHttpClient.Builder()
                .addInterceptor(auth)
                .addInterceptor(log)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // baseUrl throws IllegalArgumentException when the string is not an HTTP URL.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(http)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Returns null for null or blank input; otherwise returns the trimmed value, adding one
     * trailing slash if it is missing.
     */
    private static String normalizeBaseUrl(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        // Retrofit требует, чтобы baseUrl заканчивался на "/"
        if (!s.endsWith("/")) s = s + "/";
        return s;
    }
}
