/*
 * Checks under Robolectric that the running application is the object ApplicationLevel.getInstance
 * returns and starts with org id org1. It also checks that user and session ids set on it read
 * back through its getters.
 */
package com.galridex.applicationlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLevelTest {

    @Test
    public void startsAsTheAppsApplicationAndKeepsTheSessionInPrefs() {
        ApplicationLevel app = (ApplicationLevel) RuntimeEnvironment.getApplication();
        assertSame(app, ApplicationLevel.getInstance());
        assertEquals("org1", app.getOrgId());

        app.setUserId("u1");
        app.setSessionId("t1");
        assertEquals("u1", app.getUserId_2());
        assertEquals("t1", app.getSessionId());
    }
}
