/*
 * Builds an OFD zip package for the tests from XML strings. The static helpers text and path make
 * layer fragments; a fluent builder collects the title, pages, extra Document.xml content and
 * extra files. write then assembles OFD.xml, one Content.xml per page, Document.xml with the page
 * list and the page size, and PublicRes.xml declaring font 3, and zips every entry as UTF-8. Files
 * given through file() are added last, so one with a generated name replaces that entry's content.
 */
package com.dorvador.reader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds small OFD packages for the tests from XML strings. */
public final class Ofd {

    /**
     * Spliced into the root element of every XML file that write generates.
     */
    static final String NS = "xmlns:ofd=\"http://www.ofdspec.org/2016\"";

    private String title = "Test document";
    private final List<String> pages = new ArrayList<>();
    private final StringBuilder document = new StringBuilder();
    private final Map<String, String> files = new LinkedHashMap<>();

    public static Ofd doc() {
        return new Ofd();
    }

    /** A text object at (x, y) mm, 5 mm high, one glyph every 3 mm. */
    public static String text(int id, double x, double y, String text) {
        // For "Hello page" (10 glyphs) the boundary is 10 * 3 + 3 = 33 mm wide and 8 high, and
        // DeltaX is "g 9 3": nine 3 mm advances between ten glyphs. Math.max keeps the repeat
        // count at 1 or more for one glyph or empty text. Font 3 is the font that write declares
        // in PublicRes.xml.
        return "<ofd:TextObject ID=\"" + id + "\" Boundary=\"" + x + " " + y + " " + (text.length() * 3 + 3)
                + " 8\" Font=\"3\" Size=\"5\"><ofd:TextCode X=\"0\" Y=\"5\" DeltaX=\"g " + Math.max(1, text.length() - 1)
                + " 3\">" + text + "</ofd:TextCode></ofd:TextObject>";
    }

    /** A stroked path given as AbbreviatedData inside a boundary. */
    public static String path(int id, String boundary, String data) {
        // Stroked in pure red, the colour the page image test looks for.
        return "<ofd:PathObject ID=\"" + id + "\" Boundary=\"" + boundary + "\" LineWidth=\"1\">"
                + "<ofd:StrokeColor Value=\"255 0 0\"/><ofd:AbbreviatedData>" + data
                + "</ofd:AbbreviatedData></ofd:PathObject>";
    }

    public Ofd title(String title) {
        this.title = title;
        return this;
    }

    /** A page whose layer holds the given units. */
    public Ofd page(String... units) {
        // Units are joined with no separator into one layer; a page with no units gets an empty
        // layer.
        pages.add(String.join("", units));
        return this;
    }

    /** XML added inside Document.xml after Pages (Outlines, Permissions, Annotations, CustomTags ...). */
    public Ofd document(String xml) {
        // Appended as given after the Pages element; successive calls keep their call order.
        document.append(xml);
        return this;
    }

    /** Another file of the package, relative to Doc_0/ unless it starts with '/'. */
    public Ofd file(String name, String xml) {
        // "Tags.xml" becomes "Doc_0/Tags.xml" and "/x.xml" becomes "x.xml"; adding the same name
        // again replaces the earlier XML.
        files.put(name.startsWith("/") ? name.substring(1) : "Doc_0/" + name, xml);
        return this;
    }

    public File write(File out) throws IOException {
        // Insertion order is kept, so the zip holds OFD.xml, the pages, Document.xml,
        // PublicRes.xml, then the extra files.
        Map<String, String> zip = new LinkedHashMap<>();
        zip.put("OFD.xml", "<ofd:OFD " + NS + " Version=\"1.0\" DocType=\"OFD\"><ofd:DocBody><ofd:DocInfo>"
                + "<ofd:DocID>test</ofd:DocID><ofd:Title>" + title + "</ofd:Title></ofd:DocInfo>"
                + "<ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>");
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            // Page IDs count from 1 while folders count from 0, so PageID 2 in twoPages means the
            // second page, folder Page_1.
            list.append("<ofd:Page ID=\"").append(i + 1).append("\" BaseLoc=\"Pages/Page_").append(i)
                    .append("/Content.xml\"/>");
            zip.put("Doc_0/Pages/Page_" + i + "/Content.xml", "<ofd:Page " + NS
                    + "><ofd:Content><ofd:Layer ID=\"" + (90 + i) + "\">" + pages.get(i)
                    + "</ofd:Layer></ofd:Content></ofd:Page>");
        }
        // Every page gets one page area of 210 x 297 mm, the size the tests expect.
        zip.put("Doc_0/Document.xml", "<ofd:Document " + NS + "><ofd:CommonData><ofd:MaxUnitID>100</ofd:MaxUnitID>"
                + "<ofd:PageArea><ofd:PhysicalBox>0 0 210 297</ofd:PhysicalBox></ofd:PageArea>"
                + "<ofd:PublicRes>PublicRes.xml</ofd:PublicRes></ofd:CommonData><ofd:Pages>" + list
                + "</ofd:Pages>" + document + "</ofd:Document>");
        zip.put("Doc_0/PublicRes.xml", "<ofd:Res " + NS + " BaseLoc=\"Res\"><ofd:Fonts>"
                + "<ofd:Font ID=\"3\" FontName=\"Serif\" FamilyName=\"Serif\"/></ofd:Fonts></ofd:Res>");
        // A key that already exists keeps its earlier place in the map but takes the new content.
        zip.putAll(files);
        // out needs a parent path; any missing directories are created.
        out.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            for (Map.Entry<String, String> e : zip.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                // The UTF-8 declaration is added only when the content does not already start with
                // one.
                String xml = e.getValue().startsWith("<?xml") ? e.getValue()
                        : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + e.getValue();
                zos.write(xml.getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return out;
    }

    /** Two pages: "Hello page" and a path on page 0, "Find World" on page 1, an outline entry to page 1. */
    public static Ofd twoPages() {
        return doc().title("Two pages")
                .page(text(10, 20, 20, "Hello page"), path(11, "20 40 40 20", "M 0 20 L 20 0 L 40 20"))
                .page(text(20, 20, 30, "Find World"))
                .document("<ofd:Outlines><ofd:OutlineElem Title=\"Second\"><ofd:Actions><ofd:Action Event=\"CLICK\">"
                        + "<ofd:Goto><ofd:Dest Type=\"XYZ\" PageID=\"2\" Left=\"0\" Top=\"0\"/></ofd:Goto>"
                        + "</ofd:Action></ofd:Actions></ofd:OutlineElem></ofd:Outlines>");
    }
}
