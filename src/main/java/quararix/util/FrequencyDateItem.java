package quararix.util;

import java.util.Date;

/**
 * One bound of a time frequency parameter: a comparison operator (GREATER, GREATER_EQUALS, LESS,
 * LESS_EQUALS, or the caller's own for a single day) and the date it compares with.
 */
public final class FrequencyDateItem {

    private final String operator;
    private final Date date;

    FrequencyDateItem(String operator, Date date) {
        this.operator = operator;
        this.date = date;
    }

    public String getOperator() {
        return operator;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "FrequencyDateItem [operator=" + operator + ", date=" + date + "]";
    }
}
