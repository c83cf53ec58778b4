/*
 * Checks that ArrayUtils.reverse reverses arrays in place, both Object and int arrays.
 */
package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class ArrayUtilsTest {

    @Test
    void reversesOddAndEvenLengths() {
        // With three elements the middle one stays put, while with four every element moves, so
        // both stopping cases of the swap are exercised.
        Object[] odd = {"a", "b", "c"};
        ArrayUtils.reverse(odd);
        assertArrayEquals(new Object[] {"c", "b", "a"}, odd);

        int[] even = {1, 2, 3, 4};
        ArrayUtils.reverse(even);
        assertArrayEquals(new int[] {4, 3, 2, 1}, even);
    }
}
