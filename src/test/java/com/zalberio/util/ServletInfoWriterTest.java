/*
 * Starts an embedded Jetty server on a loopback port and serves one servlet. For each GET, that
 * servlet logs through Logger into the servlet context and writes a status page with
 * ServletInfoWriter. The test fetches the page over HTTP and checks its HTML, including escaping,
 * row padding and separators, and the captured context log. Two more tests check that HTMLTable
 * rejects widths or rows that do not fit its columns.
 */
package com.zalberio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.StdErrLog;
import org.junit.Test;

public class ServletInfoWriterTest {

    public static class InfoServlet extends HttpServlet {
        protected void doGet(HttpServletRequest request, HttpServletResponse response)
                throws java.io.IOException {
            // The logger writes to the servlet context at INFO level, so the debug message below
            // must not reach the context log.
            Logger.createLogger(getServletContext(), Logger.LOG_LEVEL_INFO.getLevel());
            Logger.log("page requested", Logger.LOG_LEVEL_INFO);
            Logger.log("hidden", Logger.LOG_LEVEL_DEBUG);

            ServletInfoWriter out = new ServletInfoWriter(response, "Status");
            // A fixed Date(0) makes the expected date text computable in the test.
            out.writeCommon("Probe", "1.2", getServletContext(), new Date(0));
            // The init parameter set at 693 contains <, & and quotes, and these must appear
            // escaped.
            out.writeInitParams(getServletConfig());
            out.writeHeaders(request);
            ServletInfoWriter.HTMLTable table =
                    new ServletInfoWriter.HTMLTable("Extra", new String[] {"A", "B"});
            // A row shorter than the columns is padded with &nbsp; cells. addSeparator writes one
            // empty cell spanning both columns.
            table.addRow(new String[] {"one"});
            table.addSeparator();
            table.addRow(new String[] {"two", "three"});
            out.writeTable(table);
            // close ends the page with </BODY> and </HTML>.
            out.close();
        }
    }

    @Test
    public void writesTheServletInformationPage() throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port. It is read back with getLocalPort once the
        // server has started.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        ByteArrayOutputStream contextLog = new ByteArrayOutputStream();
        // Context log output goes to a StdErrLog whose stream is redirected into contextLog, so
        // the servlet's log lines can be asserted.
        StdErrLog log = new StdErrLog("context");
        log.setStdErrStream(new PrintStream(contextLog, true));
        context.setLogger(log);
        ServletHolder holder = context.addServlet(InfoServlet.class, "/info");
        holder.setInitParameter("greeting", "a<b & \"c\"");
        server.setHandler(context);
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/info");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The header value holds a script tag, so writeHeaders' escaping can be checked in the
            // page.
            connection.setRequestProperty("X-Probe", "<script>");
            assertEquals(200, connection.getResponseCode());
            assertTrue(connection.getContentType().startsWith("text/html"));
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            // The body is read one byte at a time until read returns -1.
            for (int b; (b = in.read()) != -1;) {
                page.write(b);
            }
            String html = page.toString("UTF-8");

            assertTrue(html, html.startsWith("<HTML>"));
            assertTrue(html, html.contains("<TITLE>Status</TITLE>"));
            assertTrue(html, html.contains("<TD WIDTH=500>Probe</TD>"));
            assertTrue(html, html.contains(VersionInfo.getFullVersion()));
            assertTrue(html, html.contains(new Date(0).toString()));
            assertTrue(html, html.contains("<TD WIDTH=500>a&lt;b &amp; &quot;c&quot;</TD>"));
            assertTrue(html, html.contains("<TD WIDTH=500>&lt;script&gt;</TD>"));
            // The writer ends lines with the platform separator, so the expected text swaps each
            // \n for it.
            assertTrue(html, html.contains("<TD>one</TD>\n    <TD>&nbsp;</TD>"
                    .replace("\n", System.lineSeparator())));
            assertTrue(html, html.contains("<TD COLSPAN=2></TD>"));
            // trim drops any trailing line break before checking the closing tags.
            assertTrue(html, html.trim().endsWith("</BODY>" + System.lineSeparator() + "</HTML>"));

            String logged = contextLog.toString();
            assertTrue(logged, logged.contains("INFO: page requested"));
            assertTrue(logged, !logged.contains("hidden"));
        } finally {
            // Stopping in finally releases the port and the server threads even when an assertion
            // fails.
            server.stop();
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void tableRejectsWidthsThatDoNotMatchTheColumns() {
        // One width is given for two columns.
        new ServletInfoWriter.HTMLTable("T", new String[] {"A", "B"}, new int[] {100});
    }

    @Test(expected = IllegalArgumentException.class)
    public void tableRejectsRowsLongerThanTheColumns() {
        // A two-cell row does not fit one column.
        new ServletInfoWriter.HTMLTable("T", new String[] {"A"}).addRow(new String[] {"1", "2"});
    }
}
