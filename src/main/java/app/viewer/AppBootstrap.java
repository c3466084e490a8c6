package app.viewer;

/**
 * How the app starts: set by the Application before the managers are built, read by the
 * download manager and the startup recovery check.
 */
public final class AppBootstrap {
    public enum StartupMode {
        /** The startup checks (recovery) run only on the first start after install. */
        FIRST_ONLY,
        /** They run on every start. */
        START_EVERY
    }

    private static final AppBootstrap INSTANCE = new AppBootstrap();

    private StartupMode mode = StartupMode.START_EVERY;

    private AppBootstrap() {
    }

    public static AppBootstrap getInstance() {
        return INSTANCE;
    }

    public StartupMode getMode() {
        return mode;
    }

    public void setStartupMode(StartupMode mode) {
        this.mode = mode;
    }
}
