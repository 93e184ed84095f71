/*
 * Checks XMLUtils in several areas: parsing through its SAX builders, writing documents and
 * elements in a named encoding, and the platform-default encoding names. It also covers detached
 * copies of child lists and conversion between CSS colour text and Color objects. The parse helper
 * uses the no-argument builder, which validatesOnlyWhenAsked shows does not validate.
 */
package com.zalberio.xmlprot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.junit.Test;

public class XMLUtilsTest {

    private static Document parse(String xml) throws Exception {
        return XMLUtils.createSAXBuilder().build(new StringReader(xml));
    }

    @Test
    public void parsesAndWritesInAChosenEncoding() throws Exception {
        Document document = parse("<?xml version=\"1.0\"?>"
                + "<!DOCTYPE req SYSTEM \"http://example.invalid/req.dtd\"><req><item>a\u00e9</item></req>");
        // Line separators become \n so the pretty-printed layout can be compared on any platform:
        // a declaration naming the encoding, a newline after it and a two-space indent.
        String text = XMLUtils.outputString(document, "ISO-8859-1", true).replace("\r\n", "\n");
        assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"));
        // The accented letter stays a literal character because ISO-8859-1 can encode it.
        assertTrue(text, text.contains("\n<req>\n  <item>a\u00e9</item>\n</req>"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XMLUtils.output(document, bytes, "ISO-8859-1");
        assertTrue(new String(bytes.toByteArray(), "ISO-8859-1").contains("<req><item>a\u00e9</item></req>"));
        bytes = new ByteArrayOutputStream();
        XMLUtils.output(document.getRootElement(), bytes, "UTF-8", false);
        // Writing the root element alone gives exactly the element text, with no XML declaration
        // and no indentation.
        assertEquals("<req><item>a\u00e9</item></req>", new String(bytes.toByteArray(), "UTF-8"));
    }

    @Test(expected = UnsupportedEncodingException.class)
    public void rejectsAnUnknownEncoding() throws Exception {
        XMLUtils.outputString(parse("<req/>"), "NO-SUCH-CHARSET");
    }

    @Test
    public void defaultsToThePlatformEncoding() {
        String mime = XMLUtils.getPlatformDefaultEncodingAsMIME();
        // The MIME name must be the canonical charset name for the Java encoding name, and with no
        // encoding set elsewhere getXmlEncoding returns that same name.
        assertEquals(Charset.forName(XMLUtils.getPlatformDefaultEncodingAsJavaName()).name(), mime);
        assertEquals(mime, XMLUtils.getXmlEncoding());
    }

    @Test
    public void validatesOnlyWhenAsked() throws Exception {
        // The internal DTD requires one item inside req, so the empty req is invalid.
        String xml = "<?xml version=\"1.0\"?><!DOCTYPE req [<!ELEMENT req (item)><!ELEMENT item (#PCDATA)>]><req/>";
        assertEquals("req", parse(xml).getRootElement().getName());
        try {
            // Passing true gives a validating builder, which must reject the same text.
            XMLUtils.createSAXBuilder(true).build(new StringReader(xml));
            fail("an invalid document was accepted");
        } catch (JDOMException expected) {
        }
    }

    @Test
    public void copiesChildrenDetached() throws Exception {
        Element root = parse("<r><a/><b x=\"1\"/></r>").getRootElement();
        List copies = XMLUtils.copyChildren(root.getChildren());
        assertEquals(2, copies.size());
        Element b = (Element) copies.get(1);
        // The copy has no parent, so it can be added elsewhere, and the source still keeps both of
        // its children.
        assertNull(b.getParent());
        assertEquals("1", b.getAttributeValue("x"));
        assertEquals(2, root.getChildren().size());
    }

    @Test
    public void readsAndWritesCssColours() throws Exception {
        // Three hex digits are each doubled, so f80 becomes ff, 88, 00; with four digits the first
        // one is alpha.
        assertEquals(new Color(0xff, 0x88, 0x00), XMLUtils.createColor("#f80"));
        assertEquals(new Color(0xff, 0x88, 0x00, 0x88), XMLUtils.createColor("#8f80"));
        assertEquals(new Color(0x12, 0x34, 0x56), XMLUtils.createColor("#123456"));
        // Eight digits also put alpha first, 0a here.
        assertEquals(new Color(0x12, 0x34, 0x56, 0x0a), XMLUtils.createColor("#0a123456"));
        // rgb components are clamped to 0..255, so 300 becomes 255 and -4 becomes 0.
        assertEquals(new Color(255, 0, 7), XMLUtils.createColor("rgb(300, -4, 7)"));
        assertEquals(new Color(1.0f, 0.5f, 0.0f), XMLUtils.createColor("rgb(100%, 50%, 0%)"));
        // A named colour returns the shared constant, not a new object.
        assertSame(XMLUtils.NAVY, XMLUtils.createColor("navy"));

        assertEquals("red", XMLUtils.createCssColor(Color.red, false));
        // With false the alpha is left out of the text, yet this translucent red is written as hex
        // rather than as the name red.
        assertEquals("#ff0000", XMLUtils.createCssColor(new Color(255, 0, 0, 16), false));
        // With true the alpha, 16 = 0x10, is written first.
        assertEquals("#100a0b0c", XMLUtils.createCssColor(new Color(10, 11, 12, 16), true));
    }

    @Test
    public void rejectsUnknownColours() {
        // Names are matched case-sensitively, two hex digits is not an accepted length, and z is
        // not a hex digit.
        String[] bad = {"Red", "#12", "#zzz"};
        for (int i = 0; i < bad.length; i++) {
            try {
                XMLUtils.createColor(bad[i]);
                fail(bad[i]);
            } catch (Exception expected) {
            }
        }
    }
}
