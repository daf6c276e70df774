/*
 * Captures a renderer together with a centre and range at construction time, and on run() forwards
 * exactly those three floats to setCentreAndRange, so the values can be fixed on one thread and
 * applied on another.
 */
package me.dravino.complextransformations;

/**
 * A runnable for calling ComplexPlaneRenderer.setCentreAndRange() on the GLES thread.
 */
public class SetCentreAndRangeRunnable implements Runnable {
    private final ComplexPlaneRenderer renderer;
    private final float centreReal;
    private final float centreImag;
    private final float range;

    public SetCentreAndRangeRunnable(ComplexPlaneRenderer renderer,
                                     float centreReal, float centreImag, float range) {
        this.renderer = renderer;
        this.centreReal = centreReal;
        this.centreImag = centreImag;
        this.range = range;
    }

    @Override
    public void run() {
        renderer.setCentreAndRange(centreReal, centreImag, range);
    }
}
