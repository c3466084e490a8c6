/*
 * Declares one grouping step that turns a flat list into a map of groups.
 */
package jp.co.zalsavel.viewer.view;

import java.util.List;
import java.util.Map;

public interface Indexer {
    public Map group(List originalList);
}
