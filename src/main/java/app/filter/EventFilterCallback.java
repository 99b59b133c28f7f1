/*
 * Callback contract for clearing a filter or applying an EventFilterCondition.
 */
package app.filter;

import com.jalsaria.model.EventFilterCondition;

public interface EventFilterCallback {
    void clear();
    void apply(EventFilterCondition condition);
}
