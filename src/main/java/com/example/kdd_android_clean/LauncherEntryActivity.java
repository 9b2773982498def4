/*
 * Checks a launcher intent's "token" and "section" extras and, when either passes, starts
 * MainActivity carrying only the values that passed. The token must match the token
 * ItemCatalog.tokenOf gives for some catalog entry, and the section must be one of a fixed list of
 * names. The activity shows nothing and finishes on every path.
 */
package com.example.kdd_android_clean;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

import unnamed.ItemCatalog;

/** Entry point for launcher items: forwards a known token or section to MainActivity. */
public final class LauncherEntryActivity extends Activity {
    @Override public final void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);

        String token = getIntent().getStringExtra("token");
        String section = getIntent().getStringExtra("section");

        boolean isValid = false;

        // A null token skips the catalog scan, so only the section can then lead to a launch.
        if (token != null) {
            for (Object entry : ItemCatalog.loadEntries(this)) {
                Pair pair = (Pair) entry;
                if (ItemCatalog.tokenOf(this, (JSONObject) pair.getFirst()).equals(token)) {
                    isValid = true;
                    break;
                }
            }
        }

        // A null or unknown section makes contains return false.
        boolean isSectionValid = CollectionsKt
                .listOf(new String[] {"films", "series", "tv", "favorites", "history"})
                .contains(section);

        if (isValid || isSectionValid) {
            // A value that failed its check is sent as null, so for a valid token with section
            // "music" MainActivity gets the token and a null kdd_section.
            Intent intent = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("kdd_token", isValid ? token : null)
                    .putExtra("kdd_section", isSectionValid ? section : null);

            startActivity(intent);
        }

        // Runs even when nothing was started, so an invalid request just closes.
        finish();
    }
}
