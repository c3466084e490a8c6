/*
 * Each constant is one error code tied to one Kind, and the Kind holds the user-facing text for
 * its group. Codes carry no text of their own, so every code of a Kind shows the same sentence.
 * getMessage adds the constant's name in brackets to that sentence. ContentException builds its
 * exception message from getMessage and, when given one, adds a space and a detail string after
 * it.
 */
package app.error;

/**
 * The app's error codes. The prefix tells the part that failed: VE_01 the database and storage,
 * VE_02 downloads (but VE_02049: a protected file the DRM engine does not open), VE_03
 * thumbnails, VE_04 the content list, EI_01 file and network access, DE_01 the DRM decoder.
 * {@link #toString()} is the constant's name.
 */
public enum ErrorCode implements ErrorInfo {
    /**
     * name() is part of every message, so renaming a constant changes what the user sees and
     * breaks any lookup by the old name.
     */
    DE_01006(Kind.DRM),
    DE_01007(Kind.DRM),
    DE_01008(Kind.DRM),
    DE_01009(Kind.DRM),
    DE_01014(Kind.DRM),
    DE_01016(Kind.DRM),
    DE_01018(Kind.DRM),
    DE_01019(Kind.DRM),
    DE_01020(Kind.DRM),
    DE_01021(Kind.DRM),
    EI_01004(Kind.FILE),
    EI_01005(Kind.FILE),
    EI_01006(Kind.FILE),
    EI_01008(Kind.FILE),
    EI_01012(Kind.FILE),
    EI_01013(Kind.FILE),
    EI_01014(Kind.FILE),
    EI_01016(Kind.FILE),
    EI_01018(Kind.FILE),
    EI_01020(Kind.FILE),
    EI_01023(Kind.FILE),
    EI_01025(Kind.FILE),
    EI_01026(Kind.FILE),
    EI_01027(Kind.FILE),
    EI_01028(Kind.FILE),
    EI_01029(Kind.FILE),
    EI_01030(Kind.FILE),
    EI_01031(Kind.FILE),
    EI_01033(Kind.FILE),
    EI_01035(Kind.FILE),
    EI_01036(Kind.FILE),
    EI_01037(Kind.FILE),
    EI_01038(Kind.FILE),
    EI_01039(Kind.FILE),
    EI_01101(Kind.FILE),
    EI_01102(Kind.FILE),
    EI_01103(Kind.FILE),
    EI_01104(Kind.FILE),
    VE_01002(Kind.DATA),
    VE_01004(Kind.DATA),
    VE_01005(Kind.DATA),
    VE_01006(Kind.DATA),
    VE_01007(Kind.DATA),
    VE_01008(Kind.DATA),
    VE_01009(Kind.DATA),
    VE_01010(Kind.DATA),
    VE_01011(Kind.DATA),
    VE_01012(Kind.DATA),
    VE_01013(Kind.DATA),
    VE_01014(Kind.DATA),
    VE_01015(Kind.DATA),
    VE_01016(Kind.DATA),
    VE_01017(Kind.DATA),
    VE_01018(Kind.DATA),
    VE_01019(Kind.DATA),
    VE_01020(Kind.DATA),
    VE_01021(Kind.DATA),
    VE_01022(Kind.DATA),
    VE_01023(Kind.DATA),
    VE_01024(Kind.DATA),
    VE_01025(Kind.DATA),
    VE_01026(Kind.DATA),
    VE_01027(Kind.DATA),
    VE_01028(Kind.DATA),
    VE_01029(Kind.DATA),
    VE_01030(Kind.DATA),
    VE_01031(Kind.DATA),
    VE_02002(Kind.DOWNLOAD),
    VE_02024(Kind.DOWNLOAD),
    VE_02026(Kind.DOWNLOAD),
    VE_02027(Kind.DOWNLOAD),
    VE_02029(Kind.DOWNLOAD),
    VE_02030(Kind.DOWNLOAD),
    VE_02031(Kind.DOWNLOAD),
    VE_02032(Kind.DOWNLOAD),
    VE_02033(Kind.DOWNLOAD),
    VE_02035(Kind.DOWNLOAD),
    VE_02036(Kind.DOWNLOAD),
    VE_02037(Kind.DOWNLOAD),
    VE_02038(Kind.DOWNLOAD),
    VE_02039(Kind.DOWNLOAD),
    VE_02040(Kind.DOWNLOAD),
    VE_02042(Kind.DOWNLOAD),
    VE_02043(Kind.DOWNLOAD),
    VE_02044(Kind.DOWNLOAD),
    VE_02045(Kind.DOWNLOAD),
    VE_02047(Kind.DOWNLOAD),
    /**
     * Because of its Kind, its message starts with the DRM text even though the bracketed code
     * still reads VE_02049.
     */
    VE_02049(Kind.DRM),
    VE_02051(Kind.DOWNLOAD),
    VE_03001(Kind.THUMBNAIL),
    VE_03002(Kind.THUMBNAIL),
    VE_03011(Kind.THUMBNAIL),
    VE_03013(Kind.THUMBNAIL),
    VE_03014(Kind.THUMBNAIL),
    VE_03015(Kind.THUMBNAIL),
    VE_03016(Kind.THUMBNAIL),
    VE_03017(Kind.THUMBNAIL),
    VE_04001(Kind.LIST),
    VE_04002(Kind.LIST),
    VE_04003(Kind.LIST),
    VE_04004(Kind.LIST),
    VE_04005(Kind.LIST),
    VE_04006(Kind.LIST),
    VE_04007(Kind.LIST),
    VE_04008(Kind.LIST),
    VE_04009(Kind.LIST),
    VE_04010(Kind.LIST),
    VE_04011(Kind.LIST);

    /**
     * Groups the codes by the area that failed. It is package-private, so only the message text
     * leaves this file.
     */
    enum Kind {
        DATA("データの読み書きに失敗しました。"),
        DOWNLOAD("ダウンロードに失敗しました。"),
        THUMBNAIL("サムネイルの作成に失敗しました。"),
        LIST("一覧の表示に失敗しました。"),
        FILE("ファイルまたはネットワークへのアクセスに失敗しました。"),
        DRM("作品を開けませんでした。");

        final String text;

        Kind(String text) {
            this.text = text;
        }
    }

    private final Kind kind;

    ErrorCode(Kind kind) {
        this.kind = kind;
    }

    @Override
    public String getMessage() {
        // For example, VE_03011 gives the THUMBNAIL text followed by " [VE_03011]";
        // ContentException(VE_03011, cid) then appends " " and the cid.
        return kind.text + " [" + name() + "]";
    }
}
