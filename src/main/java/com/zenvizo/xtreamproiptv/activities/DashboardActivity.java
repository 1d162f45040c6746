/*
 * Sets up a drawer layout whose action-bar toggle opens and closes the start drawer. On first
 * creation it puts the shared ProfileFragment into the drawer's menu container.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.shark.black.R;

import app.account.ProfileFragment;

/** The launcher: the account menu (ProfileFragment) sits in the start drawer; the main area is plain. */
public class DashboardActivity extends AppCompatActivity {
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.open_menu, R.string.close_menu);
        drawer.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs after the listener is added so the home icon matches the drawer's current open or
        // closed state, for example after a rotation.
        toggle.syncState();
        // On recreation the FragmentManager has already restored the fragment, so the transaction
        // runs only on first start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.menu_container, ProfileFragment.Companion.getOrCreateInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button taps to open or close the drawer; any other item falls
        // through to the default handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void closeDrawer() {
        drawer.closeDrawer(GravityCompat.START);
    }
}
