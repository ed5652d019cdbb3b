package com.tormemex.fileconverter;

/** A File Conversion Service input. */
public class Input {

    /** The MIME type (optional). */
    public String mime_type;

    /** The file name (optional). */
    public String filename;

    /** The file content. */
    public byte[] content;
    
}
