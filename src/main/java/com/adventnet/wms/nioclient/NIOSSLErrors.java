/*
 * Holds int constants numbered 1 to 9, each naming one kind of SSL certificate failure, so errors
 * can be passed and compared as plain codes.
 */
package com.adventnet.wms.nioclient;

/**
 * <code>NIOSSLErrors</code> class provides the error types while there is SSL related errors.
 *
 */

public class NIOSSLErrors {
    /**
     * Code 1 is the general certificate error, and no value repeats across the constants.
     */
    public static final int SSL_CERT_ERROR = 1;

    public static final int SSL_CERT_ENCODING_ERROR = 2;

    public static final int SSL_CERT_EXPIRED = 3;

    public static final int SSL_CERT_INVALID = 4;

    public static final int SSL_CERT_PARSING_ERROR = 5;

    public static final int SSL_CERT_SUBJECTDN_ABSENT_ERROR = 6;

    public static final int SSL_CERT_SUBJECTDN_MISMATCH = 7;

    public static final int SSL_CERT_SIGNATURE_FAILED = 8;

    public static final int SSL_CERT_SUBISSUER_FAILED = 9;
}
