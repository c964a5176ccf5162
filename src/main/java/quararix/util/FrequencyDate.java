/*
 * Immutable holder of a frequency type, a relation and a list of items, built only from within
 * this package; the list reference is stored and returned as passed.
 */
package quararix.util;

import java.util.List;

/**
 * 时间频率参数
 */
public final class FrequencyDate {

    private final String type;
    private final String relation;
    private final List<FrequencyDateItem> items;

    FrequencyDate(String type, String relation, List<FrequencyDateItem> items) {
        this.type = type;
        this.relation = relation;
        this.items = items;
    }

    public String getType() {
        return type;
    }

    public String getRelation() {
        return relation;
    }

    public List<FrequencyDateItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "FrequencyDate [type=" + type + ", relation=" + relation + ", items=" + items + "]";
    }
}
