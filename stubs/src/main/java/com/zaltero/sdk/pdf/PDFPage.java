/*
 * Stand-in for the native engine's PDF page, over a PDFBox page. Sizes are the crop box's, before
 * the page's rotation; the display matrix applies the page's and the view's quarter turns.
 */
package com.zaltero.sdk.pdf;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.common.PauseCallback;
import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.common.Renderer;
import com.zaltero.sdk.common.fxcrt.Matrix2D;
import com.zaltero.sdk.common.fxcrt.RectF;

import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public class PDFPage {
    private final PDFDoc doc;
    private final PDPage page;
    private boolean parsed;

    PDFPage(PDFDoc doc, PDPage page) {
        this.doc = doc;
        this.page = page;
    }

    static int quarterTurns(PDPage page) {
        return ((page.getRotation() / 90) % 4 + 4) % 4;
    }

    public PDFDoc getDoc() {
        return doc;
    }

    public PDPage getPDPage() {
        return page;
    }

    public int getIndex() throws PDFException {
        return doc.getDocument().getPages().indexOf(page);
    }

    public float getWidth() {
        return page.getCropBox().getWidth();
    }

    public float getHeight() {
        return page.getCropBox().getHeight();
    }

    public int getRotation() {
        return quarterTurns(page);
    }

    public boolean isParsed() {
        return parsed;
    }

    /**
     * Parses the page's content stream; a stream that can't be parsed ends the job with 0.
     */
    public Progressive startParse(int flags, PauseCallback pause, boolean reparse) {
        return new Progressive(() -> {
            try {
                if (page.hasContents()) {
                    new PDFStreamParser(page).parse();
                }
                parsed = true;
            } catch (IOException e) {
                parsed = false;
            }
            return parsed;
        });
    }

    /**
     * Maps page space onto the device rectangle (x, y, width, height), y growing downwards, with
     * the page's rotation and rotate quarter turns applied clockwise.
     */
    public Matrix2D getDisplayMatrix(int x, int y, int width, int height, int rotate) {
        PDRectangle box = page.getCropBox();
        float llx = box.getLowerLeftX(), lly = box.getLowerLeftY();
        float urx = box.getUpperRightX(), ury = box.getUpperRightY();
        float pw = box.getWidth(), ph = box.getHeight();
        switch ((getRotation() + rotate % 4 + 4) % 4) {
            case 1: {
                float sx = width / ph, sy = height / pw;
                return new Matrix2D(0, sy, sx, 0, x - lly * sx, y - llx * sy);
            }
            case 2: {
                float sx = width / pw, sy = height / ph;
                return new Matrix2D(-sx, 0, 0, sy, x + urx * sx, y - lly * sy);
            }
            case 3: {
                float sx = width / ph, sy = height / pw;
                return new Matrix2D(0, -sy, -sx, 0, x + ury * sx, y + urx * sy);
            }
            default: {
                float sx = width / pw, sy = height / ph;
                return new Matrix2D(sx, 0, 0, -sy, x - llx * sx, y + ury * sy);
            }
        }
    }

    /**
     * Bounds of what the page draws, found on a rendering of the page at 72 dpi (any pixel that
     * is not white); all zero when it draws nothing.
     */
    public RectF calcContentBBox(int type) throws PDFException {
        PDRectangle box = page.getCropBox();
        int w = Math.max(1, (int) Math.ceil(box.getWidth()));
        int h = Math.max(1, (int) Math.ceil(box.getHeight()));
        BufferedImage image = Renderer.renderToImage(this, getDisplayMatrix(0, 0, w, h, -getRotation()), w, h, null);
        int left = w, top = h, right = -1, bottom = -1;
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                if ((image.getRGB(px, py) & 0xffffff) != 0xffffff) {
                    left = Math.min(left, px);
                    right = Math.max(right, px);
                    top = Math.min(top, py);
                    bottom = Math.max(bottom, py);
                }
            }
        }
        if (right < 0) {
            return new RectF(0, 0, 0, 0);
        }
        float llx = box.getLowerLeftX(), ury = box.getUpperRightY();
        return new RectF(llx + left, ury - (bottom + 1), llx + right + 1, ury - top);
    }

    /**
     * True for a page that has nothing to draw: no content, or only an empty stream, and no
     * annotation.
     */
    public boolean isEmpty() throws PDFException {
        try (InputStream contents = page.getContents()) {
            return contents.read() < 0 && page.getAnnotations().isEmpty();
        } catch (IOException e) {
            throw new PDFException(6);
        }
    }
}
