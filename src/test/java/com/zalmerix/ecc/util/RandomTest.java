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
}
