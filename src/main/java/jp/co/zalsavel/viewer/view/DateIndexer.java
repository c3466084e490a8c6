/*
 * Groups content records by their creation day, using the date formatted with the pattern
 * "yyy-MM-dd" as the key.
 */
package jp.co.zalsavel.viewer.view;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.storage.ContentRecord;

public class DateIndexer implements Indexer {

    @Override
    public Map group(List list) {
        LinkedHashMap result = new LinkedHashMap();
        DateFormat sdf = new SimpleDateFormat("yyy-MM-dd");
        // The list is walked from last to first, and the LinkedHashMap keeps insertion order. So
        // [A day1, B day2, C day1] becomes {day1: [C, A], day2: [B]}, and an empty list gives an
        // empty map.
        for(int i = list.size()-1; i >= 0; i--) {
            ContentRecord rec = (ContentRecord)list.get(i);
            String date = sdf.format(rec.getCreated());
            if(result.containsKey(date)) {
                ArrayList items = (ArrayList)result.get(date);
                items.add(rec);
            } else {
                ArrayList items = new ArrayList();
                items.add(rec);
                result.put(date, items);
            }
        }
        return result;
    }
}
