/*
 * Runs the single screen of a complex-number calculator: expression fields, result labels, a real
 * plot, a complex plot and an OpenGL view of the complex plane. User edits, spinner choices and
 * button taps are passed one way into the model. The model is constructed with this activity as
 * its ModelWatcher, and the watcher callbacks below write text into views, move spinners and queue
 * changes for the plane renderer on its GL thread. The worksheet index and the model's content are
 * read from the default SharedPreferences in onCreate and written back in onPause. If the device
 * lacks OpenGL ES 2.0, the renderer stays null and each plane-related callback skips its GL work,
 * while the rest of the screen keeps working.
 */
package me.dravino.complextransformations;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.DecimalFormat;
import java.util.List;

import me.dravino.expressionlib.Complex;

/**
 * Each watcher callback looks up its target view by id when it is called rather than keeping a
 * reference. Because of this, the callbacks depend only on the content view set in onCreate and
 * share no view fields with one another.
 */
public class MainActivity extends AppCompatActivity implements ModelWatcher {

    /**
     * Image alpha on the 0–255 scale that updateNavigationButtons gives to disabled navigation
     * buttons. A value of 100 leaves the icon at about 39% opacity, against 255 (fully opaque) for
     * enabled buttons.
     */
    private static final int DISABLED_ALPHA = 100;
    /**
     * Banner view from the layout; onCreate requests one ad into it.
     */
    private AdView adView;

    /**
     * Holds the expressions, results and plane state for the current worksheet. onCreate creates
     * it with this activity as its watcher. Every listener installed in onCreate dereferences this
     * field, so it must be assigned before any of them can fire.
     */
    private Model model;
    /**
     * Null when the device reports no OpenGL ES 2.0 support. Every method that queues work for the
     * plane view checks this field first, so on such devices the plane stays empty and nothing
     * else is affected.
     */
    private ComplexPlaneRenderer complexPlaneRenderer;

