/*
 * Writes an HTML diagnostics page into a servlet response. The constructor sets the content type,
 * takes the response writer and writes the page head and title heading. Callers then add sections
 * and finish with close, the only method that writes the closing BODY and HTML tags and flushes.
 * Each section is an HTMLTable of string rows rendered straight into this writer, covering
 * versions, JVM and host properties, servlet context details, init parameters and request headers.
 */
package com.zalberio.util;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility class for formatted writing of servlet information to an HTML page.
 */
public class ServletInfoWriter extends PrintWriter {

    public ServletInfoWriter(final HttpServletResponse response, final String thePageTitle)
        throws IOException {
        // A static helper is needed because nothing may run before the super call, yet the content
        // type must be set before the writer is taken.
        super(htmlWriter(response));
        // The page head is written at construction, so every later section lands inside BODY.
        writeHtmlHeader(thePageTitle);
    }

    /**
     * Sets the content type before taking the response writer, so its charset applies.
     */
    private static PrintWriter htmlWriter(final HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        return response.getWriter();
    }

    /**
     * Writes the opening HTML, HEAD and BODY tags and the page title heading.
     */
    private void writeHtmlHeader(final String pageTitle) {
        println("<HTML>");
        println("<HEAD><TITLE>" + pageTitle + "</TITLE></HEAD>");
        println("<BODY>");
        println("<H1><U>" + pageTitle + "</U></H1>");
    }

    private void writeProductVersion(final String productName, final String productVersion){
		// The widths 500 and 200 add up to the fixed table width of 700 that renderTo writes.
		final HTMLTable versionTable=new HTMLTable("Product Version Information",
				    new String[] {"Product","Version"},new int[] {500,200});
    	versionTable.addRow(new String[]{productName,productVersion});
		// The second row reports this package's own version, for example 2.0.41 from VersionInfo.
		versionTable.addRow(new String[]{"MapInfo Utility Component",VersionInfo.getFullVersion()});
		versionTable.renderTo(this);
    }

    private void writeServerInfo(final ServletContext context, final Date startTime) {
		final HTMLTable serverTable=new HTMLTable("Server Information",
				    new String[] {"Item","Value"},new int[] {200,500});

		// The current time is taken when the page is built; the start time row appears only when a
		// caller passed one, which the three-argument writeCommon never does.
		serverTable.addRow(new String[]{"Current Time",(new Date()).toString()});
		if(startTime != null) {
			serverTable.addRow(new String[]{"Servlet Start Time:",startTime.toString()});
		}

		serverTable.addRow(new String[]{"OS Name",System.getProperty("os.name")});
		serverTable.addRow(new String[]{"OS Version",System.getProperty("os.version")});
		serverTable.addRow(new String[]{"OS Architecture",System.getProperty("os.arch")});
		serverTable.addRow(new String[]{"Java Install Directory",System.getProperty("java.home")});
		serverTable.addRow(new String[]{"JVM Version",System.getProperty("java.version")});
		serverTable.addRow(new String[]{"JVM Vendor",System.getProperty("java.vendor")});
		String serverMachineName="";
		// Any failure of the host lookup shows unavailable instead of aborting the page.
		try {
			serverMachineName=InetAddress.getLocalHost().getHostName();
		} catch(Exception e) {
			serverMachineName="unavailable";
		}
		serverTable.addRow(new String[]{"Server Name",serverMachineName});
		serverTable.addRow(new String[]{"Servlet Container",context.getServerInfo()});
		// Joins the API version numbers with a dot, e.g. major 2 and minor 5 give 2.5.
		serverTable.addRow(new String[]{"Servlet API Version",new StringBuffer().append(context.getMajorVersion()).append(".").append(context.getMinorVersion()).toString()});
		// getRealPath returns null when the container cannot map the path to the file system; the
		// cell then renders as &nbsp;.
		serverTable.addRow(new String[]{"Web Apps",context.getRealPath(".")});
		serverTable.renderTo(this);
    }

	/**
	 * Builds six uppercase hex digits, red then green then blue, e.g. Color(255,255,204) gives
	 * FFFFCC; callers write the # themselves.
	 */
	private static String toHexColor(final Color color){
		return new StringBuffer(6)
			.append(toHexByte(color.getRed()))
			.append(toHexByte(color.getGreen()))
			.append(toHexByte(color.getBlue()))
			.toString();
	}

