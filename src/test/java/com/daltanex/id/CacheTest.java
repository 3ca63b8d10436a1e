/*
 * Tests the two cache paths end to end. A sparse file pushes the cache over its limit before a
 * full MainActivity start, which must delete the file and record that a clear has happened. A
 * loopback HTTP server serves one resource with 200 and another with 404, and only the 200
 * response may end up in the preloadCache folder.
 */
package com.daltanex.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void cacheOverItsSizeIsClearedOnStartAndRecorded() throws Exception {
        CacheManager cacheManager = new CacheManager(app);
        // On a fresh install a start-up clear is due.
        assertTrue(cacheManager.shouldClearCache());
        File big = new File(app.getCacheDir(), "big");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // One megabyte over the limit, so the size check alone triggers the clear.
            f.setLength((AppConfig.CACHE_SIZE_MB + 1) * 1024 * 1024); // sparse: no disk used
        }

        Robolectric.buildActivity(MainActivity.class).setup();

        assertFalse(big.exists());
        // The clear is recorded, so no further start-up clear is due right after it.
        assertFalse(cacheManager.shouldClearCache());
    }

    @Test
    public void preloadingStoresOnlyResourcesServedWithOk() throws Exception {
        // Port 0 picks a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] icon = {1, 2, 3};
        server.createContext("/favicon.ico", exchange -> {
            exchange.sendResponseHeaders(200, icon.length);
            exchange.getResponseBody().write(icon);
            exchange.close();
        });
        server.createContext("/robots.txt", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            CachePreloader preloader = new CachePreloader(app);
            preloader.addCommonResources("http://127.0.0.1:" + server.getAddress().getPort());
            preloader.startPreloading();
            // Polls for up to 200 × 50 ms, about ten seconds, for the completion log, idling the
            // main looper each time so that anything posted there runs. Three resources are tried
            // and only the favicon succeeds.
            for (int i = 0; i < 200 && !MainActivityTest.logged("CachePreloader", "Preloaded 1 out of 3 resources"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop(0);
        }
        File dir = new File(app.getCacheDir(), "preloadCache");
        // Slashes in the path become underscores, so /favicon.ico is stored as _favicon.ico.
        assertArrayEquals(icon, Files.readAllBytes(new File(dir, "_favicon.ico").toPath()));
        assertFalse(new File(dir, "_robots.txt").exists());
    }
}
