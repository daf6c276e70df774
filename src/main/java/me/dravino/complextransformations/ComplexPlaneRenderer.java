/*
 * Draws a textured triangle mesh over a window of the complex plane with OpenGL ES 2.0 and shows
 * the complex values at the four view corners in text views. Callers set the centre, range, vertex
 * data and image choice, and onDrawFrame reads them on the GL thread, rebuilding the orthographic
 * projection whenever projectionMatrix has been cleared. onSurfaceCreated must run before any
 * frame, since it allocates the texture cache and links the shader program. Each image is loaded
 * into a texture the first time it is drawn, and vertices are interleaved as x, y, s, t floats.
 */
package me.dravino.complextransformations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import me.dravino.expressionlib.Complex;

public class ComplexPlaneRenderer implements GLSurfaceView.Renderer {
    private static final int BYTES_PER_FLOAT = 4;
    /**
     * Images selectable through setTextureIndex; the same index addresses the textures cache of GL
     * handles.
     */
    private static final int[] textureResourceIds = {
            R.raw.wheel, R.raw.quadrants, R.raw.timmy, R.raw.person, R.raw.mum_and_dad};

    private final Context context;
    private final TextView topLeftTextView, topRightTextView, bottomLeftTextView, bottomRightTextView;
    private FloatBuffer vertexBuffer;
    /**
     * Centre and range are in complex-plane units; width and height are the surface size in
     * pixels, held as floats so their quotient gives the aspect ratio without integer division.
     */
    private float centreReal, centreImag, range, width, height;
    /**
     * Null means the projection and corner labels must be rebuilt on the next frame; clearing it
     * is how setters pass a change to the GL thread.
     */
    float[] projectionMatrix;
    private int[] textures;
    private int program;
    private int uProjectionMatrixLocation, uTextureUnitLocation;
    private int aPositionLocation, aTextureCoordinatesLocation;
    /**
     * Set when the vertex buffer or the program is new, so onDrawFrame points the attributes at
     * the buffer once.
     */
    private boolean vertexAttributeSetupRequired;
    private int numVertices;
    private int textureIndex;

    public ComplexPlaneRenderer(Context context, TextView topLeftTextView, TextView topRightTextView,
                                TextView bottomLeftTextView, TextView bottomRightTextView) {
        this.context = context;
        this.topLeftTextView = topLeftTextView;
        this.topRightTextView = topRightTextView;
        this.bottomLeftTextView = bottomLeftTextView;
        this.bottomRightTextView = bottomRightTextView;
    }

    /**
     * Out-of-range indices are ignored and the current image stays selected.
     */
    public void setTextureIndex(int which) {
        if ((which >= 0) && (which < textureResourceIds.length))
            textureIndex = which;
    }

    public void setCentreAndRange(float real, float imag, float range) {
        this.centreReal = real;
        this.centreImag = imag;
        this.range = range;

        projectionMatrix = null;
    }

