/*
 * Checks that ApplicationData.runProcess returns both the exit code and the whole standard output
 * of a command that prints a lot.
 */
package com.nornetec.choros.util;

import com.nornetec.arielle.util.Pair;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApplicationDataTest {

    @Test(timeout = 30000)
    public void aProcessOutputLongerThanThePipeHoldsIsReadWhole() throws Exception {
        Pair<Integer, String> result = ApplicationData.runProcess("seq 100000");
        assertEquals(0, (int) result.first);
        // seq 100000 prints 9 one-digit, 90 two-digit, 900 three-digit, 9000 four-digit and 90000
        // five-digit numbers and one six-digit number, each followed by a newline: 18 + 270 + 3600
        // + 45000 + 540000 + 7 = 588895 characters.
        assertEquals(588895, result.second.length());
        assertTrue(result.second.endsWith("\n100000\n"));
    }
}
