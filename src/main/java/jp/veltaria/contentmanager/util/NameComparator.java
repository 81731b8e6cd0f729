/*
 * Same ordering scheme as the path comparator but on title: nulls first, NFKC-normalized titles,
 * then id.
 */
package jp.veltaria.contentmanager.util;

import java.text.Normalizer;
import java.util.Comparator;

import jp.veltaria.api.model.Content;

public class NameComparator implements Comparator<Content> {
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

        String title1 = o1.title;
        String title2 = o2.title;

        if(title1 != null && title2 == null) {
            return 1;
        }
        if(title1 == null && title2 != null) {
            return -1;
        }

        // both titles null: fall through to the id comparison
        int titleCompare = (title1 == null) ? 0
                : this.normalize(title1).compareTo(this.normalize(title2));
        // Comparison is by UTF-16 code unit, so titles are not sorted by Japanese reading or
        // locale rules.
        if(titleCompare != 0) {
            return titleCompare;
        }
        // Titles that normalize equal, or both null, fall back to id; a null o1.id throws here.
        return o1.id.compareTo(o2.id);
    }

    private String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFKC);
    }
}
