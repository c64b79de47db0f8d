/*
 * Holds two Date references as given, with no check that begin precedes end.
 */
package com.valbenia.engbird.bean;

import java.util.Date;

public class DateRange {
    public Date dateBegin;
    public Date dateEnd;

    public DateRange(Date dateBegin, Date dateEnd) {
        this.dateBegin = dateBegin;
        this.dateEnd = dateEnd;
    }
}
