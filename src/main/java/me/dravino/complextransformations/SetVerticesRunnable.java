/*
 * Keeps a reference to the caller's vertex array, not a copy, so changes made to that array before
 * run() reach setVertices.
 */
package me.dravino.complextransformations;

/**
 * A runnable for calling ComplexPlaneRenderer.setVertices() on the GLES thread.
 */
public class SetVerticesRunnable implements Runnable {
    private final ComplexPlaneRenderer renderer;
    private final float[] vertexArray;

    public SetVerticesRunnable(ComplexPlaneRenderer renderer, float[] vertexArray) {
        this.renderer = renderer;
        this.vertexArray = vertexArray;
    }

    @Override
    public void run() {
        renderer.setVertices(vertexArray);
    }
}
