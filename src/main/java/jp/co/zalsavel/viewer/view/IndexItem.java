/*
 * Holds one entry of an index list: either a header with only a name, or a named group with its
 * item list.
 */
package jp.co.zalsavel.viewer.view;

import java.util.ArrayList;

public class IndexItem {
    private ArrayList items;
    private String name;
    private boolean header;

    /**
     * Header entries carry no items, so getItems returns null for them.
     */
    public IndexItem(String name) {
        this.name = name;
        header = true;
        this.items = null;
    }

    public IndexItem(String name, ArrayList items) {
        this.name = name;
        header = false;
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public boolean isHeader() {
        return header;
    }
}