    /**
     * Builds the screen in a fixed order: ads, toolbar, the GL plane, the model loaded from
     * preferences, the spinners and switches, and then the field and button listeners. The model
     * is created before any listener that uses it is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come first, because every findViewById below resolves against this layout;
        // before it, those lookups would return null.
        setContentView(R.layout.activity_main);

        // Initialize the Mobile Ads SDK.
        MobileAds.setRequestConfiguration(
                MobileAds.getRequestConfiguration()
                        .toBuilder()
                        .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                        .build()
        );
        // The content rating cap is set before initialize and before the request below, so it
        // applies to this first ad. The completion listener is empty, so the ad load is started
        // without waiting for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Gets the ad view defined in the layout.
        adView = findViewById(R.id.adView);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        // Set the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Makes the layout's toolbar the action bar, which is where onCreateOptionsMenu places the
        // help and rating items.
        setSupportActionBar(toolbar);

        // Set up the complex plane.
        ActivityManager activityManager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion stores the major version in the upper 16 bits and the minor version in
        // the lower 16 bits, so 0x20000 means 2.0. A device reporting 0x30000 (3.0) passes this
        // check; one reporting 0x10001 (1.1) does not.
        if (configurationInfo.reqGlEsVersion >= 0x20000) {
            GLSurfaceView complexPlaneView = findViewById(R.id.complexPlaneView);
            // Multiplies the height given in the layout rather than setting a new one. For
            // example, a 50 px height becomes 300 px. This happens in onCreate, before the first
            // layout pass, so the view is first measured at the enlarged size.
            complexPlaneView.getLayoutParams().height *= 6;
            // Must be called before setRenderer so that the EGL context created for the renderer
            // is an ES 2.0 context.
            complexPlaneView.setEGLContextClientVersion(2);
            // The renderer is given the plane's four corner label views. No method in this class
            // writes to those labels, unlike the plot corner labels, which the valuesChanged
            // callbacks fill.
            complexPlaneRenderer = new ComplexPlaneRenderer(this,
                    findViewById(R.id.textView_complexPlaneTopLeft),
                    findViewById(R.id.textView_complexPlaneTopRight),
                    findViewById(R.id.textView_complexPlaneBottomLeft),
                    findViewById(R.id.textView_complexPlaneBottomRight));
            complexPlaneView.setRenderer(complexPlaneRenderer);
            // In WHEN_DIRTY mode, frames are drawn only on request. That is why every renderer
            // change queued later in this class is followed by requestRender.
            complexPlaneView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
            // On this path complexPlaneRenderer stays null, and every later plane update is
            // skipped by its null check.
            Toast.makeText(this, "Device does not support OpenGL ES 2.0", Toast.LENGTH_LONG).show();
        }

        // Create and load the model.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The worksheet position that onPause stored from the spinner. It defaults to 0 when the
        // key has never been written, as on first launch.
        int worksheet = sharedPreferences.getInt("worksheet", 0);
        // The model is created only after complexPlaneRenderer has been settled. Any plane
        // callback the model makes therefore already sees the renderer as either installed or null
        // for good.
        model = new Model(this);
        // The same default preferences hold both the worksheet index that onPause writes and
        // whatever model.save stores. This allows load to read a worksheet's content by its index.
        model.load(worksheet, sharedPreferences);

        // Initialize preferences controls.
        Spinner spinnerWorksheet = findViewById(R.id.spinner_worksheet);
        // Selects the restored worksheet with animation off before the listener is attached, so
        // the spinner matches the worksheet that load just read.
        spinnerWorksheet.setSelection(worksheet, false);
        spinnerWorksheet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Save the current model.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // Save runs before load on purpose. The model's current content is written out
                // under the worksheet being left, and only then does load replace it with the
                // selected worksheet's content. Reversing the two calls would lose the edits.
                model.save(sharedPreferences);

                // Load the selected worksheet.
                model.load(position, sharedPreferences);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Spinner spinnerRealPlotSource = findViewById(R.id.spinner_realPlotSource);
        spinnerRealPlotSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // These positions must match the indices used by realPlotSourceReZ through
                // realPlotSourceArgZ further down, which move this spinner back to 0–3. A position
                // outside 0–3 matches no case and changes nothing.
                switch (position) {
                    case 0: model.setRealPlotSourceReZ(); break;
                    case 1: model.setRealPlotSourceImZ(); break;
                    case 2: model.setRealPlotSourceModZ(); break;
                    case 3: model.setRealPlotSourceArgZ(); break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Spinner spinnerComplexPlaneImage = findViewById(R.id.spinner_complexPlaneImage);
        spinnerComplexPlaneImage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Positions 0–4 map to images 1–5. They must match complexPlaneImage1 to
                // complexPlaneImage5, which put the spinner back on the same position and pass
                // that same number to the renderer as the texture index.
                switch (position) {
                    case 0: model.setComplexPlaneImage1(); break;
                    case 1: model.setComplexPlaneImage2(); break;
                    case 2: model.setComplexPlaneImage3(); break;
                    case 3: model.setComplexPlaneImage4(); break;
                    case 4: model.setComplexPlaneImage5(); break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Spinner spinnerComplexPlaneInitialRange = findViewById(R.id.spinner_complexPlaneInitialRange);
        spinnerComplexPlaneInitialRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Positions 0–4 map to ranges 1–5, and every setter is passed true. The
                // complexPlaneInitialRange callbacks move the spinner using the same 0–4
                // positions.
                switch (position) {
                    case 0: model.setComplexPlaneInitialRange1(true); break;
                    case 1: model.setComplexPlaneInitialRange2(true); break;
                    case 2: model.setComplexPlaneInitialRange3(true); break;
                    case 3: model.setComplexPlaneInitialRange4(true); break;
                    case 4: model.setComplexPlaneInitialRange5(true); break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Install section show/hide switches.
        Switch switchConstants = findViewById(R.id.switch_constants);
        // Each section switch only shows or hides its own block and does not tell the model
        // anything. GONE takes the block out of the layout, so the sections below it move up
        // rather than leaving a gap.
        switchConstants.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConstraintLayout layoutConstants = findViewById(R.id.layout_constants);
                layoutConstants.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        Switch switchTransformation = findViewById(R.id.switch_transformation);
        switchTransformation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConstraintLayout layoutTransformation = findViewById(R.id.layout_transformation);
                layoutTransformation.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        Switch switchRealPlot = findViewById(R.id.switch_realPlot);
        switchRealPlot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConstraintLayout layoutRealPlot = findViewById(R.id.layout_realPlot);
                layoutRealPlot.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        Switch switchComplexPlot = findViewById(R.id.switch_complexPlot);
        switchComplexPlot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConstraintLayout layoutComplexPlot = findViewById(R.id.layout_complexPlot);
                layoutComplexPlot.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        Switch switchComplexPlane = findViewById(R.id.switch_complexPlane);
        switchComplexPlane.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConstraintLayout layoutComplexPlane = findViewById(R.id.layout_complexPlane);
                layoutComplexPlane.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        Switch switchEvaluation = findViewById(R.id.switch_evaluation);
        switchEvaluation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConstraintLayout layoutEvaluation = findViewById(R.id.layout_evaluation);
                layoutEvaluation.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Enlarge plots.
        RealPlotView realPlotView = findViewById(R.id.realPlotView);
        // The real plot's layout height is multiplied by three; for example, 100 px becomes 300
        // px. This is done in onCreate, before the first layout pass.
        realPlotView.getLayoutParams().height *= 3;
        ComplexPlotView complexPlotView = findViewById(R.id.complexPlotView);
        // The complex plot is scaled by six, the same factor used for the plane view, so the two
        // views are the same height.
        complexPlotView.getLayoutParams().height *= 6;

        // Install calculator event listeners.
        final EditText editTextAInput = findViewById(R.id.editText_aInput);
        // Each edit passes the field's whole current text to the model, not just the change.
        // setText in initExpressionForA also fires this watcher, so text that the model pushes
        // into the field comes straight back through setExpressionForA.
        editTextAInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                model.setExpressionForA(charSequence.toString());
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        final EditText editTextBInput = findViewById(R.id.editText_bInput);
        // Field b follows the same pattern as field a, and initExpressionForB's setText loops back
        // through here in the same way.
        editTextBInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                model.setExpressionForB(charSequence.toString());
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        final EditText editTextCInput = findViewById(R.id.editText_cInput);
        editTextCInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                model.setExpressionForC(charSequence.toString());
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        final EditText editTextDInput = findViewById(R.id.editText_dInput);
        editTextDInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                model.setExpressionForD(charSequence.toString());
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // The z1 field feeds setExpressionForZ1. Its reported output decides, in
        // updateNavigationButtons, whether rewind is enabled.
        final EditText editTextZ1Input = findViewById(R.id.editText_z1Input);
        editTextZ1Input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                model.setExpressionForZ1(charSequence.toString());
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        final EditText editTextFunctionInput = findViewById(R.id.editText_functionInput);
        // The function field's reported output decides whether play and fast forward are enabled.
        editTextFunctionInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                model.setExpressionForFunction(charSequence.toString());
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        final EditText editTextEvaluation1Input = findViewById(R.id.editText_evaluation1Input);
        // The five evaluation fields are independent slots, each passed to its own setter numbered
        // 1 to 5.
        editTextEvaluation1Input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                model.setExpressionForEvaluation1(charSequence.toString());
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        final EditText editTextEvaluation2Input = findViewById(R.id.editText_evaluation2Input);
        editTextEvaluation2Input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                model.setExpressionForEvaluation2(charSequence.toString());
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        final EditText editTextEvaluation3Input = findViewById(R.id.editText_evaluation3Input);
        editTextEvaluation3Input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                model.setExpressionForEvaluation3(charSequence.toString());
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        final EditText editTextEvaluation4Input = findViewById(R.id.editText_evaluation4Input);
        editTextEvaluation4Input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                model.setExpressionForEvaluation4(charSequence.toString());
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        final EditText editTextEvaluation5Input = findViewById(R.id.editText_evaluation5Input);
        editTextEvaluation5Input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                model.setExpressionForEvaluation5(charSequence.toString());
            }
            @Override public void afterTextChanged(Editable editable) {}
        });

        // Set complex plane event listeners.
        Button buttonComplexPlaneLeftArrow = findViewById(R.id.button_complexPlaneLeftArrow);
        // Each plane button first calls the model and then removes the keyboard and focus, so
        // tapping a plane control also ends any text editing in progress.
        buttonComplexPlaneLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                model.moveComplexPlaneCentreLeft();
                removeKeyboardAndFocus();
            }
        });
        Button buttonComplexPlaneRightArrow = findViewById(R.id.button_complexPlaneRightArrow);
        buttonComplexPlaneRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                model.moveComplexPlaneCentreRight();
                removeKeyboardAndFocus();
            }
        });
        Button buttonComplexPlaneUpArrow = findViewById(R.id.button_complexPlaneUpArrow);
        buttonComplexPlaneUpArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                model.moveComplexPlaneCentreUp();
                removeKeyboardAndFocus();
            }
        });
        Button buttonComplexPlaneDownArrow = findViewById(R.id.button_complexPlaneDownArrow);
        buttonComplexPlaneDownArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                model.moveComplexPlaneCentreDown();
                removeKeyboardAndFocus();
            }
        });
        // Moves the plane's centre back to the origin. The result reaches the renderer through
        // centreAndRangeChangedForComplexPlane if the model reports it.
        Button buttonComplexPlaneOrigin = findViewById(R.id.button_complexPlaneOrigin);
        buttonComplexPlaneOrigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                model.moveComplexPlaneCentreToOrigin();
                removeKeyboardAndFocus();
            }
        });
        // Zoom in and zoom out are separate model calls. Any new centre or range comes back
        // through the same watcher callback as panning.
        Button buttonComplexPlanePlus = findViewById(R.id.button_complexPlanePlus);
        buttonComplexPlanePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                model.zoomInComplexPlane();
                removeKeyboardAndFocus();
            }
        });
        Button buttonComplexPlaneMinus = findViewById(R.id.button_complexPlaneMinus);
        buttonComplexPlaneMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                model.zoomOutComplexPlane();
                removeKeyboardAndFocus();
            }
        });

        // Set event listeners.
        ImageButton imageButtonRewind = findViewById(R.id.imageButton_rewind);
        // Rewind can only be tapped while the z1 output is valid, because updateNavigationButtons
        // disables it otherwise.
        imageButtonRewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                model.setInitialValues();
                removeKeyboardAndFocus();
            }
        });
        ImageButton imageButtonPlay = findViewById(R.id.imageButton_play);
        imageButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play and fast forward call the same model method and differ only in the count
                // they pass: 1 here and 10 for fast forward.
                model.transformValues(1);
                removeKeyboardAndFocus();
            }
        });
        ImageButton imageButtonFfwd = findViewById(R.id.imageButton_ffwd);
        imageButtonFfwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                model.transformValues(10);
                removeKeyboardAndFocus();
            }
        });

        // Prompt the user to access help until they have done so.
        boolean helpAccessed =
                sharedPreferences.getBoolean("helpAccessed", false);
        // This reminder appears on every onCreate, including when the activity is recreated on
        // rotation, until setHelpAccessed stores true under the same key.
        if (!helpAccessed) {
            Toast.makeText(this, "Please access help using top right menu. This message will then stop appearing.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The GL view is paused only when a renderer was installed, to match onResume, and then the
     * state is written to preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (complexPlaneRenderer != null) {
            GLSurfaceView complexPlaneView = findViewById(R.id.complexPlaneView);
            // Suspends the view's GL rendering thread while the activity is not in the foreground.
            complexPlaneView.onPause();
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Spinner spinnerWorksheet = findViewById(R.id.spinner_worksheet);
        // Stores the spinner's current position rather than a value read from the model, so
        // onCreate's getInt of the same key restores the same selection.
        editor.putInt("worksheet", spinnerWorksheet.getSelectedItemPosition());
        // commit writes synchronously, so the index is stored before model.save runs and before
        // the activity can be stopped.
        editor.commit();
        // The model's content goes into the same preferences file as the index, which lets
        // onCreate load it back with that index.
        model.save(sharedPreferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (complexPlaneRenderer != null) {
            GLSurfaceView complexPlaneView = findViewById(R.id.complexPlaneView);
            // Restarts rendering that was paused in onPause. As there, this is skipped when no
            // renderer was set.
            complexPlaneView.onResume();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true means the inflated menu is shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The three help entries each open their own screen and then call setHelpAccessed, which
        // stops the reminder toast in onCreate.
        if (id == R.id.action_user_guide) {
            Intent intent = new Intent(this, UserGuideActivity.class);
            startActivity(intent);
            setHelpAccessed();
            return true;
        } else if (id == R.id.action_expressions) {
            Intent intent = new Intent(this, ExpressionsActivity.class);
            startActivity(intent);
            setHelpAccessed();
            return true;
        } else if (id == R.id.action_examples) {
            Intent intent = new Intent(this, ExamplesActivity.class);
            startActivity(intent);
            setHelpAccessed();
            return true;
        } else if (id == R.id.action_rate_app) {
            // Open the store listing, falling back to the web page.
            try {
                // The market: scheme is tried first. If no app handles it, the web listing address
                // is tried instead. If that also fails, the tap silently does nothing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe2) {
                }
            }
            // Returns true even when neither intent could be started, so the item counts as
            // handled either way.
            return true;
        }
        // Any item not matched above falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The model pushes an expression into field a. setText fires the TextWatcher from onCreate, so
     * setExpressionForA receives the same text again straight away.
     */
    @Override
    public void initExpressionForA(String initExpressionForA) {
        EditText editTextAInput = findViewById(R.id.editText_aInput);
        editTextAInput.setText(initExpressionForA);
    }

