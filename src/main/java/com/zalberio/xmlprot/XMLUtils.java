/*
 * Builds JDOM parsers, writes JDOM documents and elements to streams or strings in a chosen
 * character encoding, and converts between AWT colors and CSS color strings. All state is static
 * and set when the class loads: the SAX driver class name, the platform's default encoding under
 * its Java and MIME names, the default XML output encoding, and two maps for the sixteen named CSS
 * colors. The output and outputString overloads fill in missing arguments (the encoding defaults
 * to xmlEncoding and pretty defaults to false) and end in the methods that take the encoding
 * explicitly. Those methods map the MIME encoding name to a Java charset name through MIMEToJava
 * before wrapping the stream.
 */
package com.zalberio.xmlprot;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/** Utility methods to construct SAXBuilder and XMLOutputter objects.
  */
public final class XMLUtils
{
    /**
     * Driver class name handed to every SAXBuilder; the org.xml.sax.driver system property takes
     * precedence over DEFAULT_SAX_DRIVER.
     */
    private static final String saxDriverClass;
    /** <p>System property <tt>org.xml.sax.driver</tt> which indicates which SAX2 Driver
      * to use.</p> 
      */
    private static final String SAX_DRIVER_PROPERTY = "org.xml.sax.driver";
    /**
     * Used when the system property is unset or reading it throws.
     */
    private static final String DEFAULT_SAX_DRIVER = "org.apache.xerces.parsers.SAXParser";
    private static final String platformJavaEncoding;
    /**
     * May be null when MIMEToJava has no MIME name for the platform's Java encoding.
     */
    private static final String platformMimeEncoding;
    /**
     * Default MIME encoding for every output overload that takes no encoding; initXmlEncoding
     * falls back to UTF-8, so it is never null after class loading.
     */
    private static String xmlEncoding;
    /**
     * Name-to-color map used by createColor; the keys are lower case and lookups are exact, so
     * "Red" is not found.
     */
    private static final HashMap colorsByName = new HashMap( 17 );
    /**
     * Reverse map used by createCssColor; Color equality includes alpha, so only opaque colors
     * match these entries.
     */
    private static final HashMap namesByColor = new HashMap( 17 );

    /**
     * These fields are public and not final, but both maps hold the Color objects captured when
     * the class loaded, so reassigning a field later leaves the maps unchanged.
     */
    public static Color BLACK   = Color.black;
    public static Color SILVER  = Color.lightGray;
    public static Color GRAY    = Color.gray;
    public static Color WHITE   = Color.white;
    public static Color MAROON  = new Color( 128, 0, 0 );
    public static Color RED     = Color.red;
    public static Color PURPLE  = new Color( 128, 0, 128 );
    public static Color FUCHSIA = Color.magenta;
    public static Color GREEN   = new Color( 0, 128, 0 );
    public static Color LIME    = Color.green;
    public static Color OLIVE   = new Color( 128, 128, 0 );
    public static Color YELLOW  = Color.yellow;
    public static Color NAVY    = new Color( 0, 0, 128 );
    public static Color BLUE    = Color.blue;
    public static Color TEAL    = new Color( 0, 128, 128 );
    public static Color AQUA    = Color.cyan;

