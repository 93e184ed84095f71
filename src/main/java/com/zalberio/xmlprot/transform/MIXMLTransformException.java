/*
 * Checked exception thrown by version transformers and their rules when a document cannot be
 * transformed, carrying a message, a cause, or both.
 */
package com.zalberio.xmlprot.transform;

public class MIXMLTransformException extends Exception
{
    public MIXMLTransformException()    {
        super();
    }

    public MIXMLTransformException(  String message  )    {
        super( message );
    }

    public MIXMLTransformException(  Throwable cause  )   {
        super( cause );
    }

    public MIXMLTransformException(  String message, Throwable cause )    {
        super( message, cause );
    }
}
