/*
 * Parses a short order document, upgrades it from version "1" to "3" with two chained rules run by
 * MIXMLTransformerImpl, and prints the result. It then writes an int, a double and three bytes
 * into a temporary file through MIByteBuffer, moves back to the start and reads them in the same
 * order. Rule only stores the from and to version that each anonymous rule reports. The pairs 1→2
 * and 2→3 meet at version 2, so together they cover the requested range from 1 to 3.
 */
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

import com.zalberio.util.io.MIByteBuffer;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.transform.MIXMLTransformerImpl;
import com.zalberio.xmlprot.transform.MIXMLTransformerRule;
import com.zalberio.xmlprot.transform.MIXMLTransformerUtils;

/**
 * Converts a small order document from protocol version 1 to 3, then writes values into a file
 * through a byte buffer and reads them back.
 */
public class Example {

    /** A conversion step between two protocol versions. */
    abstract static class Rule implements MIXMLTransformerRule {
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
    }

    public static void main(String[] args) throws Exception {
        Document document = XMLUtils.createSAXBuilder().build(new StringReader(
                "<order><entry>pen</entry><note>urgent</note><entry>ink</entry></order>"));

        MIXMLTransformerRule renameEntries = new Rule("1", "2") {
            public Document transform(Document document) {
                // In JDOM, getChildren returns a live list filtered by name. Renaming an entry to
                // item while walking that list would drop it from the list, so the matches are
                // copied into an ArrayList first.
                for (Iterator it = new ArrayList(document.getRootElement().getChildren("entry")).iterator(); it.hasNext();) {
                    ((Element) it.next()).setName("item");
                }
                return document;
            }
        };
        MIXMLTransformerRule wrapItems = new Rule("2", "3") {
            public Document transform(Document document) {
                MIXMLTransformerUtils.encapsulateChildren(document.getRootElement(), "item", "items");
                return document;
            }
        };
        // Both rules change the document they are given and return that same instance. The
        // document is still reassigned from the transformer's result so the printed tree is
        // whatever transform returns.
        document = new MIXMLTransformerImpl(new MIXMLTransformerRule[] {renameEntries, wrapItems})
                .transform(document, "1", "3");
        System.out.println(XMLUtils.outputString(document, true));

        File file = File.createTempFile("example", ".bin");
        file.deleteOnExit();
        MIByteBuffer buffer = MIByteBuffer.getMIByteBuffer(file, "rw");
        // The writes that follow need 4 + 8 + 3 = 15 bytes: an int, a double and three single
        // bytes.
        buffer.expandFile(16, (byte) 0);
        // Each put returns the buffer, so the three writes chain and advance the position in
        // order.
        buffer.putInt(42).putDouble(2.5).put(new byte[] {1, 2, 3});
        // Reading starts again at offset 0 and must mirror the write order: int, then double, then
        // the three bytes.
        buffer.position(0);
        int number = buffer.getInt();
        double value = buffer.getDouble();
        byte[] bytes = new byte[3];
        buffer.get(bytes);
        buffer.dispose();
        System.out.println("int " + number + ", double " + value + ", bytes " + Arrays.toString(bytes)
                + " read back from " + file.length() + " bytes");
    }
}
