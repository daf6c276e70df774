/*
 * Exercises MainActivity the way a user would, under Robolectric. setUp starts a fresh activity
 * through Launcher.startMainActivity. Each test then types into inputs, clicks buttons and menu
 * items or picks spinner items, and reads back label text, button states and visibilities. Plane
 * corner labels are read only after Launcher.drawComplexPlane has run a frame, and spinner picks
 * idle the main looper before anything is checked. State that must outlive one activity, such as
 * worksheets and whether help was opened, is checked by starting another activity within the same
 * test.
 */
package me.dravino.complextransformations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * One test for each of the app's jobs, through MainActivity as the app joins it. The screen is
 * as wide as the plane view is tall, so the plane's corner labels are exact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w316dp-h470dp-mdpi")
public class MainActivityTest {
    /**
     * Kept so that a test can take the activity through pause, stop and destroy, then replace it
     * with a new start.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Launcher.startMainActivity();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setText alone is enough here; the tests read outputs right after typing, with no looper
     * step.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * A spinner selection reaches the activity's listener only when the main looper runs, so the
     * looper is idled before anything is read.
     */
    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A button's state shows both in isEnabled and in its image alpha, 255 when enabled and 100
     * when not, and the two must change together.
     */
    private void assertButton(int id, boolean enabled) {
        ImageButton button = activity.findViewById(id);
        assertEquals(enabled, button.isEnabled());
        assertEquals(enabled ? 255 : 100, button.getImageAlpha());
    }

    /**
     * Corner labels come from a rendered frame, so one is drawn first. Only the top left and
     * bottom right labels are compared.
     */
    private String planeCorners() throws Exception {
        Launcher.drawComplexPlane(activity);
        return text(R.id.textView_complexPlaneTopLeft) + ", " + text(R.id.textView_complexPlaneBottomRight);
    }