    @Override
    public void initExpressionForB(String initExpressionForB) {
        EditText editTextBInput = findViewById(R.id.editText_bInput);
        editTextBInput.setText(initExpressionForB);
    }

    @Override
    public void initExpressionForC(String initExpressionForC) {
        EditText editTextCInput = findViewById(R.id.editText_cInput);
        editTextCInput.setText(initExpressionForC);
    }

    @Override
    public void initExpressionForD(String initExpressionForD) {
        EditText editTextDInput = findViewById(R.id.editText_dInput);
        editTextDInput.setText(initExpressionForD);
    }

    /**
     * Shows the result text for a exactly as given; no validity check or formatting is done here.
     */
    @Override
    public void outputChangedForA(String outputChangedForA) {
        TextView textViewAOutput = findViewById(R.id.textView_aOutput);
        textViewAOutput.setText(outputChangedForA);
    }

    @Override
    public void outputChangedForB(String outputChangedForB) {
        TextView textViewBOutput = findViewById(R.id.textView_bOutput);
        textViewBOutput.setText(outputChangedForB);
    }

    @Override
    public void outputChangedForC(String outputChangedForC) {
        TextView textViewCOutput = findViewById(R.id.textView_cOutput);
        textViewCOutput.setText(outputChangedForC);
    }