	private static String toHexByte(final int intValue){
	    String hexString=Integer.toHexString(intValue);
	    // Pads single digits so every channel takes two characters, e.g. 12 gives c, then 0c, then
	    // 0C.
	    if(hexString.length()==1) hexString=new StringBuffer(2).append("0").append(hexString).toString();
	    return hexString.toUpperCase();
	}

	/**
	 * Writes a large heading that separates the common sections from the caller's own tables,
	 * which follow through writeTable.
	 */
	public void startSpecificInfo(){
	    println("<P>&nbsp;<P>");
		print("<FONT SIZE=6 COLOR=#");
		print(toHexColor(Color.red.darker()));
	    print("><B>");
	    print("Product Specific Information");
	    println("</B></FONT>");
	    println("<P>");
	}


	public void writeCommon(final String productName, final String productVersion, final ServletContext context) {
		writeCommon(productName,productVersion,context,null);
	}

	public void writeCommon(final String productName, final String productVersion, final ServletContext context, final Date startTime) {
		writeProductVersion(productName,productVersion);
		// With a null context only the version table is written.
		if(context != null) writeServerInfo(context,startTime);
	}

	public void writeInitParams(final ServletConfig servletConfig) {
		// Names come from the config; writeParameterTable then fetches each value by name.
		writeParameterTable(servletConfig.getInitParameterNames(),servletConfig,CONFIG_SOURCE,"Servlet Init Parameters");
	}

	public void writeHeaders(final HttpServletRequest request) {
		writeParameterTable(request.getHeaderNames(),request,HEADER_SOURCE,"Client Request Information");
	}

	/**
	 * Walks the names once; sourceType picks how each value is fetched, and parametersSource must
	 * be of the matching type or the cast fails. A type matching no case leaves the value null, so
	 * the cell shows &nbsp;.
	 */
	private void writeParameterTable(final Enumeration parameterNames, final Object parametersSource,
			final int sourceType, final String tableName) {
		final HTMLTable parametersTable=new HTMLTable(tableName,new String[] {"Name","Value"},new int[] {200,500});
		while(parameterNames.hasMoreElements()) {
			final String parameterName=(String)parameterNames.nextElement();
			String parameterValue=null;
			switch(sourceType) {
				case CONFIG_SOURCE:
					parameterValue=((ServletConfig)parametersSource).getInitParameter(parameterName);
					break;
				case PARAMETER_SOURCE:
					parameterValue=((HttpServletRequest)parametersSource).getParameter(parameterName);
					break;
				case HEADER_SOURCE:
					parameterValue=((HttpServletRequest)parametersSource).getHeader(parameterName);
					break;
				case MAP_SOURCE:
					parameterValue=(String)((Map)parametersSource).get(parameterName);
					break;
			}
			// Both name and value are escaped here because renderTo prints cell text as given.
			parametersTable.addRow(new String[] {escapeHtml(parameterName),escapeHtml(parameterValue)});
		}
		parametersTable.renderTo(this);
	}

