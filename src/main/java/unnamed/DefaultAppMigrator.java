package unnamed;

/**
 * The default flavor has nothing to migrate.
 */
public class DefaultAppMigrator implements AppMigrator {
    /**
     * Does nothing, so calling it any number of times has no effect.
     */
    @Override
    public void migrate() {
    }
}
