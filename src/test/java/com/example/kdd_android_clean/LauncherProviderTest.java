/*
 * Robolectric checks of the launcher provider. Items are written into the shared preferences as
 * JSON, then read back through the content resolver as cursor rows, MIME types and artwork pipes.
 * Artwork is served from a local HTTP server through the provider's executor. The last test checks
 * that a preference write notifies the item URI.
 */
package com.example.kdd_android_clean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ItemCatalog;

@RunWith(RobolectricTestRunner.class)
public class LauncherProviderTest {
    /**
     * Each artwork URI is this prefix followed by the item's token.
     */
    static final String ART = "content://com.example.kdd_android_clean.launcher/art/";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Builds one stored item with a fixed position of 5, duration of 90 and updated time of 7. The
     * image is inserted unescaped, so it must hold no quotes.
     */
    static String item(int id, String image, boolean favorite) {
        return "{\"id\":" + id + ",\"title\":\"T" + id + "\",\"kind\":\"film\",\"position\":5,"
                + "\"duration\":90,\"image\":\"" + image + "\",\"updated\":7,\"favorite\":" + favorite + "}";
    }

    /**
     * Commits the items synchronously, so a query made right after sees them. It always returns
     * the token for id 1, whatever items were passed: optString turns the number 1 into "1", as in
     * item(1, ...).
     */
    static String store(Context context, String... items) {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.launcher_items", "[" + String.join(",", items) + "]").commit();
        return ItemCatalog.tokenOf(context, new JSONObject(java.util.Map.of("id", 1)));
    }

    private Cursor query(Uri uri) {
        return resolver.query(uri, null, null, null, null);
    }

    /**
     * Expected column order: _id as the row index, then token, title, kind, position, duration,
     * artwork, favorite as 1 or 0, and updated. An empty image gives an empty artwork string, not
     * an art URI.
     */
    @Test public void listsItemsWithTokenArtworkAndFavorite() {
        String token = store(context, item(1, "https://example.com/a.png", true), item(2, "", false));
        try (Cursor cursor = query(LauncherProvider.CONTENT_URI)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(0, cursor.getInt(0));
            assertEquals(token, cursor.getString(1));
            assertEquals("T1", cursor.getString(2));
            assertEquals("film", cursor.getString(3));
            assertEquals(5, cursor.getLong(4));
            assertEquals(90, cursor.getLong(5));
            assertEquals(ART + token, cursor.getString(6));
            assertEquals(1, cursor.getInt(7));
            assertEquals(7, cursor.getLong(8));
            cursor.moveToNext();
            assertEquals(1, cursor.getInt(0));
            assertEquals("", cursor.getString(6));
            assertEquals(0, cursor.getInt(7));
        }
    }

    /**
     * With 101 stored items only the first 100 (ids 0 to 99) are listed. An unknown path gives an
     * empty cursor that still has the full column set.
     */
    @Test public void publishesTheFirstHundredItemsAndNothingOffItsPath() {
        String[] items = new String[101];
        for (int i = 0; i < items.length; i++) {
            items[i] = item(i, "", false);
        }
        store(context, items);
        try (Cursor cursor = query(LauncherProvider.CONTENT_URI)) {
            assertEquals(100, cursor.getCount());
            cursor.moveToLast();
            assertEquals("T99", cursor.getString(2));
        }
        try (Cursor cursor = query(Uri.parse("content://com.example.kdd_android_clean.launcher/other"))) {
            assertEquals(0, cursor.getCount());
            assertArrayEquals(new String[] {"_id", "token", "title", "kind", "position", "duration",
                    "artwork", "favorite", "updated"}, cursor.getColumnNames());
        }
    }

    @Test public void typesItemsAndArt() {
        assertEquals("vnd.android.cursor.dir/vnd.kdd.media", resolver.getType(LauncherProvider.CONTENT_URI));
        assertEquals("image/*", resolver.getType(Uri.parse(ART + "x")));
    }

    /**
     * Port 0 lets the server pick a free port. openFileDescriptor hands back the read end at once,
     * while the copy runs on the provider's executor. Shutting the executor down and waiting up to
     * 10 seconds makes the download finish before the bytes are read.
     */
    @Test public void streamsCoverArtFromItsUrl() throws Exception {
        byte[] image = {1, 2, 3, 4};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            String token = store(context, item(1, "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png", false));
            ParcelFileDescriptor read = resolver.openFileDescriptor(Uri.parse(ART + token), "r");
            LauncherProvider provider = (LauncherProvider) resolver
                    .acquireContentProviderClient(LauncherProvider.CONTENT_URI).getLocalContentProvider();
            provider.executor.shutdown();
            assertTrue(provider.executor.awaitTermination(10, TimeUnit.SECONDS));
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(read)) {
                assertArrayEquals(image, in.readAllBytes());
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * A write mode and the item list URI are refused as bad arguments. An unknown token, or a
     * known item whose image uses the file scheme, gives FileNotFoundException.
     */
    @Test public void refusesOtherModesPathsTokensAndSchemes() {
        String token = store(context, item(1, "file:///a.png", false));
        assertThrows(IllegalArgumentException.class, () -> resolver.openFileDescriptor(Uri.parse(ART + token), "w"));
        assertThrows(IllegalArgumentException.class, () -> resolver.openFileDescriptor(LauncherProvider.CONTENT_URI, "r"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.parse(ART + "unknown"), "r"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.parse(ART + token), "r"));
    }

    @Test public void tellsTheLauncherToRequeryWhenSavedDataChanges() {
        // The query comes first, so the provider is already in use before the write that should
        // notify it.
        query(LauncherProvider.CONTENT_URI).close();
        store(context, item(1, "", false));
        assertTrue(shadowOf(resolver).getNotifiedUris().stream()
                .anyMatch(notified -> notified.uri.equals(LauncherProvider.CONTENT_URI)));
    }
}