    static {
        String saxDriverProperty = null;
        // If reading the property is refused, for example with a SecurityException, the exception
        // is swallowed and the default driver is used.
        try {
            saxDriverProperty = System.getProperty( SAX_DRIVER_PROPERTY );
        } catch( Exception e ) {
        }
        
        saxDriverClass = (saxDriverProperty != null)
            ? saxDriverProperty
            : DEFAULT_SAX_DRIVER;
        // A reader built without a charset uses the platform default, and getEncoding reports that
        // charset's name; the one-byte buffer is never read.
        byte[] dummyBuffer = new byte[1];
        InputStreamReader in =
            new InputStreamReader( new ByteArrayInputStream( dummyBuffer ) );
        platformJavaEncoding = in.getEncoding();
        platformMimeEncoding = MIMEToJava.getMimeEncoding( platformJavaEncoding );
        // This must run after platformMimeEncoding is assigned, because initXmlEncoding reads that
        // field as its fallback.
        initXmlEncoding();

        colorsByName.put( "black",   BLACK   );
        colorsByName.put( "silver",  SILVER  );
        colorsByName.put( "gray",    GRAY    );
        colorsByName.put( "white",   WHITE   );
        colorsByName.put( "maroon",  MAROON  );
        colorsByName.put( "red",     RED     );
        colorsByName.put( "purple",  PURPLE  );
        colorsByName.put( "fuchsia", FUCHSIA );
        colorsByName.put( "green",   GREEN   );
        colorsByName.put( "lime",    LIME    );
        colorsByName.put( "olive",   OLIVE   );
        colorsByName.put( "yellow",  YELLOW  );
        colorsByName.put( "navy",    NAVY    );
        colorsByName.put( "blue",    BLUE    );
        colorsByName.put( "teal",    TEAL    );
        colorsByName.put( "aqua",    AQUA    );

        namesByColor.put( BLACK,   "black"   );
        namesByColor.put( SILVER,  "silver"  );
        namesByColor.put( GRAY,    "gray"    );
        namesByColor.put( WHITE,   "white"   );
        namesByColor.put( MAROON,  "maroon"  );
        namesByColor.put( RED,     "red"     );
        namesByColor.put( PURPLE,  "purple"  );
        namesByColor.put( FUCHSIA, "fuchsia" );
        namesByColor.put( GREEN,   "green"   );
        namesByColor.put( LIME,    "lime"    );
        namesByColor.put( OLIVE,   "olive"   );
        namesByColor.put( YELLOW,  "yellow"  );
        namesByColor.put( NAVY,    "navy"    );
        namesByColor.put( BLUE,    "blue"    );
        namesByColor.put( TEAL,    "teal"    );
        namesByColor.put( AQUA,    "aqua"    );
    }

    /** Constructs a new SAXBuilder for use in parsing an XML document.
      * The builder uses an MIEntityResolver to resolve entities and an
      * MIXMLFilter as its XML filter.
      * @param validate b parameter indicating whether or not the parser should
      * perform validation.
      * @return A SAXBuilder suitable for parsing MIFFXML.
      */
    public static final SAXBuilder createSAXBuilder( boolean validate )
    {
        // The entity resolver gets the same validate flag as the parser, so both switch between
        // validating and non-validating behavior together.
        SAXBuilder parser = new SAXBuilder( saxDriverClass, validate );
        parser.setEntityResolver( new MIEntityResolver( validate ) );
        parser.setXMLFilter( new MIXMLFilter() );
        return parser;
    }

    /** Constructs a new SAXBuilder for use in parsing an XML document.
      * This method is the same as <tt>createSAXBuilder( false )</tt>, i.e.,
      * this document is not validating.
      * @see #createSAXBuilder( boolean )
      */
    public static final SAXBuilder createSAXBuilder()   {
        return createSAXBuilder( false );
    }

    /** Gets the Java character encoding to be considered the default for serializing Java character
      * style Strings into byte-oriented streams.  This information is obtained 
      * from the encoding of a default InputStreamReader.
      * @return A String containing the platform's default Java encoding name.
      */
    public static final String getPlatformDefaultEncodingAsJavaName(){
    	return platformJavaEncoding;
    }
    /** Gets the MIME name of the character encoding to be considered the default for serializing Java character
      * style Strings into byte-oriented streams.  This is the platform's default Java encoding
      * mapped to its MIME name.
      * @return A String containing the platform's default encoding as a MIME name, or null if it has no mapping.
      */
    public static final String getPlatformDefaultEncodingAsMIME(){
    	return platformMimeEncoding;
    }

