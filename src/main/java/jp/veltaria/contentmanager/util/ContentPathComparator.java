/*
 * Orders Content with nulls first, then by NFKC-normalized content_path, then by id.
 */
package jp.veltaria.contentmanager.util;

import java.text.Normalizer;
import java.util.Comparator;

import jp.veltaria.api.model.Content;

public class ContentPathComparator implements Comparator<Content> {
    @Override
    public int compare(Content o1, Content o2) {
        if(o1 == null && o2 == null) {
            return 0;
        }
        if(o1 != null && o2 == null) {
            return 1;
        }
        if(o1 == null && o2 != null) {
            return -1;
        }

        String content_path1 = o1.content_path;
        String content_path2 = o2.content_path;

        if(content_path1 != null && content_path2 == null) {
            return 1;
        }
        if(content_path1 == null && content_path2 != null) {
            return -1;
        }

        // both paths null: fall through to the id comparison
        int content_pathCompare = (content_path1 == null) ? 0
                : this.normalize(content_path1).compareTo(this.normalize(content_path2));
        // String.compareTo works by UTF-16 code unit, not locale collation, so ordering follows
        // code points after normalization.
        if(content_pathCompare != 0) {
            return content_pathCompare;
        }
        // Equal or both-null paths fall back to id; o1.id must not be null or this throws.
        return o1.id.compareTo(o2.id);
    }

    /**
     * NFKC maps compatibility forms together, e.g. full-width "Ａ" to "A", so such paths compare
     * equal.
     */
    private String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFKC);
    }
}
