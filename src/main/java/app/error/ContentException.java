package app.error;

/**
 * Unchecked failure of the app's content, storage, download and viewer code, carrying the
 * {@link ErrorCode} shown to the user and an optional detail (a path, an id, a status).
 */
public class ContentException extends RuntimeException {
    private final ErrorCode errorCode;

    public ContentException(ErrorCode errorCode) {
        this(null, errorCode, null);
    }

    public ContentException(ErrorCode errorCode, String detail) {
        this(null, errorCode, detail);
    }

    public ContentException(Throwable cause, ErrorCode errorCode) {
        this(cause, errorCode, null);
    }

    public ContentException(Throwable cause, ErrorCode errorCode, String detail) {
        super(detail == null ? errorCode.getMessage() : errorCode.getMessage() + " " + detail, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public ErrorInfo getErrorInfo() {
        return errorCode;
    }
}
