/*
 * Persists the privacy policy version the user accepted, in a private SharedPreferences file,
 * under one key shared by the getter and setter.
 */
package no.priteria.routeplanner.common.service;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageService {
    private final SharedPreferences prefs;

    public static final String ACCEPTED_PRIVACY_POLICY_VERSION_KEY = "ACCEPTED_PRIVACY_POLICY_VERSION_KEY";

    private static final String PREFS_FILE_NAME = "reiseplanleggar_settings";

    public StorageService(Context context) {
        prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getAcceptedPrivacyPolicyVersion() {
        // Returns null until a version has been stored.
        return prefs.getString(ACCEPTED_PRIVACY_POLICY_VERSION_KEY, null);
    }

    public void setAcceptedPrivacyPolicyVersion(String acceptedVersion) {
        // apply() writes to disk asynchronously, but reads through the same preferences see the
        // new value at once.
        prefs.edit().putString(ACCEPTED_PRIVACY_POLICY_VERSION_KEY, acceptedVersion).apply();
    }
}
