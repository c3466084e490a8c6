/*
 * Sorts content records into Japanese kana-row groups using the first character of a reading
 * string that each subclass supplies. A shared static table maps single hiragana and katakana
 * characters, including small and voiced forms, to a row name. group looks up each record's first
 * character in that table and appends the record to that row's list. Records whose reading is
 * empty or starts with a character not in the table are gathered under "#". The result is a
 * TreeMap, so groups come out sorted by key.
 */
package jp.co.zalsavel.viewer.view;

import android.text.TextUtils;

import app.storage.ContentRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public abstract class KanaIndexer implements Indexer {
    /**
     * Each key is a one-character string. Hiragana and katakana forms share a row name, so ア and あ
     * land in the same group. The map is public, static and mutable, so every subclass and caller
     * shares this one table.
     */
    public static HashMap<String,String> kanaRowMap = new HashMap<>();
    static {
        // The あ行 row also takes small vowels, ゔ/ヴ and ヱ.
        kanaRowMap.put("あ", "あ行"); kanaRowMap.put("ア", "あ行");
        kanaRowMap.put("ぁ", "あ行"); kanaRowMap.put("ァ", "あ行");
        kanaRowMap.put("い", "あ行"); kanaRowMap.put("イ", "あ行");
        kanaRowMap.put("ぃ", "あ行"); kanaRowMap.put("ィ", "あ行");
        kanaRowMap.put("う", "あ行"); kanaRowMap.put("ウ", "あ行");
        kanaRowMap.put("ぅ", "あ行"); kanaRowMap.put("ゥ", "あ行"); kanaRowMap.put("ゔ", "あ行"); kanaRowMap.put("ヴ", "あ行");
        kanaRowMap.put("え", "あ行"); kanaRowMap.put("エ", "あ行"); kanaRowMap.put("ヱ", "あ行");
        kanaRowMap.put("ぇ", "あ行"); kanaRowMap.put("ェ", "あ行");
        kanaRowMap.put("お", "あ行"); kanaRowMap.put("オ", "あ行");
        kanaRowMap.put("ぉ", "あ行"); kanaRowMap.put("ォ", "あ行");

        kanaRowMap.put("か", "か行"); kanaRowMap.put("カ", "か行");
        kanaRowMap.put("が", "か行"); kanaRowMap.put("ガ", "か行");
        kanaRowMap.put("き", "か行"); kanaRowMap.put("キ", "か行");
        kanaRowMap.put("ぎ", "か行"); kanaRowMap.put("ギ", "か行");
        kanaRowMap.put("く", "か行"); kanaRowMap.put("ク", "か行");
        kanaRowMap.put("ぐ", "か行"); kanaRowMap.put("グ", "か行");
        kanaRowMap.put("け", "か行"); kanaRowMap.put("ケ", "か行");
        kanaRowMap.put("げ", "か行"); kanaRowMap.put("ゲ", "か行");
        kanaRowMap.put("こ", "か行"); kanaRowMap.put("コ", "か行");
        kanaRowMap.put("ご", "か行"); kanaRowMap.put("ゴ", "か行");

        kanaRowMap.put("さ", "さ行"); kanaRowMap.put("サ", "さ行");
        kanaRowMap.put("ざ", "さ行"); kanaRowMap.put("ザ", "さ行");
        kanaRowMap.put("し", "さ行"); kanaRowMap.put("シ", "さ行");
        kanaRowMap.put("じ", "さ行"); kanaRowMap.put("ジ", "さ行");
        kanaRowMap.put("す", "さ行"); kanaRowMap.put("ス", "さ行");
        kanaRowMap.put("ず", "さ行"); kanaRowMap.put("ズ", "さ行");
        kanaRowMap.put("せ", "さ行"); kanaRowMap.put("セ", "さ行");
        kanaRowMap.put("ぜ", "さ行"); kanaRowMap.put("ゼ", "さ行");
        kanaRowMap.put("そ", "さ行"); kanaRowMap.put("ソ", "さ行");
        kanaRowMap.put("ぞ", "さ行"); kanaRowMap.put("ゾ", "さ行");

        kanaRowMap.put("た", "た行"); kanaRowMap.put("タ", "た行");
        kanaRowMap.put("だ", "た行"); kanaRowMap.put("ダ", "た行");
        kanaRowMap.put("ち", "た行"); kanaRowMap.put("チ", "た行");
        kanaRowMap.put("ぢ", "た行"); kanaRowMap.put("ヂ", "た行");
        // The small っ and ッ share the た行 row with つ and ツ.
        kanaRowMap.put("つ", "た行"); kanaRowMap.put("っ", "た行"); kanaRowMap.put("ツ", "た行"); kanaRowMap.put("ッ", "た行");
        kanaRowMap.put("づ", "た行"); kanaRowMap.put("ヅ", "た行");
        kanaRowMap.put("て", "た行"); kanaRowMap.put("テ", "た行");
        kanaRowMap.put("で", "た行"); kanaRowMap.put("デ", "た行");
        kanaRowMap.put("と", "た行"); kanaRowMap.put("ト", "た行");
        kanaRowMap.put("ど", "た行"); kanaRowMap.put("ド", "た行");

        kanaRowMap.put("な", "な行"); kanaRowMap.put("ナ", "な行");
        kanaRowMap.put("に", "な行"); kanaRowMap.put("ニ", "な行");
        kanaRowMap.put("ぬ", "な行"); kanaRowMap.put("ヌ", "な行");
        kanaRowMap.put("ね", "な行"); kanaRowMap.put("ネ", "な行");
        kanaRowMap.put("の", "な行"); kanaRowMap.put("ノ", "な行");

        kanaRowMap.put("は", "は行"); kanaRowMap.put("ハ", "は行");
        kanaRowMap.put("ば", "は行"); kanaRowMap.put("バ", "は行");
        kanaRowMap.put("ぱ", "は行"); kanaRowMap.put("パ", "は行");
        kanaRowMap.put("ひ", "は行"); kanaRowMap.put("ヒ", "は行");
        kanaRowMap.put("び", "は行"); kanaRowMap.put("ビ", "は行");
        kanaRowMap.put("ぴ", "は行"); kanaRowMap.put("ピ", "は行");
        kanaRowMap.put("ふ", "は行"); kanaRowMap.put("フ", "は行");
        kanaRowMap.put("ぶ", "は行"); kanaRowMap.put("ブ", "は行");
        kanaRowMap.put("ぷ", "は行"); kanaRowMap.put("プ", "は行");
        kanaRowMap.put("へ", "は行"); kanaRowMap.put("ヘ", "は行");
        kanaRowMap.put("べ", "は行"); kanaRowMap.put("ベ", "は行");
        kanaRowMap.put("ぺ", "は行"); kanaRowMap.put("ペ", "は行");
        kanaRowMap.put("ほ", "は行"); kanaRowMap.put("ホ", "は行");
        kanaRowMap.put("ぼ", "は行"); kanaRowMap.put("ボ", "は行");
        kanaRowMap.put("ぽ", "は行"); kanaRowMap.put("ポ", "は行");

        kanaRowMap.put("ま", "ま行"); kanaRowMap.put("マ", "ま行");
        kanaRowMap.put("み", "ま行"); kanaRowMap.put("ミ", "ま行");
        kanaRowMap.put("む", "ま行"); kanaRowMap.put("ム", "ま行");
        kanaRowMap.put("め", "ま行"); kanaRowMap.put("メ", "ま行");
        kanaRowMap.put("も", "ま行"); kanaRowMap.put("モ", "ま行");

        // Small ゃ, ゅ and ょ count as や行, the same as their full-size forms.
        kanaRowMap.put("や", "や行"); kanaRowMap.put("ヤ", "や行");
        kanaRowMap.put("ゃ", "や行"); kanaRowMap.put("ャ", "や行");
        kanaRowMap.put("ゆ", "や行"); kanaRowMap.put("ユ", "や行");
        kanaRowMap.put("ゅ", "や行"); kanaRowMap.put("ュ", "や行");
        kanaRowMap.put("よ", "や行"); kanaRowMap.put("ヨ", "や行");
        kanaRowMap.put("ょ", "や行"); kanaRowMap.put("ョ", "や行");

        kanaRowMap.put("ら", "ら行"); kanaRowMap.put("ラ", "ら行");
        kanaRowMap.put("り", "ら行"); kanaRowMap.put("リ", "ら行");
        kanaRowMap.put("る", "ら行"); kanaRowMap.put("ル", "ら行");
        kanaRowMap.put("れ", "ら行"); kanaRowMap.put("レ", "ら行");
        kanaRowMap.put("ろ", "ら行"); kanaRowMap.put("ロ", "ら行");

        // ん and ン have no row of their own and are grouped under わ行.
        kanaRowMap.put("わ", "わ行"); kanaRowMap.put("ワ", "わ行");
        kanaRowMap.put("を", "わ行"); kanaRowMap.put("ヲ", "わ行");
        kanaRowMap.put("ん", "わ行"); kanaRowMap.put("ン", "わ行");
    }

    /**
     * Subclasses return the string whose first character picks the row. A null or empty result
     * sends the record to "#".
     */
    protected abstract String getReading(ContentRecord cc);

    @Override
    public TreeMap group(List baseList) {
        // TreeMap orders keys by String comparison. "#" sorts before every row name, and the row
        // names sort あ行, か行 … わ行 by the code point of their first character. So "#" comes first
        // even though it is inserted last.
        TreeMap result = new TreeMap();
        ArrayList<ContentRecord> otherList = new ArrayList<>();
        Iterator itr = baseList.iterator();
        while(itr.hasNext()) {
            ContentRecord cc = (ContentRecord)itr.next();
            String reading = getReading(cc);
            // charAt(0) reads a single UTF-16 unit. Any first character that is not a table key,
            // such as a Latin letter, digit or kanji, sends the record to the "#" list.
            if(!TextUtils.isEmpty(reading) && kanaRowMap.containsKey(String.valueOf(reading.charAt(0)))) {
                String row = kanaRowMap.get(String.valueOf(reading.charAt(0)));
                ArrayList<ContentRecord> bookList = null;
                if (!TextUtils.isEmpty(row)) {
                    bookList = (ArrayList)result.get(row);
                }
                // The first record of a row creates that row's list. Later records append to it,
                // so within a row the order of baseList is kept.
                if(bookList == null) {
                    bookList = new ArrayList<ContentRecord>();
                    result.put(row, bookList);
                }
                bookList.add(cc);
            } else {
                otherList.add(cc);
            }
        }
        // "#" is added only when it has records, so the result never holds an empty group. For
        // example, readings "かさ", "アメ", "1" and "" give {"#": [1, ""], "あ行": [アメ], "か行": [かさ]}.
        if(otherList.size() > 0) {
            result.put("#", otherList);
        }
        return result;
    }
}
