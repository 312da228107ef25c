package com.tds.tapdb.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellHelperTest {

    @Test
    public void runShellReturnsWhatShPrinted() {
        assertEquals("hello tapdb\n", ShellHelper.getInstance().runShell("echo hello tapdb"));
    }

    @Test
    public void getSystemPropertyReadsThePlatformProperty() {
        assertEquals("35", ShellHelper.getInstance().getSystemProperty("ro.build.version.sdk"));
        // SystemProperties.get gives "" for a property that is not set; only a failed lookup gives null.
        assertEquals("", ShellHelper.getInstance().getSystemProperty("tapdb.no.such.property"));
    }
}
