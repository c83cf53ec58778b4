/*
 * Checks CharRange membership, and checks covers, which asks whether every char of another range
 * also lies in this one, across plain and negated ranges.
 */
package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CharRangeTest {

    @Test
    void containsHonoursNegationAndSwappedBounds() {
        // Bounds given as z then a still describe a through z.
        CharRange range = new CharRange('z', 'a');
        assertTrue(range.contains('m'));
        assertFalse(range.contains('A'));
        CharRange negated = new CharRange('a', 'z', true);
        assertFalse(negated.contains('m'));
        assertTrue(negated.contains('A'));
    }

    @Test
    void coversEachCombinationOfNegation() {
        CharRange az = new CharRange('a', 'z');
        assertTrue(az.covers(new CharRange('c', 'f')));
        assertFalse(az.covers(new CharRange('A', 'c')));
        // Negated c is every char except c, which reaches far outside a to z, so only the full
        // char range covers it.
        assertFalse(az.covers(new CharRange('c', true)));
        assertTrue(new CharRange(Character.MIN_VALUE, Character.MAX_VALUE).covers(new CharRange('c', true)));

        CharRange notAz = new CharRange('a', 'z', true);
        assertTrue(notAz.covers(new CharRange('0', '9')));
        assertFalse(notAz.covers(new CharRange('0', 'b')));
        // Negated A to ~ holds only chars below A or above ~, and none of those is a lowercase
        // letter, so it fits within not a to z. Negated b to c includes d and so fails.
        assertTrue(notAz.covers(new CharRange('A', '~', true)));
        assertFalse(notAz.covers(new CharRange('b', 'c', true)));
    }
}
