package com.zalmerix.tls.provider.cipher;

final class Rc4State {
    private byte[] state = new byte[256];
    private int i;
    private int j;

    /**
     * Initializes the internal RC4 state from the specified key.
     * 
     * @param key -
     *            the key bytes
     */
    public void setKey(byte[] key) {
        // initialize state to identity permutation
        byte[] k = new byte[256];
        // The key repeats cyclically to fill 256 bytes. For example, a 5-byte key gives k[255] =
        // key[0], since 255 mod 5 = 0. An empty key fails at key[0] with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0, j = 0; i < 256; i++) {
            state[i] = (byte) i;
            k[i] = key[j];
            j++;
            if (j == key.length)
                j = 0;
        }

        // put the key into state
        int index = 0;
        for (int i = 0; i < 256; i++) {
            // state and k hold signed bytes, but the & 0xff keeps the sum correct modulo 256.
            index = (index + state[i] + k[i]) & 0xff;
            swap(i, index);
        }

        this.i = 0;
        this.j = 0;
    }

    /**
     * Encrypt/decrypt the specified data. Since the algorithm (xor = stream
     * cipher), both are the same.
     * 
     * @param b
     *            the data to encrypt
     */
    public void crypt(byte[] b) {
        // initialize state info
        int i = this.i;
        int j = this.j;
        byte[] state = this.state;
        int k1;
        int k2 = 0;
        int len = b.length;

        // encrypt/decrypt data
        while (len-- != 0) {
            // update state
            i = (i + 1) & 0xff;
            j = (j + state[i]) & 0xff;

            // swap elements i and j
            byte temp = state[i];
            state[i] = state[j];
            state[j] = (byte) (temp & 0xff);

            k1 = ((state[i] + state[j])) & 0xff;
            b[k2++] ^= state[k1];
        }

        // reset state info
        this.i = i;
        // Saved back so the next crypt call continues the same keystream instead of restarting it.
        this.j = j;
    }

    private void swap(int index1, int index2) {
        byte temp = state[index1];
        state[index1] = state[index2];
        state[index2] = temp;
    }

}