    @Override
    public void outputChangedForD(String outputChangedForD) {
        TextView textViewDOutput = findViewById(R.id.textView_dOutput);
        textViewDOutput.setText(outputChangedForD);
    }

    /**
     * As with field a, setting this text sends it back to the model through setExpressionForZ1.
     */
    @Override
    public void initExpressionForZ1(String initExpressionForZ1) {
        EditText editTextZ1Input = findViewById(R.id.editText_z1Input);
        editTextZ1Input.setText(initExpressionForZ1);
    }

    /**
     * updateNavigationButtons reads this text view to decide whether rewind is enabled, so it must
     * run after setText, never before.
     */
    @Override
    public void outputChangedForZ1(String outputChangedForZ1) {
        TextView textViewZ1Output = findViewById(R.id.textView_z1Output);
        textViewZ1Output.setText(outputChangedForZ1);
        updateNavigationButtons();
    }

    @Override
    public void initExpressionForFunction(String initExpressionForFunction) {
        EditText editTextFunctionInput = findViewById(R.id.editText_functionInput);
        editTextFunctionInput.setText(initExpressionForFunction);
    }

    @Override
    public void outputChangedForFunction(String outputChangedForFunction) {
        // A result starting with '=' is hidden; other output is shown.
        boolean valid = outputChangedForFunction.length() > 1 &&
                outputChangedForFunction.charAt(0) == '=';
        // For example, '=3+2i' is longer than one character and starts with '=', so the view is
        // hidden. A lone '=' has length 1 and stays visible, as does any text with a different
        // first character.
        TextView textViewFunctionOutput = findViewById(R.id.textView_functionOutput);
        if (valid) {
            textViewFunctionOutput.setVisibility(View.GONE);
        } else {
            textViewFunctionOutput.setVisibility(View.VISIBLE);
        }
        // The text is set even when the view is hidden, because updateNavigationButtons reads it
        // back from this view to enable play and fast forward.
        textViewFunctionOutput.setText(outputChangedForFunction);
        updateNavigationButtons();
    }

