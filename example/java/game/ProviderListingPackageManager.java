package game;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of running the game under Robolectric, not of the SDK: Robolectric's package manager answers
 * queryContentProviders with null, where Android lists the providers of the process. The SDK's
 * manifest check asks for them, so this shadow (set in robolectric.properties) answers as Android
 * does, from the manifest Robolectric read.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ProviderListingPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        // Always returns a list, never null; it is empty when the package is not found or declares
        // no providers.
        List<ProviderInfo> providers = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    // A null processName lists every provider; otherwise only those declared for
                    // that process are listed.
                    if (processName == null || processName.equals(provider.processName)) {
                        providers.add(provider);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return providers;
    }
}