    /**
     * Each vertex is four floats, so 24 floats give 6 vertices, two triangles; a length not
     * divisible by four leaves the trailing floats out of the count. An empty array clears the
     * buffer and nothing is drawn.
     */
    public void setVertices(float[] vertices) {
        if (vertices.length > 0) {
            // A direct buffer in native order is needed because glVertexAttribPointer reads the
            // memory directly.
            vertexBuffer = ByteBuffer.allocateDirect(vertices.length * BYTES_PER_FLOAT)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            // put leaves the position at the end; onDrawFrame moves it before binding each
            // attribute.
            vertexBuffer.put(vertices);

            vertexAttributeSetupRequired = true;
            numVertices = vertices.length / 4;
        } else
            vertexBuffer = null;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
//    	Set the background clear colour to transparent black.
        GLES20.glClearColor(0, 0, 0, 0);
        // With culling off, triangles are drawn whichever way they wind.
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // All handles start at zero, so each image is loaded again on first use with the new
        // surface.
        textures = new int[textureResourceIds.length];

//    	Compile the shaders and link the program.
        program = linkProgram(compileShader(GLES20.GL_VERTEX_SHADER,
                        R.raw.vertex_shader), compileShader(GLES20.GL_FRAGMENT_SHADER,
                        R.raw.fragment_shader));

        // validateProgram on a zero program reads back a zero status, so a compile or link failure
        // also ends with program set to 0, which onDrawFrame treats as nothing to draw.
        if (validateProgram(program)) {
            uProjectionMatrixLocation = GLES20.glGetUniformLocation(program, "u_ProjectionMatrix");
            uTextureUnitLocation = GLES20.glGetUniformLocation(program, "u_TextureUnit");
            aPositionLocation = GLES20.glGetAttribLocation(program, "a_Position");
            aTextureCoordinatesLocation = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");

            GLES20.glUseProgram(program);

            // The sampler reads texture unit 0, matching the glActiveTexture call below.
            GLES20.glUniform1i(uTextureUnitLocation, 0);

            GLES20.glUseProgram(0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            // Vertices set before this surface existed must be bound to the new program's
            // attributes.
            if (vertexBuffer != null)
                vertexAttributeSetupRequired = true;
        } else
            program = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        this.width = width;
        this.height = height;

        // The aspect ratio may have changed, so the matrix and corner labels are rebuilt.
        projectionMatrix = null;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // A zero handle means the image is not loaded yet or failed to load, so loading is tried
        // again.
        int texture = textures[textureIndex];

        if (texture == 0) {
            texture = createTexture(textureResourceIds[textureIndex]);
            textures[textureIndex] = texture;
        }

        if (projectionMatrix == null) {
            // The shorter side of the view spans range. Example: centre 0, range 4, 800x400 gives
            // ar 2, so left -4, right 4, bottom -2, top 2; at 400x800, ar is 0.5, so left -2,
            // right 2, bottom -4, top 4.
            float r2 = range / 2f;
            float ar = width / height;
            float left, right, bottom, top;
            if (ar >= 1f) {
                left = centreReal - r2 * ar;
                right = centreReal + r2 * ar;
                bottom = centreImag - r2;
                top = centreImag + r2;
            } else {
                left = centreReal - r2;
                right = centreReal + r2;
                bottom = centreImag - r2 / ar;
                top = centreImag + r2 / ar;
            }

            // Near and far of -1 and 1 suffice for flat 2D vertices. The text views may only be
            // changed on the UI thread, so the corner values are formatted here and posted through
            // the context, which must be an Activity.
            projectionMatrix = new float[16];
            Matrix.orthoM(projectionMatrix, 0, left, right, bottom, top, -1f, 1f);

            ((Activity) context).runOnUiThread(new SetCornerValuesRunnable(topLeftTextView, topRightTextView, bottomLeftTextView, bottomRightTextView,
                    NumberFormat.format(new Complex(left, top)), NumberFormat.format(new Complex(right, top)),
                    NumberFormat.format(new Complex(left, bottom)), NumberFormat.format(new Complex(right, bottom))));
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if ((program != 0) && (vertexBuffer != null)) {
            GLES20.glUseProgram(program);

            GLES20.glUniformMatrix4fv(uProjectionMatrixLocation, 1, false, projectionMatrix, 0);

            if (vertexAttributeSetupRequired) {
                // The stride is 16 bytes; position 0 starts the x, y pairs and position 2 the s, t
                // pairs of the same vertices.
                vertexBuffer.position(0);
                GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT,
                        false, 4 * BYTES_PER_FLOAT, vertexBuffer);
                GLES20.glEnableVertexAttribArray(aPositionLocation);
                vertexBuffer.position(2);
                GLES20.glVertexAttribPointer(aTextureCoordinatesLocation, 2, GLES20.GL_FLOAT,
                        false, 4 * BYTES_PER_FLOAT, vertexBuffer);
                GLES20.glEnableVertexAttribArray(aTextureCoordinatesLocation);

                vertexAttributeSetupRequired = false;
            }

            // When the texture failed to load, the frame is left cleared.
            if (texture != 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, numVertices);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }

            GLES20.glUseProgram(0);
        }
    }

    /**
     * Returns a GL texture handle, or 0 when no handle could be made or the resource could not be
     * decoded.
     */
    private int createTexture(int resourceId) {
        final int[] textureIDs = new int[1];
        GLES20.glGenTextures(1, textureIDs, 0);
        if (textureIDs[0] == 0)
            return 0;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this, the decoder scales the image for screen density and the texture would not
        // keep the resource's pixel size.
        options.inScaled = false;

        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        if (bitmap == null) {
            GLES20.glDeleteTextures(1, textureIDs, 0);
            return 0;
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDs[0]);

        // A mipmap minification filter needs the levels built by glGenerateMipmap below.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        // The pixels are already uploaded to GL, so the bitmap's memory can be released.
        bitmap.recycle();

        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        return textureIDs[0];
    }

    /**
     * Returns a compiled shader handle, or 0 if the resource cannot be read, the shader cannot be
     * created or compilation fails.
     */
    private int compileShader(int type, int resourceId) {
        String shaderSource;

        try (InputStream inputStream = context.getResources().openRawResource(resourceId)) {
            StringBuilder body = new StringBuilder();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String nextLine;
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                // readLine drops line endings; adding them back keeps each GLSL directive and line
                // comment on its own line.
                body.append('\n');
            }

            shaderSource = body.toString();
        } catch (IOException e) {
            return 0;
        }

        final int shaderId = GLES20.glCreateShader(type);
        if (shaderId == 0)
            return 0;

        GLES20.glShaderSource(shaderId, shaderSource);
        GLES20.glCompileShader(shaderId);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            GLES20.glDeleteShader(shaderId);

            return 0;
        }

        return shaderId;
    }

    /**
     * Returns 0 when the program cannot be created or linking fails, deleting the failed program.
     */
    private int linkProgram(int vertexShaderId, int fragmentShaderId) {
        final int programId = GLES20.glCreateProgram();
        if (programId == 0)
            return 0;

        GLES20.glAttachShader(programId, vertexShaderId);
        GLES20.glAttachShader(programId, fragmentShaderId);

        GLES20.glLinkProgram(programId);

        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            GLES20.glDeleteProgram(programId);

            return 0;
        }

        return programId;
    }

    /**
     * On failure the program is deleted, so the caller must stop using the handle;
     * onSurfaceCreated sets program to 0.
     */
    private boolean validateProgram(int programId) {
        GLES20.glValidateProgram(programId);

        final int[] validateStatus = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_VALIDATE_STATUS, validateStatus, 0);
        if (validateStatus[0] == 0) {
            GLES20.glDeleteProgram(programId);

            return false;
        }

        return true;
    }
}
