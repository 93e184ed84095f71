package com.zalberio.xmlprot;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Resolves external entities and DTDs for the parsers built by
  * <tt>XMLUtils.createSAXBuilder</tt>.
  */
public class MIEntityResolver implements EntityResolver
{
    private final boolean validate;

    /** @param validate whether the parser validates; a parser that does not
      * validate reads no external entity or DTD.
      */
    public MIEntityResolver( boolean validate )
    {
        this.validate = validate;
    }

    public InputSource resolveEntity( String publicId, String systemId )
    {
        if( validate ) {
            return null;    // the parser resolves the entity itself
        }
        // An empty source makes a non-validating parser read every external entity and DTD as
        // empty text instead of fetching it.
        return new InputSource( new StringReader( "" ) );
    }
}
