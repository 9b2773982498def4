package unnamed;

import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;

/** The launcher items the app saves in its shared preferences. */
public final class ItemCatalog {
    /**
     * Pairs of item and favorite flag, in stored order; a missing or unparsable list gives an
     * empty one.
     */
    public static ArrayList loadEntries(Context context) {
        // A raw list of kotlin Pair(JSONObject, Boolean).
        ArrayList entries = new ArrayList();
        String json = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.launcher_items", null);
        // With no saved list yet, the result is an empty list, not an error.
        if (json == null) {
            return entries;
        }
        try {
            JSONArray items = new JSONArray(json);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // A missing or non-boolean favorite counts as false.
                entries.add(new Pair(item, item.optBoolean("favorite")));
            }
        } catch (JSONException e) {
            // One malformed element drops every item, so a partial list is never returned.
            entries.clear();
        }
        return entries;
    }

    /** A stable token for the item that tells nothing of it: SHA-256 of package name and id. */
    public static String tokenOf(Context context, JSONObject item) {
        try {
            // The same package and id always give the same token; a missing id hashes as an empty
            // id.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    (context.getPackageName() + "/" + item.optString("id"))
                            .getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the hash unsigned and %064x pads leading zeros, so the token is
            // always 64 hex digits.
            return String.format("%064x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this should not occur.
            throw new IllegalStateException(e);
        }
    }
}