    /**
     * Shows the current z in both the transformation and evaluation sections, under a label whose
     * index n is written in subscript digits.
     */
    @Override
    public void valueChangedForZ(String valueChangedForZ, int n) {
        String nString = Integer.toString(n);
        String subscripts = "";
        // Each decimal digit is shifted into the subscript range. For n = 12, '1' becomes U+2081
        // and '2' becomes U+2082, so the label reads z₁₂ =.
        for (int i = 0; i < nString.length(); i++) {
            // subscripts go from \u2080 (zero) to \u2089 (nine), and
            // 0 to 9 in ascii go from \u0030 to \u0039.
            char subscript = (char)(0x2080 + nString.charAt(i) - '0');
            subscripts += subscript;
        }
        // Both sections receive the same value string from this call.
        String zEquals = "z" + subscripts + " =";
        TextView textViewTransformationZEquals = findViewById(R.id.textView_transformationZEquals);
        textViewTransformationZEquals.setText(zEquals);
        TextView textViewTransformationZValue = findViewById(R.id.textView_transformationZValue);
        textViewTransformationZValue.setText(valueChangedForZ);
        TextView textViewEvaluationZValue = findViewById(R.id.textView_evaluationZValue);
        textViewEvaluationZValue.setText(valueChangedForZ);
    }

    /**
     * These four callbacks only move the real plot spinner, with animation off. Their positions
     * 0–3 must stay in the order the spinner listener uses to choose setRealPlotSourceReZ through
     * setRealPlotSourceArgZ.
     */
    @Override
    public void realPlotSourceReZ() {
        Spinner spinnerRealPlotSource = findViewById(R.id.spinner_realPlotSource);
        spinnerRealPlotSource.setSelection(0, false);
    }

    @Override
    public void realPlotSourceImZ() {
        Spinner spinnerRealPlotSource = findViewById(R.id.spinner_realPlotSource);
        spinnerRealPlotSource.setSelection(1, false);
    }

    @Override
    public void realPlotSourceModZ() {
        Spinner spinnerRealPlotSource = findViewById(R.id.spinner_realPlotSource);
        spinnerRealPlotSource.setSelection(2, false);
    }

    @Override
    public void realPlotSourceArgZ() {
        Spinner spinnerRealPlotSource = findViewById(R.id.spinner_realPlotSource);
        spinnerRealPlotSource.setSelection(3, false);
    }

    /**
     * Replots the real plot and labels its four corners with the view's bounds.
     */
    @Override
    public void valuesChangedForRealPlot(List<Double> valuesChangedForRealPlot) {
        RealPlotView realPlotView = findViewById(R.id.realPlotView);
        realPlotView.plot(valuesChangedForRealPlot);
        // The bounds are read only after plot, so the labels show whatever range the view holds
        // once the new values have been plotted.
        String minX = NumberFormat.format(realPlotView.getMinX());
        String maxX = NumberFormat.format(realPlotView.getMaxX());
        String minY = NumberFormat.format(realPlotView.getMinY());
        String maxY = NumberFormat.format(realPlotView.getMaxY());
        TextView textViewRealPlotTopLeft = findViewById(R.id.textView_realPlotTopLeft);
        // Top corners pair an x bound with maxY, and bottom corners pair one with minY. For
        // example, with minX 0, maxX 20, minY -1 and maxY 1, the top-left label pairs 0 with 1 and
        // the bottom-right pairs 20 with -1, each number written by NumberFormat.format.
        textViewRealPlotTopLeft.setText("(" + minX + ", " + maxY + ")");
        TextView textViewRealPlotTopRight = findViewById(R.id.textView_realPlotTopRight);
        textViewRealPlotTopRight.setText("(" + maxX + ", " + maxY + ")");
        TextView textViewRealPlotBottomLeft = findViewById(R.id.textView_realPlotBottomLeft);
        textViewRealPlotBottomLeft.setText("(" + minX + ", " + minY + ")");
        TextView textViewRealPlotBottomRight = findViewById(R.id.textView_realPlotBottomRight);
        textViewRealPlotBottomRight.setText("(" + maxX + ", " + minY + ")");
    }

