// Stand-in for the Android networking library, which no registry serves: a small replacement that
// downloads with OkHttp and delivers every listener call on the main thread.
package com.androidnetworking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AndroidNetworking {
    private static final Set<DownloadRequest> RUNNING = ConcurrentHashMap.newKeySet();
    private static OkHttpClient client;

    public static void initialize(Context context) {
        if (client == null) {
            client = new OkHttpClient();
        }
    }

    public static DownloadBuilder download(String url, String dirPath, String fileName) {
        return new DownloadBuilder(url, dirPath, fileName);
    }

    public static void forceCancel(Object tag) {
        for (DownloadRequest request : RUNNING) {
            if (tag.equals(request.builder.tag)) {
                request.call.cancel();
            }
        }
    }

    public static void forceCancelAll() {
        for (DownloadRequest request : RUNNING) {
            request.call.cancel();
        }
    }

    public static class DownloadBuilder {
        private final String url, dirPath, fileName;
        private Object tag;

        DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The priority is ignored in this stub, which starts each download at once, unlike the
         * Android networking library, where priority orders the requests waiting in its executor.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        // The client keeps no cache, so no response is cached.
        public DownloadBuilder doNotCacheResponse() {
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }

    public static class DownloadRequest {
        private final DownloadBuilder builder;
        private DownloadProgressListener progressListener;
        private Call call;

        DownloadRequest(DownloadBuilder builder) {
            this.builder = builder;
        }

        public DownloadRequest setDownloadProgressListener(DownloadProgressListener listener) {
            progressListener = listener;
            return this;
        }

        public void startDownload(final DownloadListener listener) {
            Request request;
            try {
                request = new Request.Builder().url(builder.url).build();
            } catch (IllegalArgumentException e) {
                post(() -> listener.onError(new ANError("bad url: " + e.getMessage())));
                return;
            }
            call = client.newCall(request);
            RUNNING.add(this);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    finish(listener, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response closed = response) {
                        if (!response.isSuccessful()) {
                            finish(listener, new IOException("server answered " + response.code()));
                            return;
                        }
                        write(response);
                        finish(listener, null);
                    } catch (IOException e) {
                        finish(listener, e);
                    }
                }
            });
        }

        private void write(Response response) throws IOException {
            File dir = new File(builder.dirPath);
            dir.mkdirs();
            final long total = response.body().contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(new File(dir, builder.fileName))) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    final long sofar = done += n;
                    if (progressListener != null) {
                        post(() -> progressListener.onProgress(sofar, total));
                    }
                }
            }
        }

        // A download cancelled at any point before its result is delivered ends in onError.
        private void finish(final DownloadListener listener, final IOException failure) {
            post(() -> {
                RUNNING.remove(this);
                if (call.isCanceled()) {
                    listener.onError(new ANError("cancelled"));
                } else if (failure != null) {
                    listener.onError(new ANError(failure.getMessage() == null ? failure.toString() : failure.getMessage()));
                } else {
                    listener.onDownloadComplete();
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