    /**
     * If alpha is false and the color equals one of the sixteen named colors, the CSS name is
     * returned; otherwise the result is "#" followed by two hex digits per channel, with alpha
     * first when requested. For example, new Color(128,0,0) gives "maroon" without alpha and
     * "#ff800000" with alpha. new Color(10,200,5) gives "#0ac805". Without alpha, any alpha
     * component is dropped.
     */
    public static final String createCssColor( Color color, boolean alpha ) {
        if( !alpha ) {
            Object colorName = namesByColor.get( color );
            if( colorName != null ) {
                return (String)colorName;
            }
        }
        StringBuffer buf = new StringBuffer();
        buf.append( '#' );
        if( alpha ) {
            int a = color.getAlpha();
            // Integer.toHexString writes no leading zero, so values below 16 are padded to keep
            // every channel exactly two digits wide, which the fixed-width parsing in createColor
            // expects.
            if( a < 0x10 ) {
                buf.append( '0' );
            }
            buf.append( Integer.toHexString( a ) );
        }
        int c  = color.getRed();
        if( c < 0x10 ) {
            buf.append( '0' );
        }
        buf.append( Integer.toHexString( c ) );   
        c = color.getGreen();
        if( c < 0x10 ) {
            buf.append( '0' );
        }
        buf.append( Integer.toHexString( c ) );
        c = color.getBlue();   
        if( c < 0x10 ) {
            buf.append( '0' );
        }
        buf.append( Integer.toHexString( c ) );

        return buf.toString();
    }

    /**
     * Accepts "#" hex forms with 3, 4, 6 or 8 digits (alpha first when present), "rgb(...)" with
     * integers or percentages, or one of the sixteen lower-case names. Any other input fails with
     * an Exception, NumberFormatException or string index error; an empty string fails at
     * charAt(0).
     */
    public static final Color createColor( String color )
        throws Exception
    {
        if( color.charAt( 0 ) == '#' ) {    // hex specification
            final int length = color.length();
            int a = 255;
            int r;
            int g;
            int b;
            switch( length ) {
            // Each single digit is repeated to form the byte: "#f80" gives 0xf to 0xff, 0x8 to
            // 0x88 and 0x0 to 0x00, which is Color(255,136,0) and fully opaque.
            case 4:     // 3-digit
                r = Integer.parseInt( color.substring( 1, 2 ), 16 );
                g = Integer.parseInt( color.substring( 2, 3 ), 16 );
                b = Integer.parseInt( color.substring( 3 ),    16 );
                r = (r << 4) | r;
                g = (g << 4) | g;
                b = (b << 4) | b;
                break;
            // For "#8f00", the result is alpha 0x88 with red 0xff and green and blue 0.
            case 5:     // alpha + 3-digit
                a = Integer.parseInt( color.substring( 1, 2 ), 16 );
                r = Integer.parseInt( color.substring( 2, 3 ), 16 );
                g = Integer.parseInt( color.substring( 3, 4 ), 16 );
                b = Integer.parseInt( color.substring( 4 ),    16 );
                a = (a << 4) | a;
                r = (r << 4) | r;
                g = (g << 4) | g;
                b = (b << 4) | b;
                break;
            case 7:     // 6-digit
                a = 255;
                r = Integer.parseInt( color.substring( 1, 3 ), 16 );
                g = Integer.parseInt( color.substring( 3, 5 ), 16 );
                b = Integer.parseInt( color.substring( 5 ),    16 );
                break;
            // For "#80ff0000", the result is red at alpha 128.
            case 9:     // alpha + 6-digit
                a = Integer.parseInt( color.substring( 1, 3 ), 16 );
                r = Integer.parseInt( color.substring( 3, 5 ), 16 );
                g = Integer.parseInt( color.substring( 5, 7 ), 16 );
                b = Integer.parseInt( color.substring( 7 ),    16 );
                break;
            // Any other length, such as "#12345" or "#", is rejected here.
            default:
                throw new Exception( "Illegal hex representation of a CSS color: " +
                                     color );
            }
            return new Color( r, g, b, a );
        } else if( color.startsWith( "rgb(" ) ) { // color is abs/% in rgb fmt?
            // The definition is the text between the first '(' and the first ')' after it.
            String rgbDef = color.substring( color.indexOf( '(' ) + 1 );
            rgbDef = rgbDef.substring( 0, rgbDef.indexOf( ')' ) ).trim();
            StringTokenizer tok;
            // A single '%' anywhere switches every component to percentage parsing, and each
            // component then loses its last character whether or not that character is '%'.
            if( rgbDef.indexOf( '%' ) == -1 ) { // no % found
                tok = new StringTokenizer( rgbDef, "," );
                int r = Integer.parseInt( tok.nextToken().trim() );
                int g = Integer.parseInt( tok.nextToken().trim() );
                int b = Integer.parseInt( tok.nextToken().trim() );
                // Integer components are clamped to 0..255: "rgb(300, -5, 12)" gives
                // Color(255,0,12). Fewer than three tokens throws NoSuchElementException, and
                // extra tokens are ignored.
                r = Math.max( Math.min( r, 255 ), 0 );
                g = Math.max( Math.min( g, 255 ), 0 );
                b = Math.max( Math.min( b, 255 ), 0 );
                return new Color( r, g, b );
            } else {
                tok = new StringTokenizer( rgbDef, "," );
                String rs = tok.nextToken();
                String gs = tok.nextToken();
                String bs = tok.nextToken();
                rs = rs.substring( 0, rs.length() - 1 ).trim();
                gs = gs.substring( 0, gs.length() - 1 ).trim();
                bs = bs.substring( 0, bs.length() - 1 ).trim();
                // "rgb(100%, 50%, 0%)" gives 1.0, 0.5 and 0.0, which are clamped to 0..1 and
                // scaled by the float Color constructor.
                float r = Float.parseFloat( rs ) / 100.0f;
                float g = Float.parseFloat( gs ) / 100.0f;
                float b = Float.parseFloat( bs ) / 100.0f;
                r = Math.max( Math.min( r, 1.0f ), 0.0f );
                g = Math.max( Math.min( g, 1.0f ), 0.0f );
                b = Math.max( Math.min( b, 1.0f ), 0.0f );
                return new Color( r, g, b );
            }
        } else {                            // color is CSS color name
            // The lookup is exact and case-sensitive, so names with surrounding spaces or capitals
            // are rejected.
            final Color result = (Color)colorsByName.get( color );
            if( result == null ) {
                throw new Exception( "Unknown CSS color name: " + color );
            }
            return result;
        }
    }

