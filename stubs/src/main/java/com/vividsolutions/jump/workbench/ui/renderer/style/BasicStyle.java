// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.ui.renderer.style;

import java.awt.Color;

/** A layer's plain style: fill colour, a darker line colour, alpha 0-255 and line width in pixels. */
public class BasicStyle {

    private final Color fillColor;

    public BasicStyle( Color fillColor ) {
        this.fillColor = fillColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getLineColor() {
        return fillColor.darker();
    }

    /**
     * Fixed here; the host's alpha is settable.
     */
    public int getAlpha() {
        return 150;
    }

    public int getLineWidth() {
        return 1;
    }
}
