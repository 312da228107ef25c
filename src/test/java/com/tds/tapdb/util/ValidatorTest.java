/*
 * Pins Validator's contracts: which limits are exclusive or inclusive, which exception type and
 * message each check throws, and what selectSequence picks.
 */
package com.tds.tapdb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

    private static String repeat(int length) {
        // length NUL chars turned into 'a', e.g. repeat(3) is "aaa".
        return new String(new char[length]).replace('\0', 'a');
    }

    @Test
    public void requireWithinLimitIsExclusiveAndKeepsItsMessages() {
        String ok = repeat(7);
        // Under the limit the same instance comes back; a length of exactly 8 already throws with
        // the caller's message.
        assertSame(ok, Validator.requireWithin8(ok, "too long"));
        assertEquals("too long", assertThrows(IllegalArgumentException.class,
                () -> Validator.requireWithin8(repeat(8), "too long")).getMessage());
        // Empty and null fail with "string is empty", ignoring the caller's message.
        assertEquals("string is empty", assertThrows(IllegalArgumentException.class,
                () -> Validator.requireWithin128("", "too long")).getMessage());
        assertEquals("string is empty", assertThrows(IllegalArgumentException.class,
                () -> Validator.requireWithin256(null, "too long")).getMessage());
    }

    @Test
    public void isInvalidLengthIsInclusive() {
        // The isWithin checks return true when the string is too long or empty: 64 gives false, 65
        // true.
        assertFalse(Validator.isWithin64(repeat(64)));
        assertTrue(Validator.isWithin64(repeat(65)));
        assertFalse(Validator.isWithin128(repeat(128)));
        assertTrue(Validator.isWithin256(repeat(257)));
        assertTrue(Validator.isWithin64Check(""));
        // A null string counts as invalid.
        assertTrue(Validator.isInvalidLength(10, null));
    }

    @Test
    public void collectionsTellNullFromEmpty() {
        List<String> items = Collections.singletonList("x");
        assertSame(items, Validator.requireNonEmptyCollection(items, "items"));
        // Null and empty are told apart: NullPointerException for null, IllegalArgumentException
        // for empty, each naming the collection.
        assertEquals("items must not be null", assertThrows(NullPointerException.class,
                () -> Validator.requireNonEmptyCollection(null, "items")).getMessage());
        assertEquals("items is empty", assertThrows(IllegalArgumentException.class,
                () -> Validator.requireNonEmptyCollection(Collections.emptyList(), "items")).getMessage());
    }

    @Test
    public void nullAndConditionChecksThrowAsDocumented() {
        // requireNonNull takes no message; requireNonNullMessage uses the one given.
        assertThrows(NullPointerException.class, () -> Validator.requireNonNull(null));
        assertEquals("no user", assertThrows(NullPointerException.class,
                () -> Validator.requireNonNullMessage(null, "no user")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> Validator.requireNonEmpty(""));
        assertEquals("bad", assertThrows(IllegalArgumentException.class,
                () -> Validator.requireTrueMessage(false, "bad")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> Validator.requireTrue(false));
        // true picks the third argument, false the second, so null can come back.
        assertEquals("b", Validator.selectSequence(true, "a", "b"));
        assertNull(Validator.selectSequence(false, null, "b"));
    }
}
