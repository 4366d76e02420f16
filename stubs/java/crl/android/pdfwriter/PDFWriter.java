/*
 * Stand-in for PDFWriter of the open-source android-pdfwriter library (crl.android.pdfwriter),
 * which no registry reachable here serves. Written from the app's calls only: it builds a real,
 * uncompressed PDF 1.4 document (catalog, pages, one page and one content stream per page,
 * standard Type1 fonts, xref table, trailer) and returns it as a String. Offsets and lengths
 * count one byte per char, matching the ISO-8859-1 bytes the app writes.
 */
package crl.android.pdfwriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PDFWriter {

    /** One font resource: /Type /Font /Subtype subType /BaseFont baseFont /Encoding encoding. */
    private static final class Font {
        final String subType;
        final String baseFont;
        final String encoding;

        Font(String subType, String baseFont, String encoding) {
            this.subType = subType;
            this.baseFont = baseFont;
            this.encoding = encoding;
        }
    }

    /** A page's content stream and the indices (into fonts) of the fonts it names. */
    private static final class Page {
        final StringBuilder content = new StringBuilder();
        final List<Integer> fontIndices = new ArrayList<Integer>();
    }

    private final int pageWidth;
    private final int pageHeight;
    private final List<Font> fonts = new ArrayList<Font>();
    private final List<Page> pages = new ArrayList<Page>();
    private Page currentPage;
    /** Index into fonts of the font text is drawn with, -1 before any setFont. */
    private int currentFont = -1;

    public PDFWriter(int pageWidth, int pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        newPage();
    }

    /** Starts a new, empty page; further content goes to it. */
    public void newPage() {
        currentPage = new Page();
        pages.add(currentPage);
    }

    /** Selects a standard font (e.g. "Type1", "Helvetica") for the text that follows. */
    public void setFont(String subType, String baseFont) {
        int index = -1;
        for (int i = 0; i < fonts.size(); i++) {
            Font f = fonts.get(i);
            if (f.subType.equals(subType) && f.baseFont.equals(baseFont)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            fonts.add(new Font(subType, baseFont, "WinAnsiEncoding"));
            index = fonts.size() - 1;
        }
        currentFont = index;
        useFontOnPage(index);
    }

    /** Appends PDF operators (e.g. "1 w\n") to the current page's content stream as they are. */
    public void addRawContent(String rawContent) {
        currentPage.content.append(rawContent);
    }

    /** Draws text with its baseline starting at (leftPosition, topPositionFromBottom). */
    public void addText(int leftPosition, int topPositionFromBottom, int fontSize, String text) {
        if (currentFont < 0) {
            setFont("Type1", "Helvetica");
        }
        useFontOnPage(currentFont);
        currentPage.content.append("BT /F").append(currentFont + 1).append(' ')
                .append(fontSize).append(" Tf ").append(leftPosition).append(' ')
                .append(topPositionFromBottom).append(" Td (").append(escape(text))
                .append(") Tj ET\n");
    }

    /** Strokes a straight line from (fromLeft, fromBottom) to (toLeft, toBottom). */
    public void addLine(int fromLeft, int fromBottom, int toLeft, int toBottom) {
        currentPage.content.append(fromLeft).append(' ').append(fromBottom).append(" m ")
                .append(toLeft).append(' ').append(toBottom).append(" l S\n");
    }

    /** Returns the whole document, every page included, as PDF 1.4 text. */
    public String asString() {
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int objectCount = 2 + fonts.size() + 2 * pages.size();
        int[] offsets = new int[objectCount + 1];
        int firstPage = 3 + fonts.size();

        offsets[1] = out.length();
        out.append("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");

        offsets[2] = out.length();
        out.append("2 0 obj\n<< /Type /Pages /Kids [");
        for (int i = 0; i < pages.size(); i++) {
            out.append(i == 0 ? "" : " ").append(firstPage + 2 * i).append(" 0 R");
        }
        out.append("] /Count ").append(pages.size()).append(" >>\nendobj\n");

        for (int i = 0; i < fonts.size(); i++) {
            Font f = fonts.get(i);
            offsets[3 + i] = out.length();
            out.append(3 + i).append(" 0 obj\n<< /Type /Font /Subtype /").append(f.subType)
                    .append(" /BaseFont /").append(f.baseFont).append(" /Encoding /")
                    .append(f.encoding).append(" >>\nendobj\n");
        }

        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            int pageObject = firstPage + 2 * i;
            offsets[pageObject] = out.length();
            out.append(pageObject).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
                    .append(pageWidth).append(' ').append(pageHeight)
                    .append("] /Resources << /Font <<");
            for (int index : page.fontIndices) {
                out.append(" /F").append(index + 1).append(' ').append(3 + index).append(" 0 R");
            }
            out.append(" >> >> /Contents ").append(pageObject + 1).append(" 0 R >>\nendobj\n");

            offsets[pageObject + 1] = out.length();
            out.append(pageObject + 1).append(" 0 obj\n<< /Length ")
                    .append(page.content.length()).append(" >>\nstream\n")
                    .append(page.content).append("\nendstream\nendobj\n");
        }

        int xref = out.length();
        out.append("xref\n0 ").append(objectCount + 1).append("\n0000000000 65535 f \n");
        for (int i = 1; i <= objectCount; i++) {
            out.append(String.format(Locale.ROOT, "%010d 00000 n \n", offsets[i]));
        }
        out.append("trailer\n<< /Size ").append(objectCount + 1).append(" /Root 1 0 R >>\n")
                .append("startxref\n").append(xref).append("\n%%EOF\n");
        return out.toString();
    }

    private void useFontOnPage(int index) {
        if (!currentPage.fontIndices.contains(index)) {
            currentPage.fontIndices.add(index);
        }
    }

    /** Escapes a PDF literal string: backslash, parentheses and line breaks. */
    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                case '(':
                case ')':
                    sb.append('\\').append(c);
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