    /**
     * Uses the class default encoding without pretty printing.
     */
    public static final String outputString(  Document document  )
        throws IOException, UnsupportedEncodingException
    {
        return outputString(  document, xmlEncoding, false  );
    }
    public static final String outputString(  Document document,
                                              String encoding  )
        throws IOException, UnsupportedEncodingException
    {
        return outputString(  document, encoding, false  );
    }


    public static final String outputString(  Document document, boolean pretty )
                throws IOException, UnsupportedEncodingException {
        return outputString(  document, xmlEncoding, pretty  );
    }

    /**
     * Writes the XML as bytes in the requested encoding and then decodes them with the same Java
     * charset, so the returned String holds the original characters. The encoding still controls
     * which characters XMLOutputter can write unescaped.
     */
    public static final String outputString(  Document document,
                                              String encoding, boolean pretty  )
        throws IOException, UnsupportedEncodingException
    {
        // 16384 is only the initial buffer capacity; the stream grows as needed.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream( 16384 );
        output( document, bytes, encoding, pretty );
        // The bytes are read as soon as output returns, so this relies on output having flushed
        // its buffered writer; nothing here closes the stream.
        return bytes.toString( MIMEToJava.getJavaEncoding(encoding) );
    }

    public static final String outputString(  Element element  )
        throws IOException, UnsupportedEncodingException
    {
        return outputString(  element, xmlEncoding, false  );
    }

    public static final String outputString(  Element element,
                                              String encoding  )
        throws IOException, UnsupportedEncodingException
    {
        return outputString(  element, encoding, false  );
    }
    
    public static final String outputString(  Element element, boolean pretty  )
                throws IOException, UnsupportedEncodingException {
        return outputString(  element, xmlEncoding, pretty  );
    }

