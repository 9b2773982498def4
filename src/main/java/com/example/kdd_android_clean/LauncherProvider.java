/*
 * Publishes catalog entries from ItemCatalog.loadEntries as cursor rows under "/items" and serves
 * each entry's image under "/art/<token>". Both query and openFile find entries through
 * ItemCatalog.tokenOf, so the artwork URI that query writes names the token openFile later looks
 * up. openFile hands the image download to an ImageStreamTask on a two-thread executor and returns
 * the read end of a pipe that the task writes into. onCreate registers prefsChangeListener on the
 * "FlutterSharedPreferences" preferences. Insert, delete and update all throw.
 */
package com.example.kdd_android_clean;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import unnamed.ImageStreamTask;
import unnamed.ItemCatalog;
import unnamed.PrefsChangeListener;

/** Serves the local media catalog to the launcher over a cursor, plus cover art as files. */
public final class LauncherProvider extends ContentProvider {
    /**
     * Row cap for query; catalog entries past this count never appear in the cursor.
     */
    private static final int MAX_ITEMS = 100;

    public static final Uri CONTENT_URI = Uri.parse("content://com.example.kdd_android_clean.launcher/items");

    /** Streams artwork off the binder thread. */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);

    public final PrefsChangeListener prefsChangeListener = new PrefsChangeListener(this);

    @Override public boolean onCreate() {
        // React to changes in the app's shared preferences.
        getContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(prefsChangeListener);

        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selection_args, String sort_order) {
        Context context = getContext();

        MatrixCursor cursor = new MatrixCursor(new String[] {
                "_id", "token", "title", "kind", "position",
                "duration", "artwork", "favorite", "updated",
        });

        // A path other than "/items" gets an empty cursor that still has all nine columns, not an
        // error.
        if (!Intrinsics.areEqual(uri.getPath(), "/items")) {
            return cursor;
        }

        // Only the first MAX_ITEMS entries are published.
        ArrayList entries = ItemCatalog.loadEntries(context);
        Iterable limited;

        // With 150 entries the loop copies entries 0 to 99 and stops; with 100 or fewer the whole
        // list is copied by toList.
        if (MAX_ITEMS < entries.size()) {
            ArrayList firstEntries = new ArrayList<>(MAX_ITEMS);

            for (Object entry : entries) {
                firstEntries.add(entry);
                if (firstEntries.size() == MAX_ITEMS) {
                    break;
                }
            }

            int count = firstEntries.size();
            limited = count != 0 ? count != 1 ? firstEntries : CollectionsKt.listOf(firstEntries.get(0))
                    : EmptyList.INSTANCE;
        } else {
            limited = CollectionsKt.toList(entries);
        }

        // _id is the row's position in this result, so 0, 1, 2 follow catalog order and can change
        // when the catalog order changes.
        int id = 0;

        for (Object entry : limited) {
            Pair pair = (Pair) entry;
            JSONObject item = (JSONObject) pair.getFirst();
            Boolean isFavorite = (Boolean) pair.getSecond();
            String token = ItemCatalog.tokenOf(context, item);

            Integer numericId = id;
            String title = item.optString("title");
            String kind = item.optString("kind");
            // org.json optLong gives 0 for a missing or unparsable key, and optString gives "" for
            // a missing key.
            Long position = item.optLong("position");
            Long duration = item.optLong("duration");
            // The art URI is written only when the item has an image, so an empty artwork column
            // means openFile has nothing to fetch for that row.
            String artwork = item.optString("image").isEmpty() ? ""
                    : "content://com.example.kdd_android_clean.launcher/art/".concat(token);
            Integer favorite = isFavorite ? 1 : 0;
            Long updated = item.optLong("updated");

            cursor.addRow(new Object[] {
                    numericId, token, title, kind, position, duration, artwork, favorite, updated,
            });

            ++id;
        }

        // Registers the cursor for change notifications on CONTENT_URI, so a notifyChange on that
        // URI tells clients to query again.
        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);

        return cursor;
    }

    /**
     * Accepts only mode "r" on a path of exactly two segments whose first is "art"; any other
     * request fails through Intrinsics.throwIllegalArgument.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Artwork is downloaded on a worker thread and streamed back through a pipe.
        Context context = getContext();

        // Only read mode on exactly "/art/<token>" is accepted; anything else raises
        // IllegalArgumentException via Intrinsics.
        if (!mode.equals("r") || uri.getPathSegments().size() != 2
                || !Intrinsics.areEqual(uri.getPathSegments().get(0), "art")) {
            Intrinsics.throwIllegalArgument("Failed requirement.");
            return null;
        }

        String token = uri.getLastPathSegment();
        Pair wanted = null;

        // Linear scan that stops at the first entry whose computed token equals the last path
        // segment.
        for (Object entry : ItemCatalog.loadEntries(context)) {
            Pair pair = (Pair) entry;
            if (ItemCatalog.tokenOf(context, (JSONObject) pair.getFirst()).equals(token)) {
                wanted = pair;
                break;
            }
        }

        JSONObject item = wanted == null ? null : (JSONObject) wanted.getFirst();

        // An unknown token ends as FileNotFoundException rather than as an empty stream.
        if (item == null) {
            throw new FileNotFoundException();
        }

        String url = item.optString("image");

        // Only http and https image URLs are fetched; an empty image string parses with a null
        // scheme and is rejected here.
        if (!CollectionsKt.listOf(new String[] {"https", "http"}).contains(Uri.parse(url).getScheme())) {
            throw new FileNotFoundException();
        }

        ParcelFileDescriptor[] pipe;

        try {
            // createPipe returns the read end at index 0 and the write end at index 1.
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            // rethrowUnchecked rethrows the IOException itself; the throw keyword only satisfies
            // the compiler.
            throw rethrowUnchecked(e);
        }

        // The download runs on the executor, so the caller gets pipe[0] at once and reads the
        // image as the task writes it.
        executor.execute(new ImageStreamTask(url, this, pipe));

        return pipe[0];
    }

    /**
     * A first segment of "art" means image content; every other URI, including one with an empty
     * path, reports the directory type used for item rows.
     */
    @Override public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();

        return Intrinsics.areEqual(segments.isEmpty() ? null : segments.get(0), "art") ? "image/*"
                : "vnd.android.cursor.dir/vnd.kdd.media";
    }

    /**
     * The provider is read-only, so every write request throws.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selection_args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selection_args) { throw new UnsupportedOperationException(); }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so the original checked exception propagates
        // unwrapped.
        throw (T) thrown;
    }
}
