/*
 * Holds a code, an id, a message and data as plain values behind ICypherResponse. Unlike the other
 * responses it has no decryption and no header, and each setter simply stores what its getter
 * returns.
 */
package app.drm2;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ICypherResponse;

public class Result implements ICypherResponse {

    private int code;

    private String data;

    private String id;

    private String message;

    public Result() {
    }

    public String getId() {
        return this.id;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCode() {
        return this.code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return this.data;
    }
}
