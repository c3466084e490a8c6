package app.viewer;

/**
 * Result of the licence check before a protected document is shown: SUCCESS opens it, CANCELED
 * means the user cancelled the login, FAILED means the licence could not be had.
 */
public enum LicenseResult implements ErrorResult {
    SUCCESS(""),
    CANCELED("ログインがキャンセルされました。"),
    FAILED("ライセンスを取得できませんでした。");

    private final String text;

    LicenseResult(String text) {
        this.text = text;
    }

    @Override
    public String getMessage() {
        return text;
    }

    @Override
    public String getResultCode() {
        return text + " [" + name() + "]";
    }
}
