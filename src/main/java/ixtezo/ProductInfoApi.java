/*
 * Fetches product metadata for a content id from a remote HTTP API and parses the XML reply into
 * an instance of this class. requestInfo strips the id's suffix, opens the connection, and
 * registers SAX end-text listeners that copy the status, message, title, kana title, author and
 * URL into the instance as each element closes. load runs the request on the caller's thread,
 * while loadInBackground runs it on a new thread but still blocks until it finishes. getStatus
 * then maps the raw status text to the Status enum.
 */
package ixtezo;

import app.error.ContentException;
import app.error.ErrorCode;
import http.HttpRequest;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.xml.sax.SAXException;

/**
 * APIによる作品情報取得。
 */
public class ProductInfoApi {

    /**
     * requestInfo appends ?cid= and the trimmed id to this URL.
     */
    private static String API_URL = "https://api.store.example/cypher/viewer_api.php";

    // レスポンスのステータスコード
    private static String RESULT_CODE_OK = "ok";
    private static String RESULT_CODE_NG = "error";
    private static String RESULT_CODE_MAINTENANCE = "mente";

    public enum Status {
        SUCCESS, ERROR, MAINTENANCE
    }
    

    // レスポンスからの取得項目
    private String status;         // 処理結果
    private String message;        // エラーメッセージ
    private String title;          // タイトル
    private String titleKana;      // タイトルのカタカナ表記
    private String author;         // サークル名
    private String authorKana;     // サークル名のカタカナ表記
    private String url;            // 商品詳細ページ
    

    private ProductInfoApi() {}

    /**
     * Package-level setters called by the parser's listeners; each one overwrites, so a repeated
     * element keeps its last value.
     */
    static void setAuthor(ProductInfoApi info, String value) {info.author = value;}
    static void setAuthorKana(ProductInfoApi info, String value) {info.authorKana = value;}
    static void setStatus(ProductInfoApi info, String value) {info.status = value;}
    static void setUrl(ProductInfoApi info, String value) {info.url = value;}
    static void setMessage(ProductInfoApi info, String value) {info.message = value;}
    static void setTitle(ProductInfoApi info, String value) {info.title = value;}
    static void setTitleKana(ProductInfoApi info, String value) {info.titleKana = value;}

    static ProductInfoApi load(String cid) throws ContentException {
        return requestInfo(cid);
    }
    
    /**
     * task.get blocks the caller until the new thread has finished the request. Any failure,
     * including interruption or a ContentException from load wrapped in an ExecutionException, is
     * rethrown unchecked as a ContentException with EI_01033.
     */
    public static ProductInfoApi loadInBackground(final String id) {
        try {
            FutureTask<ProductInfoApi> task = new FutureTask<ProductInfoApi>(new Callable<ProductInfoApi>() {
                @Override
                public ProductInfoApi call() throws ContentException {
                    return ProductInfoApi.load(id);
                }
            });
            new Thread(task).start();
            return task.get();
        } catch (Exception e) {
            throw sneakyThrow(new ContentException(e, ErrorCode.EI_01033));
        }
    }

    /**
     * APIをリクエストする。
     * 商品IDの後ろに付加されたランダム文字列は不要なのでカットする。
     * @return 解析した結果
     * @throws ContentException
     */
    private static ProductInfoApi requestInfo(String id) throws ContentException {
        // Only the text before the first _C_ is sent, so ABC_C_1F2E becomes ABC; an id without the
        // marker is sent whole.
        String productId = id.split("_C_", -1)[0];

        HttpRequest request = new HttpRequest(API_URL + "?cid=" + productId);
        // Ten seconds, in milliseconds, for reading the reply.
        request.setReadTimeout(10 * 1000);

        final ProductInfoApi info = new ProductInfoApi();
        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            try {
                conn = request.openConnection();
            } catch (IOException e) {
                throw new ContentException(e, ErrorCode.EI_01035);
            }

            // A null connection, an unreadable response code or any status other than 200 returns
            // null instead of throwing, so callers must handle a null result.
            if (conn == null) {
                return null;
            }

            int responseCode;
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                return null;
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            RootElement root = new RootElement("result");
            Element status = root.getChild("status");
            Element infoElement = root.getChild("info");
            // Listeners are keyed to result/status/error and result/status/message; the text of
            // the error element is what getStatus later compares.
            status.getChild("error").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    setStatus(info, body);
                }
            });
            status.getChild("message").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    setMessage(info, body);
                }
            });

            infoElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    setTitle(info, body);
                }
            });
            infoElement.getChild("title_kana").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    setTitleKana(info, body);
                }
            });
            // No element is registered for the author's kana, so both fields receive the same
            // author text.
            infoElement.getChild("author").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    setAuthor(info, body);
                    setAuthorKana(info, body);
                }
            });
            infoElement.getChild("url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    setUrl(info, body);
                }
            });
            // Parse failures are told apart by error code: IllegalStateException gives EI_01036,
            // I/O gives EI_01037 and malformed XML gives EI_01038. A connection failure above
            // gives EI_01035.
            try {
                is = conn.getInputStream();
                Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (IllegalStateException e) {
                throw new ContentException(e, ErrorCode.EI_01036);
            } catch (IOException e) {
                throw new ContentException(e, ErrorCode.EI_01037);
            } catch (SAXException e) {
                throw new ContentException(e, ErrorCode.EI_01038);
            }
            // Elements missing from the reply leave their fields null.
            return info;
        } finally {
            // The stream and the connection are released on every exit, including the early null
            // returns.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * コンテンツの著者名を返す。
     * @return 著者名
     */
    public String getAuthor() {
        return author;
    }
    
    /**
     * コンテンツの著者をかな書きであらわすテキストを返す。
     * @return 著者のかな表記
     */
    public String getAuthorKana() {
        return authorKana;
    }

    /**
     * 情報取得の結果ステータスを返す。
     * @return 結果ステータス
     */
    public Status getStatus() {
        // Matches ok, error and mente exactly, and any other text returns null. It relies on the
        // reply having set status through result/status/error.
        if (status.equals(RESULT_CODE_OK)) {
            return Status.SUCCESS;
        } else if (status.equals(RESULT_CODE_NG)) {
            return Status.ERROR;
        } else if (status.equals(RESULT_CODE_MAINTENANCE)) {
            return Status.MAINTENANCE;
        } else {
            return null;
        }
    }

    public String getUrl() {
        return url;
    }
    
    public String getMessage() {
        return message;
    }
    
    public String getTitle() {
        return title;
    }

    public String getTitleKana() {
        return this.titleKana;
    }

    // 検査例外を宣言せずに送出する。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared return type only lets callers write throw; control never comes back.
        throw (T) thrown;
    }

}