    /**
     * Corner labels here are complex numbers: the real part is an x bound and the imaginary part a
     * y bound. For example, the top-left corner is minX + maxY·i.
     */
    @Override
    public void valuesChangedForComplexPlot(List<Complex> valuesChangedForComplexPlot) {
        ComplexPlotView complexPlotView = findViewById(R.id.complexPlotView);
        complexPlotView.plot(valuesChangedForComplexPlot);
        TextView textViewComplexPlotTopLeft = findViewById(R.id.textView_complexPlotTopLeft);
        Complex topLeft = new Complex(complexPlotView.getMinX(), complexPlotView.getMaxY());
        textViewComplexPlotTopLeft.setText(NumberFormat.format(topLeft));
        TextView textViewComplexPlotTopRight = findViewById(R.id.textView_complexPlotTopRight);
        Complex topRight = new Complex(complexPlotView.getMaxX(), complexPlotView.getMaxY());
        textViewComplexPlotTopRight.setText(NumberFormat.format(topRight));
        TextView textViewComplexPlotBottomLeft = findViewById(R.id.textView_complexPlotBottomLeft);
        Complex bottomLeft = new Complex(complexPlotView.getMinX(), complexPlotView.getMinY());
        textViewComplexPlotBottomLeft.setText(NumberFormat.format(bottomLeft));
        TextView textViewComplexPlotBottomRight = findViewById(R.id.textView_complexPlotBottomRight);
        Complex bottomRight = new Complex(complexPlotView.getMaxX(), complexPlotView.getMinY());
        textViewComplexPlotBottomRight.setText(NumberFormat.format(bottomRight));
    }

    /**
     * Moves the spinner to position 0. When a renderer exists, it queues texture index 0 to run on
     * the GL thread rather than the UI thread, then asks for one frame. Images 2 to 5 follow the
     * same steps, using an index one below their number.
     */
    @Override
    public void complexPlaneImage1() {
        Spinner spinnerComplexPlaneImage = findViewById(R.id.spinner_complexPlaneImage);
        spinnerComplexPlaneImage.setSelection(0, false);
        if (complexPlaneRenderer != null) {
            GLSurfaceView complexPlaneView = findViewById(R.id.complexPlaneView);
            complexPlaneView.queueEvent(new SetTextureIndexRunnable(complexPlaneRenderer, 0));
            complexPlaneView.requestRender();
        }
    }

    @Override
    public void complexPlaneImage2() {
        Spinner spinnerComplexPlaneImage = findViewById(R.id.spinner_complexPlaneImage);
        spinnerComplexPlaneImage.setSelection(1, false);
        if (complexPlaneRenderer != null) {
            GLSurfaceView complexPlaneView = findViewById(R.id.complexPlaneView);
            complexPlaneView.queueEvent(new SetTextureIndexRunnable(complexPlaneRenderer, 1));
            complexPlaneView.requestRender();
        }
    }

    @Override
    public void complexPlaneImage3() {
        Spinner spinnerComplexPlaneImage = findViewById(R.id.spinner_complexPlaneImage);
        spinnerComplexPlaneImage.setSelection(2, false);
        if (complexPlaneRenderer != null) {
            GLSurfaceView complexPlaneView = findViewById(R.id.complexPlaneView);
            complexPlaneView.queueEvent(new SetTextureIndexRunnable(complexPlaneRenderer, 2));
            complexPlaneView.requestRender();
        }
    }

    @Override
    public void complexPlaneImage4() {
        Spinner spinnerComplexPlaneImage = findViewById(R.id.spinner_complexPlaneImage);
        spinnerComplexPlaneImage.setSelection(3, false);
        if (complexPlaneRenderer != null) {
            GLSurfaceView complexPlaneView = findViewById(R.id.complexPlaneView);
            complexPlaneView.queueEvent(new SetTextureIndexRunnable(complexPlaneRenderer, 3));
            complexPlaneView.requestRender();
        }
    }

    @Override
    public void complexPlaneImage5() {
        Spinner spinnerComplexPlaneImage = findViewById(R.id.spinner_complexPlaneImage);
        spinnerComplexPlaneImage.setSelection(4, false);
        if (complexPlaneRenderer != null) {
            GLSurfaceView complexPlaneView = findViewById(R.id.complexPlaneView);
            complexPlaneView.queueEvent(new SetTextureIndexRunnable(complexPlaneRenderer, 4));
            complexPlaneView.requestRender();
        }
    }

