/*
 * Writes JSP pages into a temporary web root, serves them from one embedded Tomcat started once
 * for the whole class, fetches each page over HTTP and compares the returned text with expected
 * XML. Every page begins with HEADER, which binds the x prefix and declares a Person bean and a
 * people factory that the test bodies use to build source data. render gives each page a new file
 * name, so no test reuses another test's compiled page. page adds a check for status 200, and
 * caught turns a thrown JspException into "|message" text, so error cases can be compared as plain
 * output.
 */
package com.cj.xbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Renders real JSP pages in an embedded Tomcat 9, which finds the tags through the library's own
 * META-INF/xbean.tld, and checks the XML that comes back.
 */
public class XbeanTagTest {
    /**
     * Person declares getFirstName and getMiddle, and getMiddle always returns null. The inherited
     * getClass adds a class column whose text starts with the generated page's class name.
     */
    private static final String HEADER = "<%@ taglib uri=\"urn:com.cj.xbean\" prefix=\"x\" %>"
        + "<%@ page import=\"java.util.*\" %><%!\n"
        + "public static class Person {\n"
        + "  private String firstName;\n"
        + "  public Person(String firstName) { this.firstName = firstName; }\n"
        + "  public String getFirstName() { return firstName; }\n"
        + "  public String getMiddle() { return null; }\n"
        + "}\n"
        + "Vector people(String... names) {\n"
        + "  Vector v = new Vector();\n"
        + "  for (int i = 0; i < names.length; i++) v.add(new Person(names[i]));\n"
        + "  return v;\n"
        + "}\n"
        + "%>";
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    /**
     * Closes an opening x:xbean tag that the caller has begun, and asks for only the firstName
     * column. Callers append it right after their attributes.
     */
    private static final String FIRST_NAME = "><x:getProperty>firstName</x:getProperty></x:xbean>";

    private static Tomcat tomcat;
    private static File web;
    /**
     * Raised before use in render, so the third render writes page3.jsp.
     */
    private static int pages = 0;

    @BeforeClass
    public static void start() throws Exception {
        File base = Files.createTempDirectory("xbean").toFile();
        web = new File(base, "web");
        web.mkdir();
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        // Port 0 lets the system pick a free port. render reads the bound port back from the
        // connector after start.
        tomcat.setPort(0);
        // Creates the HTTP connector, so the server listens once it is started.
        tomcat.getConnector();
        // The empty context path maps the web directory to the root, so pages are reached as
        // /pageN.jsp.
        Context context = tomcat.addWebapp("", web.getPath());
        // the .tld lies in target/classes/META-INF, a directory on the class path
        ((StandardJarScanner) context.getJarScanner()).setScanAllDirectories(true);
        tomcat.start();
    }

    /** Serves HEADER + body as a new page; returns the status and what came back. */
    private static String[] render(String body) throws Exception {
        String name = "page" + (++pages) + ".jsp";
        Files.write(new File(web, name).toPath(), (HEADER + body).getBytes(StandardCharsets.UTF_8));
        int port = tomcat.getConnector().getLocalPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/" + name).openConnection();
        int status = c.getResponseCode();
        // For error statuses, getInputStream throws, so the error stream is read instead. This is
        // how the 500 body reaches refusesAGetPropertyOutsideAnXbean.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter makes the whole stream a single token. An empty response has no token,
        // hence the "" fallback.
        Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String out = all.hasNext() ? all.next() : "";
        all.close();
        return new String[] { "" + status, out };
    }

    private static String page(String body) throws Exception {
        String[] r = render(body);
        // The page text is used as the failure message, so a non-200 result shows the server's
        // error output.
        assertEquals(r[1], "200", r[0]);
        return r[1];
    }

    private static String rows(String rows) {
        return XML + "<rows>\n" + rows + "</rows>\n";
    }

