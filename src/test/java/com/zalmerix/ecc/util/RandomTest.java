/*
 * Checks the seeded Random: equal seeds repeat, while a changed seed or a continued stream
 * differs, and draws bounded by a 1024-bit prime still reach the leading byte.
 */
package com.zalmerix.ecc.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class RandomTest {
    private static byte[] bytes(Random r) {
        byte[] b = new byte[50];
        r.nextBytes(b);
        return b;
    }

    @Test
    public void theSameSeedGivesTheSameBytes() {
        byte[] seed = { 1, 2, 3, 4 };
        byte[] a = bytes(new Random(seed));
        assertArrayEquals(a, bytes(new Random(seed)));
        assertFalse(java.util.Arrays.equals(a, bytes(new Random(new byte[] { 1, 2, 3, 5 }))));
        Random r = new Random(seed);
        r.nextBytes(new byte[50]);
        assertFalse(java.util.Arrays.equals(a, bytes(r)));
    }

    @Test
    public void valuesBelowAPrimeReachItsTopBits() {
        // A fixed java.util.Random seed gives the same prime on each run, and toByteArray returns
        // 129 bytes: a zero sign byte, then 128 magnitude bytes.
        byte[] prime = java.math.BigInteger.probablePrime(1024, new java.util.Random(1)).toByteArray();
        Random r = new Random(new byte[] { 1, 2, 3, 4 }, prime, false);
        boolean topBitsSeen = false;
        for (int i = 0; i < 20; i++) {
            byte[] value = new byte[128];
            r.nextBytes(value);
            topBitsSeen |= value[0] != 0;
        }
        assertTrue(topBitsSeen);
    }
}
