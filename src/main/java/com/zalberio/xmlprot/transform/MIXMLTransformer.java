package com.zalberio.xmlprot.transform;

import org.jdom.Document;

/** Objects of this type transform XML documents from one version
  * to another.
  */
public interface MIXMLTransformer
{
    /** <p/> Transforms protocol from one version to another. </p>
      * @param document The document to transform.
      * @param fromVersion Version of the protocol that is the source.
      * @param toVersion Version of the protocol that is the target.
      * @return The transformed document.
      * @throws MIXMLTransformException if the transformation fails.
      */
    public Document transform(  Document document, String fromVersion,
                                String toVersion )
        throws MIXMLTransformException;
}
