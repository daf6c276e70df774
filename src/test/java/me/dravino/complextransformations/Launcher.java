/*
 * Starts MainActivity under Robolectric on a tall screen with native graphics and forces one
 * render of the complex plane. It then saves the window as a PNG and prints every input, output
 * and corner label. MainActivityTest also uses startMainActivity and drawComplexPlane, so the
 * order they keep matters there too: the device configuration is set before the activity is built,
 * and a frame is drawn before plane labels are read. drawComplexPlane finds the renderer through
 * reflection on a private MainActivity field, hands the work to the view's GL thread and blocks on
 * a latch until the frame has run.
 */
package me.dravino.complextransformations;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's start, with Robolectric as its host: `mvn test -Dtest=Launcher`. It does the host's
 * part and no more: the device reports OpenGL ES 2.0, MainActivity goes through its whole start,
 * and since Robolectric gives the plane view no surface, the renderer is called once as a GL host
 * would. Then it writes target/main-screen.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2600dp")
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = startMainActivity().get();
        // The frame runs before the capture, so the picture and the printed plane labels both show
        // its results.
        drawComplexPlane(activity);

        View decorView = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the w400dp-h2600dp
        // qualifier. A zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(),
                Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there or the stream constructor throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // slots and slotIds are parallel arrays: entry i names a row and gives its input and
        // output view ids. A new row must be added to both at the same index.
        String[] slots = {"a", "b", "c", "d", "z1", "f(z)", "Evaluation 1", "Evaluation 2",
                "Evaluation 3", "Evaluation 4", "Evaluation 5"};
        int[][] slotIds = {{R.id.editText_aInput, R.id.textView_aOutput},
                {R.id.editText_bInput, R.id.textView_bOutput},
                {R.id.editText_cInput, R.id.textView_cOutput},
                {R.id.editText_dInput, R.id.textView_dOutput},
                {R.id.editText_z1Input, R.id.textView_z1Output},
                {R.id.editText_functionInput, R.id.textView_functionOutput},
                {R.id.editText_evaluation1Input, R.id.textView_evaluation1Output},
                {R.id.editText_evaluation2Input, R.id.textView_evaluation2Output},
                {R.id.editText_evaluation3Input, R.id.textView_evaluation3Output},
                {R.id.editText_evaluation4Input, R.id.textView_evaluation4Output},
                {R.id.editText_evaluation5Input, R.id.textView_evaluation5Output}};
        for (int i = 0; i < slots.length; i++) {
            System.out.println(slots[i] + " = " + text(activity, slotIds[i][0]) + "   "
                    + text(activity, slotIds[i][1]));
        }
        System.out.println(text(activity, R.id.textView_transformationZEquals) + " "
                + text(activity, R.id.textView_transformationZValue)
                + ", n = " + text(activity, R.id.textView_nValue));
        // Each inner array of cornerIds runs top left, top right, bottom left, bottom right,
        // matching the order of the printed line.
        String[] plots = {"Real plot", "Complex plot", "Complex plane"};
        int[][] cornerIds = {{R.id.textView_realPlotTopLeft, R.id.textView_realPlotTopRight,
                R.id.textView_realPlotBottomLeft, R.id.textView_realPlotBottomRight},
                {R.id.textView_complexPlotTopLeft, R.id.textView_complexPlotTopRight,
                        R.id.textView_complexPlotBottomLeft, R.id.textView_complexPlotBottomRight},
                {R.id.textView_complexPlaneTopLeft, R.id.textView_complexPlaneTopRight,
                        R.id.textView_complexPlaneBottomLeft, R.id.textView_complexPlaneBottomRight}};
        for (int i = 0; i < plots.length; i++) {
            System.out.println(plots[i] + " corners: top left " + text(activity, cornerIds[i][0])
                    + ", top right " + text(activity, cornerIds[i][1])
                    + ", bottom left " + text(activity, cornerIds[i][2])
                    + ", bottom right " + text(activity, cornerIds[i][3]));
        }
        System.out.println("Plane lost: " + text(activity, R.id.textView_complexPlanePercentageLost));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Picture: target/main-screen.png");
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView. The inputs
     * pass because EditText extends TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds MainActivity through create, start, resume and visible on a device that reports
     * OpenGL ES 2.0.
     */
    static ActivityController<MainActivity> startMainActivity() {
        ConfigurationInfo configurationInfo = new ConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper sixteen bits and the minor in its
        // lower, so 0x20000 reads as 2.0.
        configurationInfo.reqGlEsVersion = 0x20000;
        // Set on the application's ActivityManager before buildActivity, so it is already in place
        // when the activity starts.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(configurationInfo);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the renderer's surface calls and one frame on the plane view's GL thread, after the
     * events already queued there, then lets the UI thread take the corner labels.
     */
    static void drawComplexPlane(MainActivity activity) throws Exception {
        GLSurfaceView complexPlaneView = activity.findViewById(R.id.complexPlaneView);
        // Reads the private complexPlaneRenderer field by name. Renaming the field breaks this
        // with NoSuchFieldException, and a different type fails the cast.
        Field field = MainActivity.class.getDeclaredField("complexPlaneRenderer");
        field.setAccessible(true);
        final ComplexPlaneRenderer renderer = (ComplexPlaneRenderer) field.get(activity);
        // The sizes are read here on the calling thread and captured as finals, because the
        // runnable runs on the GL thread.
        final int width = complexPlaneView.getWidth();
        final int height = complexPlaneView.getHeight();
        final CountDownLatch drawn = new CountDownLatch(1);
        complexPlaneView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The GL10 and EGLConfig arguments are null, so this frame can only run while the
                // renderer leaves them unused. The three calls keep the order a GL host uses.
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, width, height);
                renderer.onDrawFrame(null);
                drawn.countDown();
            }
        });
        // The ten-second bound turns a GL thread that never runs the event into a failure rather
        // than a hung test.
        if (!drawn.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The GL thread did not run the frame");
        }
        // Runs the main looper's queued work, so UI changes handed over by the frame are applied
        // before any caller reads a label.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
