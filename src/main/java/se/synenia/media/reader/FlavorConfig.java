package se.synenia.media.reader;

import se.synenia.media.reader.net.apiRequestHandle.RequestHandlerInterface;
import se.synenia.media.reader.net.authorization.AuthorityBase;
import se.synenia.media.reader.utils.FlavorConfigBase;

/**
 * Configuration of the base flavor, which has no custom API handler and no custom authorities.
 */
public class FlavorConfig extends FlavorConfigBase {

    /**
     * Returns null, so API requests go to the standard handler.
     */
    public static RequestHandlerInterface getCustomApiHandler() {
        return null;
    }

    /**
     * Returns null, since this flavor has no authority of the given type.
     */
    public static AuthorityBase getCustomAuthority(String authorityType, String authoritySettings) {
        // Both arguments are ignored, so every authority type and settings string gives null.
        return null;
    }
}
