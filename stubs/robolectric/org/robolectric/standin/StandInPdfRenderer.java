// Stand-in for the Android host's PdfRenderer (Robolectric has none; every PDF read as having no
// pages): the page count and each page's size are read from the PDF file with PDFBox. Rendering
// leaves the bitmap as it is, since a renderer is not rebuilt.
package org.robolectric.standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class StandInPdfRenderer {
  @RealObject private PdfRenderer realObject;
  /** Page sizes in points, as PdfRenderer reports them. */
  private final List<int[]> pages = new ArrayList<>();
  private boolean pageOpen;
  private boolean closed;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    byte[] bytes;
    try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
      in.getChannel().position(0);
      bytes = in.readAllBytes();
    }
    try (PDDocument document = Loader.loadPDF(bytes)) {
      for (PDPage page : document.getPages()) {
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        int width = Math.round(box.getWidth());
        int height = Math.round(box.getHeight());
        pages.add(turned ? new int[] {height, width} : new int[] {width, height});
      }
    }
  }

  @Implementation
  protected int getPageCount() {
    return pages.size();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (closed) throw new IllegalStateException("Already closed");
    if (pageOpen) throw new IllegalStateException("Current page not closed");
    if (index < 0 || index >= pages.size()) throw new IllegalArgumentException("Invalid page index");
    pageOpen = true;
    return Shadow.newInstance(PdfRenderer.Page.class,
        new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {realObject, index});
  }

  int[] pageSize(int index) {
    return pages.get(index);
  }

  void pageClosed() {
    pageOpen = false;
  }

  @Implementation
  protected void close() {
    closed = true;
  }

  @Implements(PdfRenderer.Page.class)
  public static class StandInPage {
    private StandInPdfRenderer renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer owner, int index) {
      this.renderer = Shadow.extract(owner);
      this.index = index;
    }

    @Implementation
    protected int getIndex() {
      return index;
    }

    @Implementation
    protected int getWidth() {
      return renderer.pageSize(index)[0];
    }

    @Implementation
    protected int getHeight() {
      return renderer.pageSize(index)[1];
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {}

    @Implementation
    protected void close() {
      renderer.pageClosed();
    }
  }
}
