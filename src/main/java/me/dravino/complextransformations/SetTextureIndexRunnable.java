/*
 * Holds a renderer and a texture index from construction and passes that index to setTextureIndex
 * whenever run() is called.
 */
package me.dravino.complextransformations;

/**
 * A runnable for calling ComplexPlaneRenderer.setTextureIndex() on the GLES thread.
 */
public class SetTextureIndexRunnable implements Runnable {
    private final ComplexPlaneRenderer renderer;
    private final int index;

    public SetTextureIndexRunnable(ComplexPlaneRenderer renderer, int index) {
        this.renderer = renderer;
        this.index = index;
    }

    @Override
    public void run() {
        renderer.setTextureIndex(index);
    }
}
