/*
 * Delivers an EventList, in initial or updated form, or an int error code when the list cannot be
 * obtained.
 */
package com.jalsaria.utils.interfaces;

import com.jalsaria.model.EventList;

public interface IEventListListener {
    public void onGetEventList(EventList eventList);
    public void onGetUpdateEventList(EventList eventList);
    public void onGetEventListFailed(int errorCode);
}
