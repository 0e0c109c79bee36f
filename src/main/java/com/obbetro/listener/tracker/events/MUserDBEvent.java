/*
 * Defines an MEvent whose event code is "ud", created through a nested Builder that supplies the
 * generic MEvent.Builder type parameters and returns itself.
 */
package com.obbetro.listener.tracker.events;

public class MUserDBEvent extends MEvent {
    protected static final String TAG = MUserDBEvent.class.getSimpleName();

    /**
     * Protected; the nested Builder creates instances through getObject.
     */
    protected MUserDBEvent() {}

    @Override
    public String getEvent() {
        return "ud";
    }

    public final static class Builder extends MEvent.Builder<MUserDBEvent, Builder> {
        @Override
        protected MUserDBEvent getObject() {
            return new MUserDBEvent();
        }

        @Override
        protected Builder thisObject() {
            return this;
        }
    }
}