    /**
     * These five callbacks only move the initial range spinner. Positions 0–4 must match the cases
     * in its listener, which call setComplexPlaneInitialRange1 to setComplexPlaneInitialRange5.
     */
    @Override
    public void complexPlaneInitialRange1() {
        Spinner spinnerComplexPlaneInitialRange = findViewById(R.id.spinner_complexPlaneInitialRange);
        spinnerComplexPlaneInitialRange.setSelection(0, false);
    }

    @Override
    public void complexPlaneInitialRange2() {
        Spinner spinnerComplexPlaneInitialRange = findViewById(R.id.spinner_complexPlaneInitialRange);
        spinnerComplexPlaneInitialRange.setSelection(1, false);
    }

    @Override
    public void complexPlaneInitialRange3() {
        Spinner spinnerComplexPlaneInitialRange = findViewById(R.id.spinner_complexPlaneInitialRange);
        spinnerComplexPlaneInitialRange.setSelection(2, false);
    }

    @Override
    public void complexPlaneInitialRange4() {
        Spinner spinnerComplexPlaneInitialRange = findViewById(R.id.spinner_complexPlaneInitialRange);
        spinnerComplexPlaneInitialRange.setSelection(3, false);
    }

    @Override
    public void complexPlaneInitialRange5() {
        Spinner spinnerComplexPlaneInitialRange = findViewById(R.id.spinner_complexPlaneInitialRange);
        spinnerComplexPlaneInitialRange.setSelection(4, false);
    }

    /**
     * Queued events run in order on the GL thread, so centre and range are set before the new
     * vertices, and one requestRender then draws both. Centre parts and range are narrowed from
     * double to float for the renderer.
     */
    @Override
    public void complexPlaneInitialised(Complex centre, double range, float[] vertices,
                                        double percentageLost) {
        if (complexPlaneRenderer != null) {
            GLSurfaceView complexPlaneView = findViewById(R.id.complexPlaneView);
            complexPlaneView.queueEvent(new SetCentreAndRangeRunnable(complexPlaneRenderer,
                    (float)centre.re(), (float)centre.im(), (float)range));
            complexPlaneView.queueEvent(new SetVerticesRunnable(complexPlaneRenderer, vertices));
            complexPlaneView.requestRender();
            // The percentage-lost label is refreshed only inside this null check, so it is not
            // touched on devices without a renderer.
            updateComplexPlanePercentageLost(percentageLost);
        }
    }

    /**
     * Panning and zooming change only the centre and range given to the renderer; the vertex data
     * already there is left unchanged.
     */
    @Override
    public void centreAndRangeChangedForComplexPlane(Complex centre, double range) {
        if (complexPlaneRenderer != null) {
            GLSurfaceView complexPlaneView = findViewById(R.id.complexPlaneView);
            complexPlaneView.queueEvent(new SetCentreAndRangeRunnable(complexPlaneRenderer,
                    (float)centre.re(), (float)centre.im(), (float)range));
            complexPlaneView.requestRender();
        }
    }

    /**
     * New vertex data replaces the old on the GL thread. The percentage lost arrives with it, so
     * the label is refreshed each time the vertices change.
     */
    @Override
    public void verticesChangedForComplexPlane(float[] vertices, double percentageLost) {
        if (complexPlaneRenderer != null) {
            GLSurfaceView complexPlaneView = findViewById(R.id.complexPlaneView);
            complexPlaneView.queueEvent(new SetVerticesRunnable(complexPlaneRenderer, vertices));
            complexPlaneView.requestRender();
            updateComplexPlanePercentageLost(percentageLost);
        }
    }

    /**
     * Writes the n value into the evaluation section exactly as the model gives it.
     */
    @Override
    public void valueChangedForN(String valueChangedForN) {
        TextView textViewEvaluationNValue = findViewById(R.id.textView_nValue);
        textViewEvaluationNValue.setText(valueChangedForN);
    }

    /**
     * As with field a, setText here sends the text back through the watcher to
     * setExpressionForEvaluation1. Slots 2 to 5 behave the same way.
     */
    @Override
    public void initExpressionForEvaluation1(String initExpressionForEvaluation1) {
        EditText editTextEvaluation1Input = findViewById(R.id.editText_evaluation1Input);
        editTextEvaluation1Input.setText(initExpressionForEvaluation1);
    }

    @Override
    public void initExpressionForEvaluation2(String initExpressionForEvaluation2) {
        EditText editTextEvaluation2Input = findViewById(R.id.editText_evaluation2Input);
        editTextEvaluation2Input.setText(initExpressionForEvaluation2);
    }

    @Override
    public void initExpressionForEvaluation3(String initExpressionForEvaluation3) {
        EditText editTextEvaluation3Input = findViewById(R.id.editText_evaluation3Input);
        editTextEvaluation3Input.setText(initExpressionForEvaluation3);
    }

