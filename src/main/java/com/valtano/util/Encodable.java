package com.valtano.util;

/**
 * A message that encodes itself into bytes.
 */
public interface Encodable
{
    /**
     * Encodes the message into its bytes and returns their length.
     */
    int encode();
}