	// Escapes HTML special characters so that request data is shown as text
	private static String escapeHtml(final String text) {
		// Null passes through unchanged so that the cell renders as &nbsp;.
		if(text==null) return null;
		// Sized to the input, the buffer grows as entities expand, e.g. a<b becomes a&lt;b.
		final StringBuffer escaped=new StringBuffer(text.length());
		for(int i=0;i<text.length();i++) {
			final char ch=text.charAt(i);
			switch(ch) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				default: escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	public void writeTable(final HTMLTable table) {
		table.renderTo(this);
	}

	/**
	 * The closing tags go out before flush and close, and closing this writer also closes the
	 * response writer, so nothing more can be sent.
	 */
	public void close() {
	    println("</BODY>");
	    println("</HTML>");
	    super.flush();
	    super.close();
	}

    private static final int CONFIG_SOURCE=1;
    private static final int PARAMETER_SOURCE=2;
    private static final int HEADER_SOURCE=3;
    private static final int MAP_SOURCE=4;


    /**
     * A class used for creating HTML tables.
     *
     */
    public static class HTMLTable {

		private final Color headerColor=Color.blue.darker();
		private final Color headerTextColor=Color.white;
		private final Color oddRowColor=new Color(238,238,238);
		private final Color evenRowColor=new Color(255,255,204);
		/**
		 * Holds one String[] per data row, or the null markers that addSeparator adds.
		 */
		private List rows;
		private final String title;
		private final String[] columnNames;
		private final int[] columnWidths;

		public HTMLTable(final String title, final String[] columnNames) {
			this(title,columnNames,null);
		}

		public HTMLTable(final String title, final String[] columnNames, final int[] columnWidths) {
			this.title=title;
			this.columnNames=columnNames;
			this.columnWidths=columnWidths;
			// Widths are optional, but when given there must be one per column name.
			if((columnWidths!=null) && (columnNames.length!=columnWidths.length))
				throw new IllegalArgumentException();
			this.rows=new ArrayList();
		}

		/**
		 * Add a row to the table.
		 * @param rowValues String[] of values for columns in the row;
		 * must not be longer than the columnNames array
		 */
		public void addRow(final String[] rowValues) {
			rows.add(rowValues);
			if(rowValues.length>columnNames.length) throw new IllegalArgumentException();
		}

		/**
		 * Add a separator to the table.
		 * Creates an empty row spanning all columns.
		 */
		public void addSeparator() {
			// Two nulls are stored: renderTo draws one empty spanning row for the first and skips
			// the second, so shading keeps alternating; rows at 0 and 1 with a separator at 2 and
			// 3 put the next row at 4, even after odd.
			rows.add(null);
			rows.add(null);
		}

	    /**
	     * Writes the optional title, a header row of column names, then one TR per list entry,
	     * with the separator pair counted as one.
	     */
	    private void renderTo(final PrintWriter outputWriter) {
			if(title!=null) {
				outputWriter.print("<FONT SIZE=5 COLOR=#");
				outputWriter.print(toHexColor(headerColor));
				outputWriter.print("><B>");
				outputWriter.print(title);
				outputWriter.println("</B></FONT>");
			}
			outputWriter.println("<TABLE BORDER=2 CELLSPACING=2 CELLPADDING=2 WIDTH=700>");
			outputWriter.print("  <TR BGCOLOR=#"); outputWriter.print(toHexColor(headerColor)); outputWriter.println(">");
			for(int i=0;i<columnNames.length;i++) {
			    outputWriter.print("    <TD>");
			    outputWriter.print("<FONT COLOR=#"); outputWriter.print(toHexColor(headerTextColor)); outputWriter.print("><B>");
			    outputWriter.print(columnNames[i]);
			    outputWriter.print("</B></FONT>");
			    outputWriter.println("</TD>");
			}
			outputWriter.println("  </TR>");

			for(int i=0;i<rows.size();i++) {
				final String[] rowValues=(String[])rows.get(i);
				if(rowValues==null) {
					outputWriter.print("  <TR>");
					// COLSPAN is the column count, e.g. 2 for the Name and Value tables, so the
					// blank row spans the table.
					outputWriter.print("<TD COLSPAN="); outputWriter.print(columnNames.length); outputWriter.println("></TD>");
		    		i++;
				} else {
			    	outputWriter.print("  <TR");
			    	// Shading follows the list index: even entries get FFFFCC, odd ones EEEEEE.
			    	if(i%2==0) outputWriter.print(new StringBuffer(15).append(" BGCOLOR=#").append(toHexColor(evenRowColor)).toString());
			    	else outputWriter.print(new StringBuffer(15).append(" BGCOLOR=#").append(toHexColor(oddRowColor)).toString());
			    	outputWriter.println(">");
			        for(int j=0;j<columnNames.length;j++){
			            outputWriter.print("    <TD");
			            // When widths were given, column j gets columnWidths[j] as its WIDTH.
			            if(columnWidths!=null) { outputWriter.print(new StringBuffer(20).append(" WIDTH=").append(String.valueOf(columnWidths[j])).toString()); }
			            outputWriter.print(">");
			            // A row shorter than the column count, or a null or empty value, is
			            // rendered as &nbsp; so that the cell keeps its size.
			            if(j<rowValues.length && rowValues[j]!=null && rowValues[j].length()!=0) {
			                outputWriter.print(rowValues[j]);
			            } else {
			                outputWriter.print("&nbsp;");
			            }
			            outputWriter.println("</TD>");
			        }
			    }
			    outputWriter.println("  </TR>");
			}
			outputWriter.println("</TABLE>");
			outputWriter.println("<P>");
	    }
	}

}
