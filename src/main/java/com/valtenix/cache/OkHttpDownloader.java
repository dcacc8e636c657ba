/*
 * Lets Picasso fetch images through OkHttp. load turns Picasso's network policy flags into an
 * OkHttp CacheControl and runs the call synchronously. A status of 300 or above becomes a
 * ResponseException; otherwise it returns the body stream with a from-cache flag and the length.
 * shutdown closes the client's cache.
 */
package com.valtenix.cache;

import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public final class OkHttpDownloader implements Downloader {
  private final Call.Factory callFactory;
  private final Cache cache;

  /** Create new downloader that uses OkHttp. */
  public OkHttpDownloader(final OkHttpClient client) {
    this.callFactory = client;
    this.cache = client.cache();
  }

  @Override public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
    CacheControl cacheControl = null;
    // A policy of 0 sets no flags, so the request keeps the client's default caching.
    if (networkPolicy != 0) {
      if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
        // FORCE_CACHE allows only a cached response. If none exists OkHttp answers 504, which the
        // status check below throws as a ResponseException.
        cacheControl = CacheControl.FORCE_CACHE;
      } else {
        CacheControl.Builder builder = new CacheControl.Builder();
        if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
          builder.noCache();
        }
        if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
          builder.noStore();
        }
        cacheControl = builder.build();
      }
    }

    Request.Builder builder = new Request.Builder().url(uri.toString());
    if (cacheControl != null) {
      builder.cacheControl(cacheControl);
    }

    okhttp3.Response response = callFactory.newCall(builder.build()).execute();
    int responseCode = response.code();
    if (responseCode >= 300) {
      // The body is closed before throwing, to release the connection.
      response.body().close();
      throw new ResponseException(responseCode + " " + response.message(), networkPolicy,
          responseCode);
    }

    boolean fromCache = response.cacheResponse() != null;

    ResponseBody responseBody = response.body();
    // contentLength is -1 when unknown; the caller owns the stream and has to close it.
    return new Downloader.Response(responseBody.byteStream(), fromCache, responseBody.contentLength());
  }

  /** Closes the client's disk cache, if it has one. */
  @Override public void shutdown() {
    if (cache != null) {
      try {
        cache.close();
      } catch (IOException ignored) {
      }
    }
  }
}
