/*
 * Orders Content by numeric order_number with null contents and null numbers first, then by id.
 */
package jp.veltaria.contentmanager.util;

import java.math.BigDecimal;
import java.util.Comparator;

import jp.veltaria.api.model.Content;

public class OrderNumberComparator implements Comparator<Content> {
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

        BigDecimal order1 = o1.order_number;
        BigDecimal order2 = o2.order_number;

        if(order1 != null && order2 == null) {
            return 1;
        }
        if(order1 == null && order2 != null) {
            return -1;
        }

        // both order numbers null: fall through to the id comparison
        int orderCompare = (order1 == null) ? 0 : order1.compareTo(order2);
        // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 tie here and fall through to id,
        // unlike equals.
        if(orderCompare != 0) {
            return orderCompare;
        }
        // Id breaks ties so items with equal numbers keep a fixed order; a null o1.id throws.
        return o1.id.compareTo(o2.id);
    }
}
