/*
 * Stand-in for the native engine's annotation: wraps a PDFBox annotation.
 */
package com.zaltero.sdk.pdf.annots;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class Annot {
    private final PDAnnotation annotation;

    public Annot(PDAnnotation annotation) {
        this.annotation = annotation;
    }

    public String getSubtype() {
        return annotation.getSubtype();
    }
}
