/*
 * Holds one alert as a level and a description and serializes it as a two-byte payload, level
 * first; the fixed length 2 and content type 21 describe that payload to the record layer.
 */
package com.zalmerix.tls.alert;

import com.zalmerix.tls.record.RecordMessage;

public final class Alert implements RecordMessage {
    private int level;
    private int description;
    public static final int WARNING = 1;
    public static final int FATAL = 2;

    public Alert(final int level, final int description) {
        this.level = level;
        this.description = description;
    }

	public int getDescription() {
        return this.description;
    }

    @Override
	public int getLength() {
        return 2;
    }

    @Override
	public int getContentType() {
        return 21;
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * Each value is cast to byte, so only its low 8 bits are sent.
     */
    public byte[] getPayload() {
        return new byte[]{(byte)this.level, (byte)this.description};
    }
}