    @Override
    public void initExpressionForEvaluation4(String initExpressionForEvaluation4) {
        EditText editTextEvaluation4Input = findViewById(R.id.editText_evaluation4Input);
        editTextEvaluation4Input.setText(initExpressionForEvaluation4);
    }

    @Override
    public void initExpressionForEvaluation5(String initExpressionForEvaluation5) {
        EditText editTextEvaluation5Input = findViewById(R.id.editText_evaluation5Input);
        editTextEvaluation5Input.setText(initExpressionForEvaluation5);
    }

    /**
     * The five evaluation outputs are shown as given, each in its own text view; they have no
     * effect on button state.
     */
    @Override
    public void outputChangedForEvaluation1(String outputChangedForEvaluation1) {
        TextView textViewEvaluation1Output = findViewById(R.id.textView_evaluation1Output);
        textViewEvaluation1Output.setText(outputChangedForEvaluation1);
    }

    @Override
    public void outputChangedForEvaluation2(String outputChangedForEvaluation2) {
        TextView textViewEvaluation2Output = findViewById(R.id.textView_evaluation2Output);
        textViewEvaluation2Output.setText(outputChangedForEvaluation2);
    }

    @Override
    public void outputChangedForEvaluation3(String outputChangedForEvaluation3) {
        TextView textViewEvaluation3Output = findViewById(R.id.textView_evaluation3Output);
        textViewEvaluation3Output.setText(outputChangedForEvaluation3);
    }

    @Override
    public void outputChangedForEvaluation4(String outputChangedForEvaluation4) {
        TextView textViewEvaluation4Output = findViewById(R.id.textView_evaluation4Output);
        textViewEvaluation4Output.setText(outputChangedForEvaluation4);
    }

    @Override
    public void outputChangedForEvaluation5(String outputChangedForEvaluation5) {
        TextView textViewEvaluation5Output = findViewById(R.id.textView_evaluation5Output);
        textViewEvaluation5Output.setText(outputChangedForEvaluation5);
    }

    /**
     * Shows the share of the plane that was lost, but only from 0.01 upward.
     */
    private void updateComplexPlanePercentageLost(double percentageLost) {
        TextView textViewComplexPlanePercentageLost =
                findViewById(R.id.textView_complexPlanePercentageLost);
        // For example, 3.14159 is shown as '3.14% of plane lost', while 0.005 clears and hides the
        // label. The "#.##" pattern drops trailing zeros, so 2.5 is shown as 2.5, and the decimal
        // separator follows the default locale.
        if (percentageLost >= 0.01) {
            DecimalFormat format = new DecimalFormat("#.##");
            textViewComplexPlanePercentageLost.setText(format.format(percentageLost) +
                    "% of plane lost");
            textViewComplexPlanePercentageLost.setVisibility(View.VISIBLE);
        } else {
            textViewComplexPlanePercentageLost.setText("");
            textViewComplexPlanePercentageLost.setVisibility(View.GONE);
        }
    }

    /**
     * Works from the output text views rather than from model state. An output is valid when it is
     * longer than one character and starts with '='. Rewind depends only on z1, while play and
     * fast forward depend only on the function. For example, a z1 output of '=1' with a function
     * output not starting with '=' leaves rewind enabled and dims the other two.
     */
    private void updateNavigationButtons() {
        String z1Output =
                ((TextView)findViewById(R.id.textView_z1Output)).getText().toString();
        boolean z1Valid = z1Output.length() > 1 && z1Output.charAt(0) == '=';
        ImageButton imageButtonRewind = findViewById(R.id.imageButton_rewind);
        imageButtonRewind.setEnabled(z1Valid);
        // The image alpha is set together with the enabled flag, so a disabled button is also
        // drawn at DISABLED_ALPHA; 255 restores full opacity.
        imageButtonRewind.setImageAlpha(z1Valid ? 255 : DISABLED_ALPHA);
        String functionOutput =
                ((TextView)findViewById(R.id.textView_functionOutput)).getText().toString();
        boolean functionValid = functionOutput.length() > 1 && functionOutput.charAt(0) == '=';
        ImageButton imageButtonPlay = findViewById(R.id.imageButton_play);
        imageButtonPlay.setEnabled(functionValid);
        imageButtonPlay.setImageAlpha(functionValid ? 255 : DISABLED_ALPHA);
        ImageButton imageButtonFfwd = findViewById(R.id.imageButton_ffwd);
        imageButtonFfwd.setEnabled(functionValid);
        imageButtonFfwd.setImageAlpha(functionValid ? 255 : DISABLED_ALPHA);
    }

    /**
     * Does nothing when no view has focus. Otherwise it hides the soft keyboard using the focused
     * view's window token, then clears focus so that the field stops editing.
     */
    private void removeKeyboardAndFocus() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            currentFocus.clearFocus();
        }
    }

    /**
     * commit writes synchronously, so the next onCreate reads true and skips the reminder even if
     * the process ends soon after the help screen opens.
     */
    private void setHelpAccessed() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("helpAccessed", true);
        editor.commit();
    }
}
