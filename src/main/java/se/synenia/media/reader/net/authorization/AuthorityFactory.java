/*
 * Keeps one static AuthorityBase, chosen from the app config's authorityType. It is built lazily
 * on the first getAuthority call, and updateAuthorityFromConfig replaces it.
 */
package se.synenia.media.reader.net.authorization;

import android.util.Log;

import se.synenia.media.reader.FlavorConfig;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.model.AppConfig;

public class AuthorityFactory {

    private static final String TAG = "AuthorityFactory";

    private static AuthorityBase authority;

    /**
     * The null check means a cached authority is reused until updateAuthorityFromConfig is called
     * again. If the stored value is null, the lookup is repeated on the next call.
     */
    public static AuthorityBase getAuthority() {
        if (authority == null) {
            updateAuthorityFromConfig(SyneniaReaderApplication.getAppConfig());
        }

        return authority;
    }

    public static void updateAuthorityFromConfig(AppConfig config) {
        // A missing config or a missing type both give a NoAuthority with type "none".
        if (config == null) {
            authority = new NoAuthority();
            return;
        }

        String authorityType = config.authorityType;

        if (authorityType == null) {
            authority = new NoAuthority();
            return;
        }

        try {
            // The String switch is case-sensitive. For example, "tulo" gives
            // PrenlyAuthority("tulo"), while "Tulo" falls to default.
            switch (authorityType) {
                case "prenly":
                case "prenly-legacy":
                case "kayak":
                case "vision":
                case "travronden":
                case "remote-api":
                case "ci360":
                case "tulo":
                    authority = new PrenlyAuthority(authorityType);
                    break;

                case "expressen":
                case "spid":
                case "mediaconnect":
                    // The flavor's result is stored as returned, together with the config's
                    // authoritySettings.
                    authority = FlavorConfig.getCustomAuthority(authorityType, config.authoritySettings);
                    break;
                // Unknown types are logged but still get a PrenlyAuthority carrying that type
                // string. For example, "foo" gives PrenlyAuthority("foo").
                default:
                    Log.d(TAG, "Unknown authority type '" + authorityType + "'");
                    authority = new PrenlyAuthority(authorityType);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            authority = new NoAuthority();
        }
    }

}
