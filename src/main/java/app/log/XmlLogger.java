/*
 * Pretty-prints XML through a JAXP identity transformer and writes it to logcat line by line at
 * debug level, dropping lines that LogFilter reports as filtered.
 */
package app.log;

import android.util.Log;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import app.log.util.LogConstants;
import app.log.util.LogFilter;

public class XmlLogger {
    public static void printXml(String tag, String msg, String headString){

        String xml;

        if (msg != null) {
            xml = formatXml(msg);
            xml = headString + "\n" + xml;
        } else {
            // A null body prints the head followed by a fixed notice instead of XML.
            xml = headString + "Log with null object";
        }

        // The filtering flag is set before the lines and cleared after; unlike JsonLogger, each
        // line is also checked against the filter.
        LogFilter.setFiltering(tag, true);
        String[] lines = xml.split(LogConstants.LINE_SEPARATOR);
        for (String line : lines) {
            if (!LogFilter.isFiltered(line)) {
                Log.d(tag, "║ " + line);
            }
        }
        LogFilter.setFiltering(tag, false);
    }
    /**
     * Returns indented XML, or the input unchanged when parsing or transforming throws; in that
     * case the stack trace is printed.
     */
    public static String formatXml(String xml) {
        try {
            StreamSource xmlInput = new StreamSource(new StringReader(xml));
            StreamResult xmlOutput = new StreamResult(new StringWriter());
            TransformerFactory factory = TransformerFactory.newInstance();
            try {
                // keep the parser from loading external DTDs and stylesheets
                factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
                factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
            } catch (IllegalArgumentException ignored) {
                // this factory does not support these attributes
            }
            // With no stylesheet, the transformer copies the input as is, so only the formatting
            // changes.
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The Apache xslt indent-amount property sets two spaces per level on transformers
            // that honour it.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(xmlInput, xmlOutput);
            // The first '>' usually ends the XML declaration, which the transformer writes on the
            // same line as the root; the inserted newline separates them.
            xml = xmlOutput.getWriter().toString().replaceFirst(">", ">\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }
}
