// Stand-in for the Android host's PdfDocument writer (Robolectric writes nothing): writes a PDF
// with PDFBox that holds the document's pages at their sizes. What was drawn on a page's canvas is
// not kept, since a renderer is not rebuilt.
package org.robolectric.standin;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class StandInPdfDocument {
  private static final Map<Long, List<int[]>> documents = new HashMap<>();
  private static long nextDocument = 1;

  @Implementation
  protected long nativeCreateDocument() {
    synchronized (documents) {
      long handle = nextDocument++;
      documents.put(handle, new ArrayList<>());
      return handle;
    }
  }

  @Implementation
  protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
      int contentLeft, int contentTop, int contentRight, int contentBottom) {
    synchronized (documents) {
      documents.get(document).add(new int[] {pageWidth, pageHeight});
    }
    // The page's canvas draws into nothing.
    return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
  }

  @Implementation
  protected void nativeFinishPage(long document) {}

  @Implementation
  protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
    List<int[]> pages;
    synchronized (documents) {
      pages = new ArrayList<>(documents.get(document));
    }
    try (PDDocument pdf = new PDDocument()) {
      for (int[] size : pages) pdf.addPage(new PDPage(new PDRectangle(size[0], size[1])));
      pdf.save(out);
    }
  }

  @Implementation
  protected void nativeClose(long document) {
    synchronized (documents) {
      documents.remove(document);
    }
  }
}
