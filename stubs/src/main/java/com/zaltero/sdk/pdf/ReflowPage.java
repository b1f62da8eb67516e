/*
 * Stand-in for the native engine's reflowed page: the page's text (PDFBox text extraction) laid
 * into lines of the screen width, at the zoom (percent of 12-point text) and line space given.
 */
package com.zaltero.sdk.pdf;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.common.PauseCallback;
import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.common.Renderer;

import org.apache.pdfbox.text.PDFTextStripper;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lines are laid only when the job from startParse runs, using the screen width and zoom set
 * before it; a later setZoom changes getLineHeight and getContentHeight but leaves the stored
 * lines as laid, and a failed text extraction ends the job with false and keeps the previous
 * lines.
 */
public class ReflowPage {
    public static final float MARGIN = 10;
    private final PDFPage page;
    private float screenWidth;
    private int zoom = 100;
    private float lineSpace;
    private final List<String> lines = new ArrayList<>();

    public ReflowPage(PDFPage page) {
        this.page = page;
    }

    /**
     * Lines are laid to the width; the height is the content's, read by getContentHeight.
     */
    public void setScreenSize(float width, float height) {
        screenWidth = width;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void setLineSpace(float lineSpace) {
        this.lineSpace = lineSpace;
    }

    /**
     * The native engine's parse options have no counterpart here: the text is laid alike.
     */
    public void setParseFlags(int parseFlags) {
    }

    public float getFontSize() {
        return 12f * zoom / 100f;
    }

    public float getLineSpace() {
        return lineSpace;
    }

    public float getLineHeight() {
        return getFontSize() * 1.2f + lineSpace;
    }

    public List<String> getLines() {
        return lines;
    }

    public float getContentHeight() {
        return 2 * MARGIN + lines.size() * getLineHeight();
    }

    public Progressive startParse(PauseCallback pause) {
        return new Progressive(() -> {
            String text;
            try {
                PDFTextStripper stripper = new PDFTextStripper();
                int number = page.getIndex() + 1;
                stripper.setStartPage(number);
                stripper.setEndPage(number);
                text = stripper.getText(page.getDoc().getDocument());
            } catch (IOException e) {
                return false;
            }
            layLines(text);
            return true;
        });
    }

    private void layLines(String text) {
        lines.clear();
        Font font = Renderer.font().deriveFont(getFontSize());
        FontRenderContext context = new FontRenderContext(null, true, true);
        float width = screenWidth - 2 * MARGIN;
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            String next = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.getStringBounds(next, context).getWidth() > width) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
    }
}
