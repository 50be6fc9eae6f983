/*
 * Shows the privacy policy HTML from a string resource in a WebView. Accepting it stores the
 * policy version, opens the main activity configured in the app features, and finishes this
 * screen.
 */
package no.priteria.routeplanner.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import no.priteria.routeplanner.common.AbstractCompatActivity;
import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.service.StorageService;

public class PrivacyPolicyActivity extends AbstractCompatActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        WebView privacyPolicyWebView = findViewById(R.id.privacy_policy_webview);
        privacyPolicyWebView.loadData(getString(R.string.privacy_policy_html), "text/html", "UTF-8");

        View acceptButton = findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        StorageService storageService = new StorageService(this);
        // Records which version of the policy was accepted, as the version-number string resource.
        storageService.setAcceptedPrivacyPolicyVersion(getString(R.string.privacy_policy_version_number));
        Class<?> mainActivity = CommonInfo.getInstance().getApplicationFeatures().getMainActivity();
        Intent intent = new Intent(getApplicationContext(), mainActivity);
        startActivity(intent);
        // Finishing removes this screen, so back from the main activity does not return to it.
        finish();
    }
}
