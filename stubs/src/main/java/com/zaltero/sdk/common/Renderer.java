/*
 * Stand-in for the native engine's renderer: draws a page with PDFBox's PDFRenderer under the
 * display matrix, or a reflowed page's text lines, and copies the pixels into the android Bitmap.
 */
package com.zaltero.sdk.common;

import android.graphics.Bitmap;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.common.fxcrt.Matrix2D;
import com.zaltero.sdk.pdf.PDFPage;
import com.zaltero.sdk.pdf.ReflowPage;
import com.zaltero.sdk.pdf.annots.Annot;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Predicate;

public class Renderer {
    private static Font textFont;
    private final Bitmap bitmap;
    private Predicate<Annot> annotFilter;

    public Renderer(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Annotations that the filter refuses are not drawn.
     */
    public void setAnnotFilter(Predicate<Annot> annotFilter) {
        this.annotFilter = annotFilter;
    }

    public Progressive startRender(final PDFPage page, final Matrix2D matrix, PauseCallback pause) {
        return new Progressive(() -> {
            copy(renderToImage(page, matrix, bitmap.getWidth(), bitmap.getHeight(), annotFilter));
            return true;
        });
    }

    /**
     * Draws the reflowed page's lines; the matrix scales and moves them from the reflow
     * coordinates (y growing downwards) onto the bitmap.
     */
    public Progressive startRenderReflowPage(final ReflowPage reflowPage, final Matrix2D matrix, PauseCallback pause) {
        return new Progressive(() -> {
            BufferedImage image = blank(bitmap.getWidth(), bitmap.getHeight());
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setTransform(toTransform(matrix));
            g.setColor(Color.BLACK);
            g.setFont(font().deriveFont(reflowPage.getFontSize()));
            float y = ReflowPage.MARGIN;
            for (String line : reflowPage.getLines()) {
                y += reflowPage.getLineHeight();
                g.drawString(line, ReflowPage.MARGIN, y - reflowPage.getLineSpace());
            }
            g.dispose();
            copy(image);
            return true;
        });
    }

    /**
     * The font for reflowed text: PDFBox's own Liberation Sans, so that no system font is needed.
     */
    public static Font font() {
        if (textFont == null) {
            try (InputStream in = PDFRenderer.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
                textFont = Font.createFont(Font.TRUETYPE_FONT, in);
            } catch (Exception e) {
                textFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
            }
        }
        return textFont;
    }

    private static BufferedImage blank(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    private static AffineTransform toTransform(Matrix2D m) {
        return new AffineTransform(m.getA(), m.getB(), m.getC(), m.getD(), m.getE(), m.getF());
    }

    /**
     * Renders the page on white under the matrix, which maps page space onto the image. PDFBox
     * draws in its own space (crop box corner at the origin, y downwards, then the page's
     * rotation turned clockwise about the origin and moved back into view), so the matrix is
     * joined with the way back from that space.
     */
    public static BufferedImage renderToImage(PDFPage page, Matrix2D matrix, int width, int height, final Predicate<Annot> filter) throws PDFException {
        BufferedImage image = blank(width, height);
        Graphics2D g = image.createGraphics();
        PDPage pdPage = page.getPDPage();
        PDRectangle box = pdPage.getCropBox();
        AffineTransform transform = toTransform(matrix);
        transform.concatenate(new AffineTransform(1, 0, 0, -1, box.getLowerLeftX(), box.getUpperRightY()));
        int turns = page.getRotation();
        AffineTransform turn = new AffineTransform();
        turn.translate(turns == 1 || turns == 2 ? (turns == 1 ? box.getHeight() : box.getWidth()) : 0,
                turns == 2 ? box.getHeight() : turns == 3 ? box.getWidth() : 0);
        turn.quadrantRotate(turns);
        try {
            transform.concatenate(turn.createInverse());
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            throw new PDFException(6);
        }
        g.setTransform(transform);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // PDFBox clears the page with the background colour first.
        g.setBackground(Color.WHITE);
        try {
            PDFRenderer renderer = new PDFRenderer(page.getDoc().getDocument());
            if (filter != null) {
                renderer.setAnnotationsFilter(annotation -> filter.test(new Annot(annotation)));
            }
            renderer.renderPageToGraphics(page.getIndex(), g, 1f);
        } catch (IOException e) {
            throw new PDFException(6);
        } finally {
            g.dispose();
        }
        return image;
    }

    private void copy(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
