/*
 * Tests OkHttpDownloader, a Picasso Downloader built on an OkHttpClient, against a MockWebServer
 * started fresh for each test. It checks the body and length of a plain load, the Cache-Control
 * header sent for Picasso's network-policy flags, and the exception raised for an HTTP error.
 * Responses are queued before each load, since the server answers requests in queue order.
 * tearDown shuts down both the downloader and the server.
 */
package com.valtenix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.squareup.picasso.Downloader;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric supplies a working android.net.Uri; in a plain JVM test, the android.jar methods
 * only throw.
 */
@RunWith(RobolectricTestRunner.class)
public class OkHttpDownloaderTest {
    // Picasso's NetworkPolicy flags (their index field is package-private)
    private static final int NO_CACHE = 1, NO_STORE = 2, OFFLINE = 4;

    private MockWebServer server;
    private OkHttpDownloader downloader;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        downloader = new OkHttpDownloader(new OkHttpClient());
    }

    @After
    public void tearDown() throws Exception {
        downloader.shutdown();
        server.shutdown();
    }

    private Uri uri() {
        // Every request uses the same path; only the order of the queued responses decides what
        // comes back.
        return Uri.parse(server.url("/photo.png").toString());
    }

    @Test
    public void loadReturnsBody() throws Exception {
        server.enqueue(new MockResponse().setBody("image-bytes"));
        Downloader.Response response = downloader.load(uri(), 0);
        InputStream in = response.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        // Reads until read returns -1 at the end of the stream; the 11-byte body fits in one
        // 64-byte read.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        assertEquals("image-bytes", out.toString("UTF-8"));
        // 11 is the byte length of "image-bytes", as reported through the response's
        // Content-Length.
        assertEquals(11, response.getContentLength());
        // Policy 0 sets no flag, so the request must carry no Cache-Control header.
        assertEquals(null, server.takeRequest().getHeader("Cache-Control"));
    }

    @Test
    public void networkPolicySetsCacheControl() throws Exception {
        final List<String> sent = new ArrayList<>();
        // An application interceptor sees each request before OkHttp's cache. It therefore records
        // the header even for requests that the cache answers without the network.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                sent.add(chain.request().header("Cache-Control"));
                return chain.proceed(chain.request());
            }
        }).build();
        OkHttpDownloader offline = new OkHttpDownloader(client);
        try {
            // nothing is cached, so OkHttp answers 504 without asking the server
            offline.load(uri(), OFFLINE);
            fail();
        } catch (Downloader.ResponseException expected) {
            assertEquals(true, expected.getMessage().startsWith("504"));
        }
        server.enqueue(new MockResponse().setBody("x"));
        // The two flags combine to 1 | 2 = 3; the body is closed so the connection is released.
        offline.load(uri(), NO_CACHE | NO_STORE).getInputStream().close();
        // The first request carried only-if-cached from OFFLINE, and the second carried no-cache
        // and no-store. A server count of 1 shows that the offline load never reached the server.
        assertEquals(true, sent.get(0).contains("only-if-cached"));
        assertEquals("no-cache, no-store", sent.get(1));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void httpErrorThrowsResponseException() throws Exception {
        // A 404 must be raised as a ResponseException whose message starts with the code, not
        // returned as a Response.
        server.enqueue(new MockResponse().setResponseCode(404));
        try {
            downloader.load(uri(), 0);
            fail();
        } catch (Downloader.ResponseException e) {
            assertEquals(true, e.getMessage().startsWith("404"));
        }
    }
}
