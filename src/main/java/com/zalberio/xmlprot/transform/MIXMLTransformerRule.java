package com.zalberio.xmlprot.transform;

import org.jdom.Document;

/**
 * One step in a version chain. Its toVersion must equal the next rule's fromVersion.
 */
public interface MIXMLTransformerRule
{
    public String getFromVersion();

    public String getToVersion();

    /** <p/> Transforms protocol from one version to another. </p>
      * @param document  We transform this document.
      * @return The transformed document.
      * @throws MIXMLTransformException if the transformation fails.
      */
    public Document transform( Document document ) throws MIXMLTransformException;
}
