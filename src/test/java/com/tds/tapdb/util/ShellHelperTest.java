/*
 * Runs real sh commands through ShellHelper's singleton and checks that output comes back
 * byte-exact across UTF-8 read boundaries and beyond a pipe's capacity, and that system properties
 * are read.
 */
package com.tds.tapdb.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShellHelperTest {

    @Test
    public void runShellReturnsWhatShPrinted() {
        // The trailing newline of echo is kept.
        assertEquals("hello tapdb\n", ShellHelper.getInstance().runShell("echo hello tapdb"));
        // 200 three-byte characters: the 171st spans the first 512-byte read.
        byte[] wide = new byte[600];
        for (int i = 0; i < wide.length; i += 3) {
            wide[i] = (byte) 0xE4;
            wide[i + 1] = (byte) 0xBD;
            wide[i + 2] = (byte) 0xA0;
        }
        // %.0s eats each number from seq without printing it, so the octal escapes print the same
        // three bytes 200 times.
        assertEquals(new String(wide), ShellHelper.getInstance().runShell("printf '\\344\\275\\240%.0s' $(seq 1 200)"));
    }

    @Test
    public void runShellReadsOutputLargerThanThePipe() throws Exception {
        StringBuilder expected = new StringBuilder("start\n");
        for (int i = 1; i <= 30000; i++) {
            expected.append(i).append('\n');
        }
        // A blocked shell would hang the pipe read for good, so each call runs on its own thread.
        ExecutorService pool = Executors.newCachedThreadPool();
        // About 169 KB of output, well past a 64 KB pipe buffer; the sleep makes the first read
        // see only "start\n".
        Future<String> stdout = pool.submit(() -> ShellHelper.getInstance().runShell("echo start; sleep 0.2; seq 1 30000"));
        // sh floods stderr before printing done; only stdout comes back, so stderr must be drained
        // or sh would block.
        Future<String> stderr = pool.submit(() -> ShellHelper.getInstance().runShell("seq 1 30000 >&2; echo done"));
        assertEquals(expected.toString(), stdout.get(30, TimeUnit.SECONDS));
        assertEquals("done\n", stderr.get(30, TimeUnit.SECONDS));
    }

    @Test
    public void getSystemPropertyReadsThePlatformProperty() {
        // Robolectric reports the SDK level the test runs at.
        assertEquals("35", ShellHelper.getInstance().getSystemProperty("ro.build.version.sdk"));
        // SystemProperties.get gives "" for a property that is not set; only a failed lookup gives null.
        assertEquals("", ShellHelper.getInstance().getSystemProperty("tapdb.no.such.property"));
    }
}
