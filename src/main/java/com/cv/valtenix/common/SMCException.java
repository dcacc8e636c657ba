/*
 * A checked exception with a public recoverable flag that callers can set and read.
 */
package com.cv.valtenix.common;

public class SMCException extends Exception {
    public boolean recoverable;
}
