/*
 * Maps the elements of an authentication reply onto an AuthenticateServerResponse that the
 * constructor creates up front. As each element closes, element2Object reads the text gathered in
 * elementValue and stores it by tag name: the error code as an integer, and the convert id and
 * message as strings.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.xml;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.AuthenticateServerResponse;

public class AuthenticateServerParser extends CypherXmlParser {
	private final String TAG_ERROR = "error";
	private final String TAG_MESSAGE = "message";
	private final String TAG_CONVERT_ID = "convert_id";
	
    public AuthenticateServerParser(){
    	parseResult = new AuthenticateServerResponse();
    }
    /**
     * 蓄積要素に対して列挙された場合
     */
    protected void element2Object(String qName){
    	// Tags other than error, convert_id and message match no branch and leave the response
    	// unchanged.
    	String strTemp = this.elementValue.toString();
    	
    	if(qName.equals(TAG_ERROR)){
    		// エラー
    		((AuthenticateServerResponse)(this.parseResult)).setErrCode(this.parseInt(strTemp));
    	}else if(qName.equals(TAG_CONVERT_ID) ){
    		// 変換ID
    		((AuthenticateServerResponse)(this.parseResult)).setConvertId(strTemp);
    	}else if(qName.equals(TAG_MESSAGE) ){
    		// エラーメッセージ
    		((AuthenticateServerResponse)(this.parseResult)).setErrMessage(strTemp);
    	}
    }
}