    public static final String outputString(  Element element, String encoding, boolean pretty  )
        throws IOException, UnsupportedEncodingException
    {
        // Same round trip as the Document version, with a smaller starting buffer.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream( 8192 );
        output( element, bytes, encoding, pretty );
        return bytes.toString( MIMEToJava.getJavaEncoding(encoding) );
    }

    /**
     * Every entry must be an Element, otherwise a ClassCastException is thrown. The input list is
     * left unchanged, and the result is a new ArrayList of the clones in the same order.
     */
    public static final List copyChildren(  List children  )     {
        final List result = new ArrayList();
        for( Iterator it = children.iterator(); it.hasNext(); ) {
            Element e = (Element)it.next();
            result.add( e.clone() );
        }
        return result;
    }

    public static void output(  Document document, OutputStream output  )
                                throws UnsupportedEncodingException, IOException {
        output(  document, output, xmlEncoding, false  );
    }
    public static void output(  Document document, OutputStream output,
                                String encoding  )
                                throws UnsupportedEncodingException, IOException {
        output(  document, output, encoding, false  );
    }
    public static void output(  Document document, OutputStream output,
                                boolean pretty  )
                                throws UnsupportedEncodingException, IOException {
        output(  document, output, xmlEncoding, pretty  );
    }
    public static void output(  Document document, OutputStream output,
                                String encoding, boolean pretty  )
                                throws UnsupportedEncodingException, IOException {
        // Pretty output means a two-space indent with newlines; otherwise there is no indent and
        // no newlines. The outputter and the writer get the same encoding, so the declared and
        // actual encodings agree.
        output( document, output, 
            new XMLOutputter( pretty ? "  " : "", pretty, encoding ),
            encoding );
    }
    public static void output(  Document document, OutputStream output,
        XMLOutputter outputter  )
                                throws UnsupportedEncodingException, IOException {
        // The outputter's own encoding setting is not adjusted; only the writer uses xmlEncoding,
        // so the caller must build the outputter with that same encoding.
        output(  document, output, outputter, xmlEncoding  );
    }
    public static void output(  Document document, OutputStream output,
        XMLOutputter outputter, String requestedMimeEncoding  )
                                throws UnsupportedEncodingException, IOException {
        // Converts the MIME name, such as "UTF-8", into the charset name that OutputStreamWriter
        // needs.
        String javaEncoding = MIMEToJava.getJavaEncoding( requestedMimeEncoding );
        // The caller's stream is wrapped but not closed, so the caller keeps ownership of it.
        outputter.output( document,
            new BufferedWriter(
                new OutputStreamWriter( output, javaEncoding ) ) );
    }

    /**
     * For elements, only the pretty overload exists without an encoding; it uses xmlEncoding.
     */
    public static void output(  Element element, OutputStream output,
                                boolean pretty  )
                                throws UnsupportedEncodingException, IOException {
        output(  element, output, xmlEncoding, pretty  );
    }
    public static void output(  Element element, OutputStream output,
        String requestedMimeEncoding, boolean pretty  )
        throws UnsupportedEncodingException, IOException {

        // Builds the outputter and writer inline, using the same indent and encoding rules as the
        // Document path.
        XMLOutputter outputter =
            new XMLOutputter( pretty ? "  " : "", pretty, requestedMimeEncoding );
        String javaEncoding = MIMEToJava.getJavaEncoding( requestedMimeEncoding );

        outputter.output( element,
            new BufferedWriter(
                new OutputStreamWriter( output, javaEncoding ) ) );
    }
    public static String getXmlEncoding() {
        return xmlEncoding;
    }
    
    // Falls back to the platform MIME encoding, then to UTF-8.
    private static void initXmlEncoding() {
        // A null result from MIMEToJava triggers the fallback chain below.
        xmlEncoding = MIMEToJava.getXmlEncoding();
        if( xmlEncoding == null ) {
            if( platformMimeEncoding != null ) {
                xmlEncoding = platformMimeEncoding;
            } else {
                xmlEncoding = "UTF-8";
            }
        }
    }
}
