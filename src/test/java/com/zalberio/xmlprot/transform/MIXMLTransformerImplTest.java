/*
 * Tests MIXMLTransformerImpl, which chains version-to-version rules to move a document from one
 * version to another, and the element helpers in MIXMLTransformerUtils. The stub Rule records each
 * step it runs in the root's path attribute, so the returned string, such as 1>2>3, shows which
 * rules ran and in what order. Rules are passed in any order and the transformer sorts them. The
 * tests check numeric version ordering and forward and backward chains. They also check that
 * requests for versions outside the chain are refused, and that broken rule sets are rejected when
 * the transformer is built.
 */
package com.zalberio.xmlprot.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

import com.zalberio.xmlprot.XMLUtils;

public class MIXMLTransformerImplTest {

    /** Appends its versions to the root's "path" attribute. */
    private static class Rule implements MIXMLTransformerRule {
        private final String from;
        private final String to;

        Rule(String from, String to) {
            this.from = from;
            this.to = to;
        }

        public String getFromVersion() {
            return from;
        }

        public String getToVersion() {
            return to;
        }

        public Document transform(Document document) {
            Element root = document.getRootElement();
            String path = root.getAttributeValue("path");
            // The first rule to run also writes its from version, so a run from 1 to 3 gives 1>2
            // and then 1>2>3.
            root.setAttribute("path", (path == null ? from : path) + ">" + to);
            return document;
        }
    }

    private static String path(MIXMLTransformer transformer, String from, String to) throws Exception {
        // Each call starts from a fresh root with no path attribute.
        return transformer.transform(new Document(new Element("r")), from, to)
                .getRootElement().getAttributeValue("path");
    }

    private static void assertRejected(MIXMLTransformerRule[] rules) {
        try {
            new MIXMLTransformerImpl(rules);
            fail("chain accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static void assertNotValid(MIXMLTransformer transformer, String from, String to) throws Exception {
        try {
            path(transformer, from, to);
            fail(from + " to " + to + " accepted");
        } catch (MIXMLTransformException expected) {
        }
    }

    @Test
    public void convertsADocumentThroughAChainOfRules() throws Exception {
        MIXMLTransformerRule rename = new Rule("1", "2") {
            public Document transform(Document document) {
                // Only the first entry child is renamed, and the document has just one.
                document.getRootElement().getChild("entry").setName("item");
                return document;
            }
        };
        MIXMLTransformerRule wrap = new Rule("2", "3") {
            public Document transform(Document document) {
                // Wraps every item child of the root, including the renamed entry, in one items
                // element that ends up ahead of note, as the expected output shows.
                MIXMLTransformerUtils.encapsulateChildren(document.getRootElement(), "item", "items");
                return document;
            }
        };
        Document document = XMLUtils.createSAXBuilder().build(
                new StringReader("<r><entry/><item/><note/><item/></r>"));
        // wrap is listed before rename, yet rename must run first for three items to be wrapped,
        // so the transformer orders rules by version, not by array position.
        document = new MIXMLTransformerImpl(new MIXMLTransformerRule[] {wrap, rename})
                .transform(document, "1", "3");
        assertEquals("<r><items><item /><item /><item /></items><note /></r>",
                XMLUtils.outputString(document.getRootElement(), "UTF-8"));
    }

    @Test
    public void appliesOnlyTheRulesBetweenTheVersions() throws Exception {
        MIXMLTransformer forward = new MIXMLTransformerImpl(new MIXMLTransformerRule[] {
            new Rule("3", "4"), new Rule("1", "2"), new Rule("2", "3")});
        // From 1 to 4 every rule runs, in version order despite the array order.
        assertEquals("1>2>3>4", path(forward, "1", "4"));
        assertEquals("2>3", path(forward, "2", "3"));
        MIXMLTransformer backward = new MIXMLTransformerImpl(new MIXMLTransformerRule[] {
            new Rule("2", "1"), new Rule("3", "2")});
        // A chain of backward rules is walked downward when the target version is lower.
        assertEquals("3>2>1", path(backward, "3", "1"));
    }

    @Test
    public void ordersVersionsAsNumbersAndJoinsForwardAndBackwardRules() throws Exception {
        MIXMLTransformer numbered = new MIXMLTransformerImpl(new MIXMLTransformerRule[] {
            new Rule("10", "11"), new Rule("9", "10")});
        // Compared as text, 10 would sort before 9; numeric order gives 9>10>11.
        assertEquals("9>10>11", path(numbered, "9", "11"));
        MIXMLTransformer both = new MIXMLTransformerImpl(new MIXMLTransformerRule[] {
            new Rule("2", "1"), new Rule("1", "2"), new Rule("3", "2"), new Rule("2", "3")});
        assertEquals("1>2>3", path(both, "1", "3"));
        assertEquals("3>2>1", path(both, "3", "1"));
        assertEquals("2>3", path(both, "2", "3"));
        assertEquals("2>1", path(both, "2", "1"));
        assertEquals("1>2", path(both, "1", "2"));
    }

    @Test
    public void refusesVersionsOutsideTheChain() throws Exception {
        MIXMLTransformer transformer = new MIXMLTransformerImpl(new MIXMLTransformerRule[] {
            new Rule("1", "2"), new Rule("2", "3")});
        assertNotValid(transformer, "0", "3");
        assertNotValid(transformer, "1", "4");
        // A transform to the same version is refused, as are versions no rule mentions.
        assertNotValid(transformer, "2", "2");
    }

    @Test
    public void refusesBrokenChains() {
        // Null and empty rule sets are refused, as well as forks and gaps in the chain.
        assertRejected(null);
        assertRejected(new MIXMLTransformerRule[0]);
        // Two rules leaving version 1 make the chain ambiguous.
        assertRejected(new MIXMLTransformerRule[] {new Rule("1", "2"), new Rule("1", "3")});
        // No rule joins 2 to 3, which leaves a gap.
        assertRejected(new MIXMLTransformerRule[] {new Rule("1", "2"), new Rule("3", "4")});
    }

    @Test
    public void findsWrapsAndUnwrapsElements() throws Exception {
        Element root = XMLUtils.createSAXBuilder().build(new StringReader(
                "<a><b><a/><c/></b><a x=\"1\"/><c/></a>")).getRootElement();
        // The root itself matches, so it is returned rather than the a nested inside b.
        assertSame(root, MIXMLTransformerUtils.findElement(root, "a"));
        assertEquals("c", MIXMLTransformerUtils.findElement(root, "c").getName());
        assertNull(MIXMLTransformerUtils.findElement(root, "d"));
        List found = MIXMLTransformerUtils.findElements(root, "a");
        // Only two of the three a elements are returned, and the child carrying x="1" comes first.
        assertEquals(2, found.size());
        assertEquals("1", ((Element) found.get(0)).getAttributeValue("x"));

        // Only direct children are wrapped: the c inside b stays as it is until the call on b.
        MIXMLTransformerUtils.encapsulateChildren(root, "c", "cs");
        MIXMLTransformerUtils.encapsulateChildren(root.getChild("b"), "c", "cs");
        assertEquals("<a><b><a /><cs><c /></cs></b><a x=\"1\" /><cs><c /></cs></a>",
                XMLUtils.outputString(root, "UTF-8"));
        // Unwrapping also acts only on direct children, so the cs inside b remains.
        MIXMLTransformerUtils.expandChildren(root, "cs");
        assertEquals("<a><b><a /><cs><c /></cs></b><a x=\"1\" /><c /></a>",
                XMLUtils.outputString(root, "UTF-8"));
    }
}