    /**
     * For example, firstNames("Ann") yields XML +
     * "<rows>\n<row>\n<firstName>Ann</firstName></row>\n</rows>\n".
     */
    private static String firstNames(String... names) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            out.append("<row>\n<firstName>" + names[i] + "</firstName></row>\n");
        }
        return rows(out.toString());
    }

    /** A try around a tag that prints the message of what it throws. */
    private static String caught(String tag) {
        return "<% try { %>" + tag + "<% } catch (JspException e) { out.print(\"|\" + e.getMessage()); } %>";
    }

    @Test
    public void dumpsEveryGetterOfEachRowEscaped() throws Exception {
        String out = page("<x:xbean source='<%= people(\"B&<o>b\") %>'/>");
        assertTrue(out, out.startsWith(XML + "<rows>\n<row>\n"));
        assertTrue(out, out.endsWith("</row>\n</rows>\n"));
        // The ampersand and angle brackets in B&<o>b must come back as entities. The null middle
        // name must come back as an empty element.
        assertTrue(out, out.contains("<firstName>B&amp;&lt;o&gt;b</firstName>"));
        assertTrue(out, out.contains("<middle></middle>"));
        assertTrue(out, out.contains("<class>class org.apache.jsp.page"));
    }

    @Test
    public void walksEveryKindOfSource() throws Exception {
        // Covers a Vector, an Enumeration, an Iterator, another Collection and an array, and each
        // must give the same two rows.
        String[] sources = { "v", "v.elements()", "v.iterator()", "new ArrayList(v)", "v.toArray()" };
        String expected = "";
        String body = "<% Vector v = people(\"Ann\", \"Bob\"); %>";
        for (int i = 0; i < sources.length; i++) {
            body += "<x:xbean source=\"<%= " + sources[i] + " %>\"" + FIRST_NAME;
            expected += firstNames("Ann", "Bob");
        }
        // any other object is a single row
        body += "<x:xbean source=\"<%= v.get(0) %>\"" + FIRST_NAME;
        expected += firstNames("Ann");
        assertEquals(expected, page(body));
    }

    @Test
    public void findsTheNameInPageRequestSessionThenApplicationScope() throws Exception {
        String body = "";
        String expected = "";
        // Each pass sets the attribute in a narrower scope than the last. Because the page scope
        // is searched first, each tag sees only the value set just before it.
        String[] scopes = { "application", "session", "request", "pageContext" };
        for (int i = 0; i < scopes.length; i++) {
            // each scope set hides the ones before it
            body += "<% " + scopes[i] + ".setAttribute(\"scoped\", people(\"" + scopes[i] + "\")); %>"
                + "<x:xbean name=\"scoped\"" + FIRST_NAME;
            expected += firstNames(scopes[i]);
        }
        assertEquals(expected, page(body));
    }

    @Test
    public void refusesNeitherOrBothOfNameAndSourceOrAMissingName() throws Exception {
        // Giving neither attribute and giving both produce the same message.
        String either = "|XBean: you have to set either source or name parameters";
        assertEquals(either + either + "|XBean: could not find an attribute missing",
            page(caught("<x:xbean/>") + caught("<x:xbean name=\"v\" source=\"<%= people() %>\"/>")
                + caught("<x:xbean name=\"missing\"/>")));
    }

    @Test
    public void picksTrimmedColumnsInOrderFromBeansAndMaps() throws Exception {
        String out = page("<% Vector v = people(\"Ann\");"
            + " Hashtable t = new Hashtable(); t.put(\"firstName\", \"Tab\"); t.put(\"middle\", \"T\"); v.add(t);"
            + " HashMap m = new HashMap(); m.put(\"firstName\", \"Map\"); v.add(m); %>"
            + "<x:xbean source=\"<%= v %>\">\n  <x:getProperty> middle </x:getProperty>\n"
            + "  <x:getProperty>firstName</x:getProperty>\n  <x:getProperty>middle</x:getProperty>\n</x:xbean>");
        // The padded " middle " still matches after trimming, and a repeated name repeats its
        // column. A HashMap without a middle key yields an empty element.
        assertEquals(rows("<row>\n<middle></middle><firstName>Ann</firstName><middle></middle></row>\n"
            + "<row>\n<middle>T</middle><firstName>Tab</firstName><middle>T</middle></row>\n"
            + "<row>\n<middle></middle><firstName>Map</firstName><middle></middle></row>\n"), out);
    }

    /**
     * Only "before" and the message appear, so the Ann row, already read, writes nothing when a
     * later row fails.
     */
    @Test
    public void aMissingGetterPartWayWritesNothing() throws Exception {
        // the second row, a String, has no getFirstName
        assertEquals("before|XBean: could not get property firstName",
            page("before<% Vector v = people(\"Ann\"); v.add(\"plain\"); %>"
                + caught("<x:xbean source=\"<%= v %>\"" + FIRST_NAME)));
    }

    @Test
    public void refusesAGetPropertyOutsideAnXbean() throws Exception {
        // Without caught, the exception reaches Tomcat, which answers with a 500 error page.
        String[] r = render("<x:getProperty>firstName</x:getProperty>");
        assertEquals("500", r[0]);
        assertTrue(r[1], r[1].contains("Could not find ancestor XBean"));
    }

    @Test
    public void pointsAtTheStylesheet() throws Exception {
        // The xsl attribute adds a stylesheet instruction between the XML declaration and the
        // rows.
        assertEquals(XML + "<?xml-stylesheet type=\"text/xsl\" href=\"rows.xsl\"?>\n"
            + "<rows>\n<row>\n<firstName>Ann</firstName></row>\n</rows>\n",
            page("<x:xbean source='<%= people(\"Ann\") %>' xsl=\"rows.xsl\"" + FIRST_NAME));
    }

    @Test
    public void aPooledHandlerStartsWithNoColumnsFromItsLastUse() throws Exception {
        // both tags have a body and the same attributes, so Tomcat hands the second the first's handler
        String out = page("<x:xbean source='<%= people(\"Ann\") %>'" + FIRST_NAME
            + "|<x:xbean source='<%= people(\"Ann\") %>'> </x:xbean>");
        // The | printed between the two tags separates their documents.
        String[] docs = out.split("\\|");
        assertEquals(firstNames("Ann"), docs[0]);
        // The second tag's body holds no getProperty, so it falls back to every getter, which the
        // class column shows. A firstName column kept from the first tag would have made docs[1]
        // equal docs[0].
        assertTrue(out, docs[1].contains("<class>class org.apache.jsp.page"));
    }
}