    @Test
    public void startShowsToolbarMenuAdSectionsAndHelpToast() {
        // Idles first, so nothing still queued after start is missed when the menu, ad and toast
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Complex Transformations", activity.getActionBar().getTitle());
        assertEquals(4, menu.size());
        assertEquals("Rate app", menu.findItem(R.id.action_rate_app).getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        for (int id : new int[] {R.id.layout_constants, R.id.layout_transformation, R.id.layout_realPlot,
                R.id.layout_complexPlot, R.id.layout_complexPlane, R.id.layout_evaluation}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("Please access help using top right menu. This message will then stop appearing.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void constantsShowValuesAndErrors() {
        // b is typed before a, so a's b*2 reads 3 and shows 6.
        type(R.id.editText_bInput, "3");
        type(R.id.editText_aInput, "b*2");
        assertEquals("= 6", text(R.id.textView_aOutput));
        type(R.id.editText_cInput, "x");
        assertEquals("Unknown name: x", text(R.id.textView_cOutput));
        // d+1 reaches d again while d is being evaluated, which Variable reports. a is checked
        // again to show that one constant's error leaves another's result as it was.
        type(R.id.editText_dInput, "d+1");
        assertEquals("Variable refers to itself", text(R.id.textView_dOutput));
        assertEquals("= 6", text(R.id.textView_aOutput));
    }

    @Test
    public void z1OutputDecidesRewind() {
        assertButton(R.id.imageButton_rewind, true);
        // (1 parses the 1, then finds the END token where ) belongs, so the message ends with that
        // token's text, end. An invalid z1 also turns rewind off.
        type(R.id.editText_z1Input, "(1");
        assertEquals("Expected ): end", text(R.id.textView_z1Output));
        assertButton(R.id.imageButton_rewind, false);
        type(R.id.editText_z1Input, "2*i");
        assertEquals("= 2i", text(R.id.textView_z1Output));
        assertButton(R.id.imageButton_rewind, true);
    }

    @Test
    public void functionOutputIsShownOnlyWhenInvalidAndDecidesPlay() {
        assertEquals(View.GONE, activity.findViewById(R.id.textView_functionOutput).getVisibility());
        assertButton(R.id.imageButton_play, true);
        // sin( leaves parsePrimary at END, which is not a value, giving Expected a value: end. An
        // invalid function disables both play and the ×10 button.
        type(R.id.editText_functionInput, "sin(");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_functionOutput).getVisibility());
        assertEquals("Expected a value: end", text(R.id.textView_functionOutput));
        assertButton(R.id.imageButton_play, false);
        assertButton(R.id.imageButton_ffwd, false);
    }

    @Test
    public void playX10AndRewindIterate() {
        type(R.id.editText_z1Input, "1");
        type(R.id.editText_functionInput, "z+1");
        // With f = z+1 each step adds 1, so z equals n. One play reaches z2 = 2, ×10 adds ten
        // steps to reach n = 12, and rewind returns to n = 1 and z1.
        click(R.id.imageButton_play);
        assertEquals("z\u2082 =", text(R.id.textView_transformationZEquals));
        assertEquals("2", text(R.id.textView_transformationZValue));
        click(R.id.imageButton_ffwd);
        assertEquals("z\u2081\u2082 =", text(R.id.textView_transformationZEquals));
        assertEquals("12", text(R.id.textView_nValue));
        assertEquals("12", text(R.id.textView_evaluationZValue));
        click(R.id.imageButton_rewind);
        assertEquals("1", text(R.id.textView_nValue));
        assertEquals("1", text(R.id.textView_transformationZValue));
    }

    @Test
    public void evaluationsSeeConstantsZAndN() {
        type(R.id.editText_aInput, "10");
        type(R.id.editText_z1Input, "3");
        type(R.id.editText_functionInput, "z*2");
        type(R.id.editText_evaluation1Input, "a + z*n");
        // After one play, n = 2 and z = 3*2 = 6, so a + z*n is 10 + 6*2 = 22. An evaluation can
        // read a constant, z and n together.
        click(R.id.imageButton_play);
        assertEquals("= 22", text(R.id.textView_evaluation1Output));
        assertEquals("= 6", text(R.id.textView_evaluation3Output));
        // w is in no variable map, so it fails with Unknown name like any other expression.
        type(R.id.editText_evaluation2Input, "w");
        assertEquals("Unknown name: w", text(R.id.textView_evaluation2Output));
    }

    @Test
    public void realPlotFollowsItsSource() {
        type(R.id.editText_z1Input, "1");
        type(R.id.editText_functionInput, "z*2");
        // ×10 from n = 1 reaches n = 11, where z = 2^10 = 1024, which lies under the top label's
        // 2000. The x labels run from 0 to 20.
        click(R.id.imageButton_ffwd);
        assertEquals("(0, 2000)", text(R.id.textView_realPlotTopLeft));
        assertEquals("(20, 0)", text(R.id.textView_realPlotBottomRight));
        // Picking source 1 changes the plot's vertical labels to run from 1 down to -1.
        select(R.id.spinner_realPlotSource, 1);
        assertEquals("(0, 1)", text(R.id.textView_realPlotTopLeft));
        assertEquals("(20, -1)", text(R.id.textView_realPlotBottomRight));
    }

    @Test
    public void complexPlotShowsEveryTerm() {
        type(R.id.editText_z1Input, "3+4*i");
        type(R.id.editText_functionInput, "z*2");
        // One play gives z2 = (3+4i)*2 = 6+8i. The corners bound both terms: real parts 3 to 6 and
        // imaginary parts 4 to 8.
        click(R.id.imageButton_play);
        assertEquals("3 + 8i", text(R.id.textView_complexPlotTopLeft));
        assertEquals("6 + 8i", text(R.id.textView_complexPlotTopRight));
        assertEquals("3 + 4i", text(R.id.textView_complexPlotBottomLeft));
        assertEquals("6 + 4i", text(R.id.textView_complexPlotBottomRight));
    }

    @Test
    public void complexPlaneImageRangePanZoomAndMapping() throws Exception {
        assertEquals("-1 + i, 1 - i", planeCorners());
        // Range item 2 widens the square to ±10, and item 1 returns it to ±1.
        select(R.id.spinner_complexPlaneInitialRange, 2);
        assertEquals("-10 + 10i, 10 - 10i", planeCorners());
        select(R.id.spinner_complexPlaneInitialRange, 1);
        // Each arrow moves the view by 0.4, a fifth of its width of 2, so left and up shift the
        // centre to -0.4 + 0.4i.
        click(R.id.button_complexPlaneLeftArrow);
        click(R.id.button_complexPlaneUpArrow);
        assertEquals("-1.4 + 1.4i, 0.6 - 0.6i", planeCorners());
        // Two rights and one down bring the centre to 0.4 + 0i, so the corners become -0.6 + i and
        // 1.4 - i.
        click(R.id.button_complexPlaneRightArrow);
        click(R.id.button_complexPlaneRightArrow);
        click(R.id.button_complexPlaneDownArrow);
        assertEquals("-0.6 + i, 1.4 - i", planeCorners());
        // Origin recentres at 0 and keeps the width. Minus then widens by 1.2 to ±1.2, and plus
        // divides back to ±1.
        click(R.id.button_complexPlaneOrigin);
        click(R.id.button_complexPlaneMinus);
        assertEquals("-1.2 + 1.2i, 1.2 - 1.2i", planeCorners());
        click(R.id.button_complexPlanePlus);
        assertEquals("-1 + i, 1 - i", planeCorners());

        // A frame is drawn, then the renderer's private textureIndex is read by reflection to
        // check that image item 3 reached it.
        select(R.id.spinner_complexPlaneImage, 3);
        planeCorners();
        Field textureIndex = ComplexPlaneRenderer.class.getDeclaredField("textureIndex");
        textureIndex.setAccessible(true);
        Field renderer = MainActivity.class.getDeclaredField("complexPlaneRenderer");
        renderer.setAccessible(true);
        assertEquals(3, textureIndex.getInt(renderer.get(activity)));

        // With the default function the label stays hidden. With 1/z some triangles are lost, so
        // the label is filled in and made visible.
        TextView lost = activity.findViewById(R.id.textView_complexPlanePercentageLost);
        assertEquals(View.GONE, lost.getVisibility());
        type(R.id.editText_functionInput, "1/z");
        click(R.id.imageButton_play);
        assertEquals("0.07% of plane lost", lost.getText().toString());
        assertEquals(View.VISIBLE, lost.getVisibility());
    }

    @Test
    public void worksheetsKeepTheirOwnStateAcrossRestarts() {
        // Worksheet 1 gets z1 = 5 and f = z-1 with one play. Worksheet 0 still shows its own 0,
        // sin(z) and n = 1.
        select(R.id.spinner_worksheet, 1);
        type(R.id.editText_z1Input, "5");
        type(R.id.editText_functionInput, "z-1");
        click(R.id.imageButton_play);
        select(R.id.spinner_worksheet, 0);
        assertEquals("0", text(R.id.editText_z1Input));
        assertEquals("sin(z)", text(R.id.editText_functionInput));
        assertEquals("1", text(R.id.textView_nValue));
        select(R.id.spinner_worksheet, 1);
        select(R.id.spinner_realPlotSource, 2);
        // After a full stop and a fresh start, several things come back: the worksheet and plot
        // source choices, z1, and the iterated state n = 2 with z2 = 5-1 = 4.
        controller.pause().stop().destroy();

        controller = Launcher.startMainActivity();
        activity = controller.get();
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_worksheet)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_realPlotSource)).getSelectedItemPosition());
        assertEquals("5", text(R.id.editText_z1Input));
        assertEquals("2", text(R.id.textView_nValue));
        assertEquals("4", text(R.id.textView_transformationZValue));
    }

    @Test
    public void switchesShowAndHideSections() {
        int[][] pairs = {{R.id.switch_constants, R.id.layout_constants},
                {R.id.switch_transformation, R.id.layout_transformation},
                {R.id.switch_realPlot, R.id.layout_realPlot},
                {R.id.switch_complexPlot, R.id.layout_complexPlot},
                {R.id.switch_complexPlane, R.id.layout_complexPlane},
                {R.id.switch_evaluation, R.id.layout_evaluation}};
        // Each switch hides its section on the first click and shows it again on the second.
        for (int[] pair : pairs) {
            click(pair[0]);
            assertEquals(View.GONE, activity.findViewById(pair[1]).getVisibility());
            click(pair[0]);
            assertEquals(View.VISIBLE, activity.findViewById(pair[1]).getVisibility());
        }
    }

    /**
     * Clicks the menu item, checks that the next intent targets the screen, then builds that
     * screen from the intent. The TextView is read as the first child of the content view's first
     * child, so a help layout with different nesting breaks this helper.
     */
    private void assertHelpScreen(int item, Class<? extends Activity> screen, String beginning) {
        assertTrue(shadowOf(activity).clickMenuItem(item));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ViewGroup content = Robolectric.buildActivity(screen, intent).setup().get()
                .findViewById(android.R.id.content);
        TextView textView = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(textView.getText().toString().startsWith(beginning));
    }

    @Test
    public void helpScreensOpenAndStopTheToast() {
        assertHelpScreen(R.id.action_user_guide, UserGuideActivity.class, "The main screen has six sections");
        assertHelpScreen(R.id.action_expressions, ExpressionsActivity.class, "Numbers");
        assertHelpScreen(R.id.action_examples, ExamplesActivity.class, "Type each");
        // A start after the help screens were opened shows no new toast, since the count stays the
        // same.
        int toasts = ShadowToast.shownToastCount();
        Launcher.startMainActivity();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void rateAppOpensTheStoreOrFallsBackToTheWeb() {
        // The first rate click starts the store's market link and does not count as opening help.
        shadowOf(activity).clickMenuItem(R.id.action_rate_app);
        assertEquals(Uri.parse("market://details?id=me.dravino.complextransformations"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("helpAccessed", false));

        // With checkActivities on, Robolectric only starts intents that some activity resolves.
        // Only the web link is given a resolver here, so the started intent must carry the web
        // address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=me.dravino.complextransformations"));
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = "browser";
        resolveInfo.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, resolveInfo);
        shadowOf(activity).clickMenuItem(R.id.action_rate_app);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(web.getData(), started.getData());
    }
}
