/*
 * Base activity for the app's screens. It applies an optional forced locale at construction, reads
 * the analytics flags and the global notification source in onCreate, and on each resume refreshes
 * global notifications and logs the screen. It also sets up the toolbar and an options menu with a
 * global-message button and, when a ticket link is set, a button that opens a separate ticket app
 * or its store page.
 */
package no.priteria.routeplanner.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.data.GlobalNotifications;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.common.util.GlobalMessageUtil;

public abstract class AbstractCompatActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate from DataManager, so onResume and onCreateOptionsMenu depend on
     * onCreate having run first.
     */
    GlobalNotifications globalNotifications;
    protected boolean googleAnalyticsEnabled;
    protected boolean firebaseAnalyticsEnabled;


    public AbstractCompatActivity() {
        // Runs in the constructor because an override configuration is only accepted before the
        // activity's resources are first loaded; it relies on the application having already
        // initialised CommonInfo. Configuration.setLocale needs API 17 (JELLY_BEAN_MR1), hence the
        // version check.
        ApplicationFeatures applicationFeatures = CommonInfo.getInstance().getApplicationFeatures();
        if (applicationFeatures.customLanguage() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration configuration = new Configuration();
            configuration.setLocale(new Locale(applicationFeatures.customLanguage()));
            applyOverrideConfiguration(configuration);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googleAnalyticsEnabled = CommonInfo.getInstance().getApplicationFeatures().enableGoogleAnalytics();
        firebaseAnalyticsEnabled = CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics();
        globalNotifications = DataManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalNotifications.checkUpdateGlobalNotifications();
        // Subclasses opt into screen logging by returning a non-empty name from getScreenName; the
        // default empty string skips it.
        if (googleAnalyticsEnabled) {
            if (!"".equals(getScreenName())) {
                AnalyticsUtil.logScreen(getScreenName());
            }
        }
        if (firebaseAnalyticsEnabled) {
            AnalyticsUtil.logScreenInFirebase(this);
        }

    }

    public void setupToolbar(String title) {
        // Expects the content view, holding a view with the toolbar id, to be set before this
        // call.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    public void setPageTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        GlobalMessageUtil.createGlobalMessageButton(globalNotifications, menu, inflater, getApplicationContext());
        if (CommonInfo.getInstance().getApplicationFeatures().ticketLink() != null) {
            inflater.inflate(R.menu.ticket_app, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_item_ticket_app) {

            PackageManager manager = getPackageManager();
            Intent intent = manager
                    .getLaunchIntentForPackage(getString(R.string.ticket_app_package));
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id="
                        + getString(R.string.ticket_app_package)));
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Neither the ticket app nor an app store is there.
                Toast.makeText(this, R.string.ticket_app_not_installed, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    public String getScreenName(){
        return "";
    }

}
