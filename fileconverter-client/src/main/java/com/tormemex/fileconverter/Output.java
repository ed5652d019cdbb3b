package com.tormemex.fileconverter;

/** A File Conversion Service output. */
public class Output {

    /**
     * Never null after Client.convert, since a zero length reads back as "".
     */
    public String title;

    public String author;
    
    public String text;
}
