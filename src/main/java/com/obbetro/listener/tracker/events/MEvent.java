/*
 * Abstract base for events that report a type code. Its self-typed Builder has thisObject() return
 * the concrete builder for chaining and build() return getObject().
 */
package com.obbetro.listener.tracker.events;

/**
 * Base of the tracker events; each event names its type code, and its Builder makes it.
 */
public abstract class MEvent {

    protected MEvent() {}

    /**
     * @return the event's type code
     */
    public abstract String getEvent();

    public abstract static class Builder<T extends MEvent, B extends Builder<T, B>> {

        protected abstract T getObject();

        protected abstract B thisObject();

        public T build() {
            return getObject();
        }
    }
}
