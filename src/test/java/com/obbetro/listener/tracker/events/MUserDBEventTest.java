/*
 * Checks that MUserDBEvent.Builder yields an event whose type is "ud" and returns a new instance
 * on every build call.
 */
package com.obbetro.listener.tracker.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class MUserDBEventTest {

    @Test
    public void builderBuildsANewUserDbEventEachTime() {
        MUserDBEvent.Builder builder = new MUserDBEvent.Builder();
        MUserDBEvent event = builder.build();
        assertEquals("ud", event.getEvent());
        assertNotSame(event, builder.build());
    }
}
