package com.zalberio.xmlprot;

import org.xml.sax.helpers.XMLFilterImpl;

/** The XML filter of the parsers built by <tt>XMLUtils.createSAXBuilder</tt>;
  * it passes every event on unchanged.
  */
public class MIXMLFilter extends XMLFilterImpl
{
}
