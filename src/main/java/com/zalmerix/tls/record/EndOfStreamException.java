package com.zalmerix.tls.record;

import java.io.IOException;

/**
 * An exception denoting that the input stream has ended, -1 was returned from
 * the wrapped stream.
 *
 */
public final class EndOfStreamException extends IOException
{
}
