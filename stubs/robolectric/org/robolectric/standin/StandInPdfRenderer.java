// Stand-in for the Android host's PdfRenderer (Robolectric has none; every PDF read as having no
// pages): the page count and each page's size are read from the PDF file with PDFBox, and PDFBox
// draws a page over the bitmap's pixels, scaled to fill it.
package org.robolectric.standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class StandInPdfRenderer {
  @RealObject private PdfRenderer realObject;
  /** Page sizes in points, turned as the pages show; PdfRenderer reports them rounded. */
  private final List<float[]> pages = new ArrayList<>();
  /** The document, open until the renderer closes. */
  private PDDocument document;
  private boolean pageOpen;
  private boolean closed;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    byte[] bytes;
    try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
      in.getChannel().position(0);
      bytes = in.readAllBytes();
    }
    document = Loader.loadPDF(bytes);
    for (PDPage page : document.getPages()) {
      PDRectangle box = page.getCropBox();
      boolean turned = page.getRotation() % 180 != 0;
      float width = box.getWidth();
      float height = box.getHeight();
      pages.add(turned ? new float[] {height, width} : new float[] {width, height});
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

  float[] pageSize(int index) {
    return pages.get(index);
  }

  /** Draws the page over what the bitmap holds, scaled so that it fills the bitmap. */
  void draw(int index, Bitmap destination) {
    int width = destination.getWidth();
    int height = destination.getHeight();
    float[] size = pages.get(index);
    // PDFBox clears the page to the background colour first: transparent here, so that only what the
    // page draws goes over the bitmap, as with PdfRenderer.
    BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = page.createGraphics();
    graphics.setBackground(new Color(0, true));
    try {
      new PDFRenderer(document).renderPageToGraphics(index, graphics, width / size[0], height / size[1]);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      graphics.dispose();
    }
    int[] pixels = new int[width * height];
    destination.getPixels(pixels, 0, width, 0, 0, width, height);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, width, height, pixels, 0, width);
    graphics = image.createGraphics();
    graphics.drawImage(page, 0, 0, null);
    graphics.dispose();
    image.getRGB(0, 0, width, height, pixels, 0, width);
    destination.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  void pageClosed() {
    pageOpen = false;
  }

  @Implementation
  protected void close() {
    closed = true;
    try {
      document.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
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
      return Math.round(renderer.pageSize(index)[0]);
    }

    @Implementation
    protected int getHeight() {
      return Math.round(renderer.pageSize(index)[1]);
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
      renderer.draw(index, destination);
    }

    @Implementation
    protected void close() {
      renderer.pageClosed();
    }
  }
}
