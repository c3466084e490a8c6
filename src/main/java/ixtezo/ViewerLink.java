/*
 * Parses a link carrying the viewer scheme into a product id, file name and extension, and builds
 * an https form of the link. A uri that is null or whose text lacks the scheme is not parsed, so
 * every field stays null. Each parsed id gets a random suffix, so two links to the same product
 * yield different ids.
 */
package ixtezo;

import android.net.Uri;
import android.text.TextUtils;

import java.util.UUID;

/**
 * ビューアのスキームを持つURLを解析する。
 */
public class ViewerLink {
    // url
    private Uri uri = null;
    
    // 商品ID
    private String id = null;
    
    // 元のファイル名
    private String baseName = null;

    // ファイル名(拡張子付き)
    private String fileName = null;

    // 拡張子のみ
    private String extension = null; 
    

    /**
     * コンストラクタ
     * @param uri ビューアのスキームを持つURL
     */
    public ViewerLink(Uri uri) {
        if (uri != null && uri.toString().indexOf(getScheme()) >= 0) {
            this.uri = uri;
            parse();
        }
    }
    
    /**
     * ViewerLinkがサポートするスキームを返す。
     * @return スキーム
     */
    public static String getScheme() {
        return "dlsiteviewer";
    }
    
    /**
     * 商品IDとファイル名を解析する。
     * URLがqueryにproduct_idを伴うならそこから商品IDを、
     * そうでなければパスの末尾のセグメント文字列を取り出して
     * 識別子とする。
     */
    private void parse() {

        // The query is cut off before the last path segment is taken, so .../dir/A123.zip?x=1
        // gives the base name A123.zip.
        String uriPath = getUri().toString().split("\\?")[0];
        Uri resolved = Uri.parse(uriPath);
        
        String productId = uri.getQueryParameter("product_id");
        if (TextUtils.isEmpty(productId)) {
            baseName = resolved.getLastPathSegment();
            // The id is the text before the first dot and the extension is the text after the last
            // dot, so A123.tar.gz gives A123 and gz; a name without a dot yields the whole name
            // for both.
            String[] split = baseName.split("\\.", -1);
            id = split[0];
            extension = split[split.length - 1];
            this.fileName = baseName;
        } else {
            this.id = productId;
            this.extension = uri.getQueryParameter("extension");
            this.baseName = uri.getQueryParameter("filename");
            // With product_id present, the file name is rebuilt from the id and extension query
            // values, so A123 and zip give A123.zip, while baseName keeps the filename value.
            this.fileName = this.id + "." + this.extension;
        }
        // Appends _C_ and an uppercase UUID without hyphens (32 hex characters); ProductInfoApi
        // cuts at _C_ to get the product id back.
        id += "_C_" + UUID.randomUUID().toString().toUpperCase().replace("-", "");
    }
    

    /**
     * このリンクによって特定される作品のIDを返す。
     * （商品ID_C_に加えランダムな文字列を付与したもの）
     * @return この作品のユニークID
     */
    public String getUniqueId() {
        return id;
    }

    /**
     * ファイル名を返す。
     * @return ファイル名
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * スキームをhttpsに置き換えたURLを返す。
     */
    public Uri getUri() {
        // Only the first occurrence of the scheme text is replaced, and a new Uri is built on each
        // call.
        return Uri.parse(uri.toString().replaceFirst(getScheme(), "https"));
    }

    public Uri getOriginalUri() {
        return uri;
    }


}
