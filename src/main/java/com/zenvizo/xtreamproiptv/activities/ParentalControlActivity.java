/*
 * Shows ParentalPasswordFragment as the activity's whole content, with no layout file.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.account.ParentalPasswordFragment;

/** Hosts the parental-control password form (the account menu's "Parental control" entry). */
public class ParentalControlActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the FragmentManager restores the fragment, so it is added only on first
        // start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ParentalPasswordFragment.Companion.newInstance())
                    .commit();
        }
    }
}
