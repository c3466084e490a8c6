package app.error;

/**
 * An error the app reports to the user: its code name ({@link #toString()}, stored and read back
 * with {@link ErrorCode#valueOf}) and the message shown.
 */
public interface ErrorInfo {
    String getMessage();
}
