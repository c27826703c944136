// Stand-in for the MoPub SDK's consent manager: whether the user consented to personal data collection.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private boolean consented = true;

    public void revokeConsent() {
        consented = false;
    }

    public boolean canCollectPersonalInformation() {
        return consented;
    }
}
