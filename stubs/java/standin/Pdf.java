/* Stand-in for the server's printing: renders a titled list of lines as a PDF (PDFBox). */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public final class Pdf {
  private Pdf() {
  }

  public static byte[] make(String title, List<String> lines) throws IOException {
    try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
        cs.beginText();
        cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 14);
        cs.setLeading(18);
        cs.newLineAtOffset(50, 740);
        cs.showText(title);
        cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
        for (String l : lines) {
          cs.newLine();
          cs.showText(l.replaceAll("[^\\x20-\\x7E]", "?"));
        }
        cs.endText();
      }
      doc.save(out);
      return out.toByteArray();
    }
  }

  /** The PDF zipped as one entry, for callers that unzip what the server prints. */
  public static byte[] zip(String entry, byte[] pdf) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(out)) {
      z.putNextEntry(new ZipEntry(entry));
      z.write(pdf);
      z.closeEntry();
    }
    return out.toByteArray();
  }
}
