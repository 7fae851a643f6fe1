/*
 * Gzips a string and returns the compressed bytes as a String with one char per byte. Null or
 * empty input is returned unchanged, and a failure returns null.
 */
package com.quararex.woa;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{

    public ZipUtils()
    {
    }

    public static String gzipCompress(String message)
    {
        ByteArrayOutputStream byteArrayOutputStream = null;
        GZIPOutputStream gzipOutputStream = null;
        if(message == null || message.length() == 0)
            return message;
        try
        {
            byteArrayOutputStream = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(message.getBytes());
            // close finishes the gzip stream and writes its trailer, so the buffer must be read
            // only after it.
            gzipOutputStream.close();
            // ISO-8859-1 maps each byte value 0 to 255 to one char, so getBytes("ISO-8859-1") on
            // the result gives the compressed bytes back.
            message = byteArrayOutputStream.toString("ISO-8859-1");
        }
        catch(Exception e)
        {
            Logger.info("ZipUtils","IOException,Failed to compress1 message.",e);
            message = null;
        }
        return message;
    }
}
