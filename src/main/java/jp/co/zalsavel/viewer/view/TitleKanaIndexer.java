/*
 * Groups records into kana rows using each record's author sort string.
 */
package jp.co.zalsavel.viewer.view;

import app.storage.ContentRecord;

public class TitleKanaIndexer extends KanaIndexer {

    @Override
    protected String getReading(ContentRecord cc) {
        return cc.getAuthorSort();
    }
}
