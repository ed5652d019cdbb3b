package com.tormemex.fileconverter;

/** An exception thrown by the client. */
public class Exception extends java.lang.Exception {

    /** Create an exception without a detail message. */
    public Exception() {

    }

    /** Create an exception with a detail message. */
    public Exception(String s) {
        super(s);
    }

    /** Create an exception with a cause.
     * @param cause the cause (which is saved for later retrieval by the
     * {@code Throwable.getCause()} method).
     */
    public Exception(Throwable cause) {
        // Inside this package the simple name Exception means this class, so the JDK type must be
        // written in full.
        super(cause);
    }
    
}
