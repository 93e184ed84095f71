package com.zalberio.xmlprot;

import com.zalberio.util.SystemUtil;

import java.nio.charset.Charset;

/** Maps character encoding names between their Java and MIME forms.
  */
public final class MIMEToJava
{
    /** <p>System property <tt>com.zalberio.xmlprot.encoding</tt> which names
      * the MIME encoding of XML output.</p>
      */
    private static final String XML_ENCODING_PROPERTY = "com.zalberio.xmlprot.encoding";

    /**
     * Private so the class holds only static methods and is never instantiated.
     */
    private MIMEToJava() {}

    /** Gets the MIME name of a Java encoding name, e.g. <tt>UTF-8</tt> for <tt>UTF8</tt>.
      * @return The MIME name, or null if the encoding is not known.
      */
    public static String getMimeEncoding( String javaEncoding )
    {
        return charsetName( javaEncoding, null );
    }

    /** Gets the Java name of a MIME encoding name.
      * @return The Java name, or the MIME name itself if Java does not know it,
      * so that writers given it raise an UnsupportedEncodingException.
      */
    public static String getJavaEncoding( String mimeEncoding )
    {
        // An unknown name comes back unchanged rather than as null.
        return charsetName( mimeEncoding, mimeEncoding );
    }

    /** Gets the MIME encoding configured for XML output.
      * @return The encoding, or null if none is configured.
      */
    public static String getXmlEncoding()
    {
        return SystemUtil.getSystemProperty( XML_ENCODING_PROPERTY, null );
    }

    /**
     * Returns the canonical charset name for any alias Java knows, or unknown otherwise.
     * Charset.forName also throws IllegalArgumentException for a null name, so null yields unknown
     * too.
     */
    private static String charsetName( String encoding, String unknown )
    {
        // Unsupported and illegal names both throw an IllegalArgumentException.
        try {
            // For example "UTF8" yields "UTF-8".
            return Charset.forName( encoding ).name();
        } catch( IllegalArgumentException e ) {
            return unknown;
        }
    }
}
