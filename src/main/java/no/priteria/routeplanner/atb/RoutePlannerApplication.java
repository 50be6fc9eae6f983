/*
 * Application class for this app, choosing the start activity and turning on advanced search and
 * global notifications on top of the AbstractApplication defaults.
 */
package no.priteria.routeplanner.atb;

import no.priteria.routeplanner.common.AbstractApplication;
import no.priteria.routeplanner.common.activity.PrivacyPolicyActivity;
import no.priteria.routeplanner.common.service.StorageService;

public class RoutePlannerApplication extends AbstractApplication {

    @Override
    public Class getMainActivity() {
        // Sends the user to the privacy policy screen until the stored accepted version equals the
        // current version string; a null stored value fails equals, so it also leads there.
        if (usePrivacyPolicy()) {
            final StorageService storageService = new StorageService(this);
            final String acceptedPrivacyPolicy = storageService.getAcceptedPrivacyPolicyVersion();
            if (!getString(R.string.privacy_policy_version_number).equals(acceptedPrivacyPolicy)) {
                return PrivacyPolicyActivity.class;
            }
        }
        return MainActivity.class;
    }

    @Override
    public boolean enableAdvancedSearch() {
        return true;
    }

    @Override
    public boolean showGlobalNotifications() {
        return true;
    }

}
