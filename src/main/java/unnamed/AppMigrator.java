package unnamed;

/**
 * Moves data left by an earlier app onto this one; run once at start.
 */
public interface AppMigrator {
    void migrate();
}
