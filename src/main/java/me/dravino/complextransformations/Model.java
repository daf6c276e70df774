/*
 * Holds one worksheet of a complex iteration: constants a to d and a start value z1 come from
 * parsed expressions, and each later term is the function applied to the term before it, so z(n+1)
 * = f(z(n)). Each result goes to a ModelWatcher as text, as the list of terms, as a real-valued
 * plot of those terms, and as a grid of plane points that the same function maps one step at a
 * time. The Variable objects a, b, c, d, z and n are shared between several name maps, so setting
 * a value once changes what every expression reading that name sees. load must run before any
 * setter or save, because it sets the key prefix and the expression strings the setters compare
 * against. State is kept in SharedPreferences under keys prefixed by the worksheet number, with
 * doubles stored as their raw long bits.
 */
package me.dravino.complextransformations;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import me.dravino.expressionlib.Complex;
import me.dravino.expressionlib.ComplexExpression;
import me.dravino.expressionlib.ExpressionExecutionException;
import me.dravino.expressionlib.ExpressionParserException;
import me.dravino.expressionlib.Variable;

/**
 * Computes the sequence and plane values and reports every change through the watcher; it holds no
 * view state besides the plane centre and range it tells the watcher about.
 */
public class Model {

    /**
     * Receives every output string, list and vertex array; each public method that changes state
     * ends by calling one or more of its methods.
     */
    private final ModelWatcher watcher;

    /**
     * Each map decides which names an expression may use. The constants map has only a to d, so
     * the expressions for a to d and for z1 cannot read z or n. The function map adds the sequence
     * z. The transformation map binds "z" to complexPlaneValue, so the same function text is
     * evaluated at each plane point. The evaluation map also has n. All maps hold the same
     * Variable instances, so a new value for a is seen by all four maps at once.
     */
    public Model(ModelWatcher watcher) {
        this.watcher = watcher;
        this.variablesForConstants.put("a",a);
        this.variablesForConstants.put("b",b);
        this.variablesForConstants.put("c",c);
        this.variablesForConstants.put("d",d);
        this.variablesForFunction.put("a",a);
        this.variablesForFunction.put("b",b);
        this.variablesForFunction.put("c",c);
        this.variablesForFunction.put("d",d);
        this.variablesForFunction.put("z",z);
        this.variablesForTransformation.put("a",a);
        this.variablesForTransformation.put("b",b);
        this.variablesForTransformation.put("c",c);
        this.variablesForTransformation.put("d",d);
        this.variablesForTransformation.put("z",complexPlaneValue);
        this.variablesForEvaluation.put("a",a);
        this.variablesForEvaluation.put("b",b);
        this.variablesForEvaluation.put("c",c);
        this.variablesForEvaluation.put("d",d);
        this.variablesForEvaluation.put("n",nAsVariable);
        this.variablesForEvaluation.put("z",z);
    }

    /**
     * UNDEFINED is the start value, so the first call to any setRealPlotSource method passes its
     * change check and notifies the watcher.
     */
    private enum RealPlotSource {
        UNDEFINED,
        RE_Z,
        IM_Z,
        MOD_Z,
        ARG_Z
    }

    /**
     * Each non-UNDEFINED constant selects one starting half-width in initialiseComplexPlane, from
     * 0.2 up to 2000, each ten times the previous one.
     */
    private enum ComplexPlaneInitialRange {
        UNDEFINED,
        INITIAL_RANGE_1,
        INITIAL_RANGE_2,
        INITIAL_RANGE_3,
        INITIAL_RANGE_4,
        INITIAL_RANGE_5
    }

    /**
     * Only stored and passed to the watcher; this class does no calculation with the image choice.
     */
    private enum ComplexPlaneImage {
        UNDEFINED,
        IMAGE_1,
        IMAGE_2,
        IMAGE_3,
        IMAGE_4,
        IMAGE_5
    }

    /**
     * Null until load runs; save returns at once while it is null, so nothing is written for a
     * worksheet that was never loaded.
     */
    private String worksheetPrefix;
    /**
     * True while several steps run in a row, so that only the final step sends output to the
     * watcher; gotoTermN and transformComplexPlane always reset it in a finally block.
     */
    private boolean silent = false;
    private String expressionForA;
    private String expressionForB;
    private String expressionForC;
    private String expressionForD;
    private String expressionForZ1;
    private String expressionForFunction;
    private String expressionForEvaluation1;
    private String expressionForEvaluation2;
    private String expressionForEvaluation3;
    private String expressionForEvaluation4;
    private String expressionForEvaluation5;
    private RealPlotSource realPlotSource = RealPlotSource.UNDEFINED;
    private ComplexPlaneImage complexPlaneImage = ComplexPlaneImage.UNDEFINED;
    private ComplexPlaneInitialRange complexPlaneInitialRange = ComplexPlaneInitialRange.UNDEFINED;
    private Variable<Complex> a = new Variable<>();
    private Variable<Complex> b = new Variable<>();
    private Variable<Complex> c = new Variable<>();
    private Variable<Complex> d = new Variable<>();
    private Map<String,Variable<Complex>> variablesForConstants = new HashMap<>();
    /**
     * Holds n as the complex number n + 0i, so evaluation expressions can use "n".
     */
    private Variable<Complex> nAsVariable = new Variable<>();
    /**
     * Start value of the sequence; it falls back to zero when its expression fails to parse or
     * evaluate.
     */
    private Complex z1 = Complex.ZERO;
    private Variable<Complex> z = new Variable<>();
    /**
     * f applied to the current z, which is the value of the next term; it is zero when the
     * function fails.
     */
    private Complex functionValue = Complex.ZERO;
    private Map<String,Variable<Complex>> variablesForFunction = new HashMap<>();
    /**
     * Index of the current term, starting at 1; zValues always has n entries after setZtoZ1 or a
     * step.
     */
    int n;
    /**
     * Terms z1 to zn in order, so index i holds term i + 1.
     */
    private List<Complex> zValues = new ArrayList<>();
    /**
     * Runs parallel to zValues; calculateRealPlotValues only appends from its current size onward,
     * so clearing it forces a full rebuild.
     */
    private List<Double> realPlotValues = new ArrayList<>();
    Complex complexPlaneCentre = Complex.ZERO;
    /**
     * Half-width of the view passed to the watcher; pan and zoom steps are derived from it.
     */
    double complexPlaneRange;
    /**
     * Zooming divides or multiplies the range by this, so a range of 2 becomes about 1.667 on zoom
     * in and 2.4 on zoom out.
     */
    private static final double COMPLEX_PLANE_ZOOM_FACTOR = 1.2;
    /**
     * A pan moves the centre by this fraction of the range; with range 2 each move is 0.4.
     */
    private static final double COMPLEX_PLANE_PAN_FACTOR =.2;
    private ComplexPlaneVertices complexPlaneVertices;
    /**
     * Set to each grid point in turn by calculateComplexPlaneValues; it is the "z" seen by the
     * transformation map.
     */
    private Variable<Complex> complexPlaneValue = new Variable<>();
    private Map<String,Variable<Complex>> variablesForTransformation = new HashMap<>();
    private Map<String,Variable<Complex>> variablesForEvaluation = new HashMap<>();


    /**
     * The order of steps matters: the constants come before z1 because z1 may read them, z1 comes
     * before setZtoZ1 because the first term is z1, and the saved n is reached by stepping from 1
     * because terms can only be built forward.
     */
    public void load(int worksheetIndex, SharedPreferences sharedPreferences) {
        // For index 3 the keys look like "worksheet3.expressionForA", so each worksheet keeps its
        // own set of keys.
        worksheetPrefix = "worksheet" + Integer.toString(worksheetIndex) + ".";

        expressionForA = sharedPreferences.getString(worksheetPrefix+"expressionForA","0");
        expressionForB = sharedPreferences.getString(worksheetPrefix+"expressionForB","0");
        expressionForC = sharedPreferences.getString(worksheetPrefix+"expressionForC","0");
        expressionForD = sharedPreferences.getString(worksheetPrefix+"expressionForD","0");
        expressionForZ1 = sharedPreferences.getString(worksheetPrefix+"expressionForZ1","0");
        expressionForFunction = sharedPreferences.getString(worksheetPrefix+"expressionForFunction","sin(z)");
        expressionForEvaluation1 = sharedPreferences.getString(worksheetPrefix+"expressionForEvaluation1","mod(z)");
        expressionForEvaluation2 = sharedPreferences.getString(worksheetPrefix+"expressionForEvaluation2","arg(z)");
        expressionForEvaluation3 = sharedPreferences.getString(worksheetPrefix+"expressionForEvaluation3","re(z)");
        expressionForEvaluation4 = sharedPreferences.getString(worksheetPrefix+"expressionForEvaluation4","im(z)");
        expressionForEvaluation5 = sharedPreferences.getString(worksheetPrefix+"expressionForEvaluation5","a*d-b*c");

        watcher.initExpressionForA(expressionForA);
        watcher.initExpressionForB(expressionForB);
        watcher.initExpressionForC(expressionForC);
        watcher.initExpressionForD(expressionForD);
        watcher.initExpressionForZ1(expressionForZ1);
        watcher.initExpressionForFunction(expressionForFunction);
        watcher.initExpressionForEvaluation1(expressionForEvaluation1);
        watcher.initExpressionForEvaluation2(expressionForEvaluation2);
        watcher.initExpressionForEvaluation3(expressionForEvaluation3);
        watcher.initExpressionForEvaluation4(expressionForEvaluation4);
        watcher.initExpressionForEvaluation5(expressionForEvaluation5);

        calculateConstantValues();
        calculateZ1Value();

        // Reset first so that the setter below sees a change and notifies the watcher, even when
        // the previous worksheet used the same source.
        realPlotSource = RealPlotSource.UNDEFINED;
        setZtoZ1(); // Sets n = 1, z = z1, zValues, function value and real plot values

        // This local shadows the field; gotoTermN steps from the field value, which setZtoZ1 has
        // just set to 1. A saved value of 5 therefore runs four steps, three of them silent.
        int n = sharedPreferences.getInt(worksheetPrefix+"n", 1);
        gotoTermN(n);

        // An unknown string matches no branch, so the source stays UNDEFINED and the real plot
        // gets no values.
        String realPlotSourceStr = sharedPreferences.getString(worksheetPrefix+"realPlotSource","Re(z)");
        if ( realPlotSourceStr.equals("Re(z)") ) {
            setRealPlotSourceReZ();
        } else if (realPlotSourceStr.equals("Im(z)") ) {
            setRealPlotSourceImZ();
        } else if ( realPlotSourceStr.equals("Mod(z)") ) {
            setRealPlotSourceModZ();
        } else if ( realPlotSourceStr.equals("Arg(z)") ) {
            setRealPlotSourceArgZ();
        }

        // Reset so the setter called below always notifies the watcher; an int outside 1 to 5
        // leaves it UNDEFINED.
        complexPlaneImage = ComplexPlaneImage.UNDEFINED;
        switch (sharedPreferences.getInt(worksheetPrefix+"complexPlaneImage",1)) {
            case 1: setComplexPlaneImage1();
                break;
            case 2: setComplexPlaneImage2();
                break;
            case 3: setComplexPlaneImage3();
                break;
            case 4: setComplexPlaneImage4();
                break;
            case 5: setComplexPlaneImage5();
                break;
        }

        complexPlaneInitialRange = ComplexPlaneInitialRange.UNDEFINED;
        switch (sharedPreferences.getInt(worksheetPrefix+"complexPlaneInitialRange",2)) {
            // false stops setInitialValues from running, which would reset n to 1 and discard the
            // term just restored above.
            case 1: setComplexPlaneInitialRange1(false);
                break;
            case 2: setComplexPlaneInitialRange2(false);
                break;
            case 3: setComplexPlaneInitialRange3(false);
                break;
            case 4: setComplexPlaneInitialRange4(false);
                break;
            case 5: setComplexPlaneInitialRange5(false);
                break;
        }
        // SharedPreferences has no double type, so each double is stored as its exact long bits; a
        // missing key gives the bits of 0.0 and reads back as 0.0.
        final long zeroAsDoubleLongBits = Double.doubleToLongBits(0.0);
        long longDoubleBits = sharedPreferences.getLong(worksheetPrefix+"complexPlaneCentreReal",zeroAsDoubleLongBits);
        double real = Double.longBitsToDouble(longDoubleBits);
        longDoubleBits = sharedPreferences.getLong(worksheetPrefix+"complexPlaneCentreImag",zeroAsDoubleLongBits);
        double imag = Double.longBitsToDouble(longDoubleBits);
        complexPlaneCentre = new Complex(real,imag);
        longDoubleBits = sharedPreferences.getLong(worksheetPrefix+"complexPlaneRange",zeroAsDoubleLongBits);
        complexPlaneRange = Double.longBitsToDouble(longDoubleBits);
        // A range of exactly 0.0 means no saved plane, so it is rebuilt from the selected initial
        // range; the centre read above is replaced by zero.
        if ( complexPlaneRange == 0.0 ) {
            initialiseComplexPlane(); // Uses complexPlaneInitialRange plus default values
        } else {
            String str = sharedPreferences.getString(worksheetPrefix+"complexPlaneValues","");
            if ( str.isEmpty() ) {
                initialiseComplexPlane(); // Uses complexPlaneInitialRange plus default values
            } else {
                String[] strings = str.split(",");
                // The values are re/im pairs, so an odd count or fewer than two tokens cannot be
                // read as points; the saved centre and range are kept, and null values are passed
                // instead.
                if ( strings.length < 2 || strings.length % 2 != 0 ) {
                    initialiseComplexPlane(complexPlaneCentre, complexPlaneRange,null); // Uses persisted complexPlaneCentre and complexPlaneRange with default values
                } else {
                    List<Complex> list = new ArrayList<>();
                    // Tokens are read two at a time, so "r1,i1,r2,i2" gives two points; each token
                    // goes through Long.valueOf, which throws NumberFormatException on text that
                    // is not a long, and nothing here catches that.
                    for (int i= 0;i<strings.length;) {
                        longDoubleBits = Long.valueOf(strings[i++]);
                        real = Double.longBitsToDouble(longDoubleBits);
                        longDoubleBits = Long.valueOf(strings[i++]);
                        imag = Double.longBitsToDouble(longDoubleBits);
                        list.add( new Complex(real, imag) );
                    }
                    initialiseComplexPlane(complexPlaneCentre, complexPlaneRange,list);
                }
            }
        }
    }

    /**
     * Writes back everything load reads, in the same key format, so a save followed by a load
     * restores the expressions, n, the choices, the view and the transformed plane points.
     */
    public void save(SharedPreferences sharedPreferences) {
        if ( worksheetPrefix==null ) {
            return;
        }
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putString(worksheetPrefix+"expressionForA", expressionForA);
        preferencesEditor.putString(worksheetPrefix+"expressionForB", expressionForB);
        preferencesEditor.putString(worksheetPrefix+"expressionForC", expressionForC);
        preferencesEditor.putString(worksheetPrefix+"expressionForD", expressionForD);
        preferencesEditor.putString(worksheetPrefix+"expressionForZ1", expressionForZ1);
        preferencesEditor.putString(worksheetPrefix+"expressionForFunction", expressionForFunction);
        preferencesEditor.putString(worksheetPrefix+"expressionForEvaluation1", expressionForEvaluation1);
        preferencesEditor.putString(worksheetPrefix+"expressionForEvaluation2", expressionForEvaluation2);
        preferencesEditor.putString(worksheetPrefix+"expressionForEvaluation3", expressionForEvaluation3);
        preferencesEditor.putString(worksheetPrefix+"expressionForEvaluation4", expressionForEvaluation4);
        preferencesEditor.putString(worksheetPrefix+"expressionForEvaluation5", expressionForEvaluation5);
        preferencesEditor.putInt(worksheetPrefix+"n",n);
        // An UNDEFINED choice writes nothing, so any value stored earlier under that key stays in
        // place.
        if ( realPlotSource == RealPlotSource.RE_Z ) {
            preferencesEditor.putString(worksheetPrefix+"realPlotSource","Re(z)");
        } else if ( realPlotSource == RealPlotSource.IM_Z ) {
            preferencesEditor.putString(worksheetPrefix+"realPlotSource","Im(z)");
        } else if ( realPlotSource == RealPlotSource.MOD_Z ) {
            preferencesEditor.putString(worksheetPrefix+"realPlotSource","Mod(z)");
        } else if ( realPlotSource == RealPlotSource.ARG_Z ) {
            preferencesEditor.putString(worksheetPrefix+"realPlotSource","Arg(z)");
        }
        if ( complexPlaneImage == ComplexPlaneImage.IMAGE_1 ) {
            preferencesEditor.putInt(worksheetPrefix+"complexPlaneImage",1);
        } else if ( complexPlaneImage == ComplexPlaneImage.IMAGE_2 ) {
            preferencesEditor.putInt(worksheetPrefix+"complexPlaneImage",2);
        } else if ( complexPlaneImage == ComplexPlaneImage.IMAGE_3 ) {
            preferencesEditor.putInt(worksheetPrefix+"complexPlaneImage",3);
        } else if ( complexPlaneImage == ComplexPlaneImage.IMAGE_4 ) {
            preferencesEditor.putInt(worksheetPrefix+"complexPlaneImage",4);
        } else if ( complexPlaneImage == ComplexPlaneImage.IMAGE_5 ) {
            preferencesEditor.putInt(worksheetPrefix+"complexPlaneImage",5);
        }
        if ( complexPlaneInitialRange == ComplexPlaneInitialRange.INITIAL_RANGE_1 ) {
            preferencesEditor.putInt(worksheetPrefix+"complexPlaneInitialRange",1);
        } else if ( complexPlaneInitialRange == ComplexPlaneInitialRange.INITIAL_RANGE_2 ) {
            preferencesEditor.putInt(worksheetPrefix+"complexPlaneInitialRange",2);
        } else if ( complexPlaneInitialRange == ComplexPlaneInitialRange.INITIAL_RANGE_3 ) {
            preferencesEditor.putInt(worksheetPrefix+"complexPlaneInitialRange",3);
         } else if ( complexPlaneInitialRange == ComplexPlaneInitialRange.INITIAL_RANGE_4 ) {
            preferencesEditor.putInt(worksheetPrefix+"complexPlaneInitialRange",4);
        } else if ( complexPlaneInitialRange == ComplexPlaneInitialRange.INITIAL_RANGE_5 ) {
            preferencesEditor.putInt(worksheetPrefix+"complexPlaneInitialRange",5);
        }
        preferencesEditor.putLong(worksheetPrefix+"complexPlaneCentreReal",Double.doubleToLongBits(complexPlaneCentre.re()));
        preferencesEditor.putLong(worksheetPrefix+"complexPlaneCentreImag",Double.doubleToLongBits(complexPlaneCentre.im()));
        preferencesEditor.putLong(worksheetPrefix+"complexPlaneRange",Double.doubleToLongBits(complexPlaneRange));
        // Builds "re,im,re,im,…" from the long bits of each vertex value, the format that load
        // splits on commas.
        StringBuilder strb = new StringBuilder();
        ListIterator<Complex> listIterator = complexPlaneVertices.getValues().listIterator();
        while( listIterator.hasNext() ) {
            Complex value = listIterator.next();
            strb.append(Double.doubleToLongBits(value.re()));
            strb.append(',');
            strb.append(Double.doubleToLongBits(value.im()));
            strb.append(',');
        }
        // Removes the comma after the final value; an empty vertex list leaves an empty string,
        // which load treats as no saved plane.
        if ( strb.length() > 0 ) {
            strb.deleteCharAt(strb.length()-1);
        }
        preferencesEditor.putString(worksheetPrefix+"complexPlaneValues",strb.toString());
        // commit writes synchronously and returns only when the write has finished.
        preferencesEditor.commit();
    }

    public void setExpressionForA(String expression) {
        // Unchanged text does nothing. The field is null until load has run, so calling this first
        // throws.
        if ( !expressionForA.equals(expression) ) {
            expressionForA = expression;
            // a is a shared variable so will get picked up by all calculations
            calculateConstantValues();
            calculateZ1Value(); // Needed as z1 may depend on a
            setInitialValues(); // Needed as function may depend on a
        }
    }

    public void setExpressionForB(String expression) {
        if ( !expressionForB.equals(expression) ) {
            expressionForB = expression;
            // b is a shared variable so will get picked up by all calculations
            calculateConstantValues();
            calculateZ1Value(); // Needed as z1 may depend on b
            setInitialValues(); // Needed as function may depend on b
        }
    }

    public void setExpressionForC(String expression) {
        if ( !expressionForC.equals(expression) ) {
            expressionForC = expression;
            // c is a shared variable so will get picked up by all calculations
            calculateConstantValues();
            calculateZ1Value(); // Needed as z1 may depend on c
            setInitialValues(); // Needed as function may depend on c
        }
    }

    public void setExpressionForD(String expression) {
        if ( !expressionForD.equals(expression) ) {
            expressionForD = expression;
            // d is a shared variable so will get picked up by all calculations
            calculateConstantValues();
            calculateZ1Value(); // Needed as z1 may depend on d
            setInitialValues(); // Needed as function may depend on d
        }
    }

    /**
     * Changing z1 restarts the sequence at n = 1 and rebuilds the plane; the constants are not
     * recalculated because they cannot depend on z1.
     */
    public void setExpressionForZ1(String expression) {
        if ( !expressionForZ1.equals(expression) ) {
            expressionForZ1 = expression;
            calculateZ1Value();
            setInitialValues();
        }
    }

    /**
     * A new function makes every stored term and every transformed plane point out of date, so
     * both are rebuilt from the start.
     */
    public void setExpressionForFunction(String expression) {
        if ( !expressionForFunction.equals(expression) ) {
            expressionForFunction = expression;
            setInitialValues();
        }
    }

    /**
     * Resets to term 1 and rebuilds the plane at its initial range, centred at the origin, so any
     * pan or zoom is lost.
     */
    public void setInitialValues() {
        setZtoZ1();
        initialiseComplexPlane();
    }

    /**
     * Advances the sequence and the plane by the same number of steps so they stay in step; a
     * delta of zero or below changes neither.
     */
    public void transformValues(int delta) {
        gotoTermN(n+delta);
        transformComplexPlane(delta);
    }

    /**
     * The list is cleared because every stored value came from the old source; the recalculation
     * then rebuilds it from all n terms.
     */
    public void setRealPlotSourceReZ() {
        if ( realPlotSource != RealPlotSource.RE_Z ) {
            realPlotSource = RealPlotSource.RE_Z;
            watcher.realPlotSourceReZ();
            realPlotValues.clear();
            calculateRealPlotValues();
        }
    }

    public void setRealPlotSourceImZ() {
        if ( realPlotSource != RealPlotSource.IM_Z ) {
            realPlotSource = RealPlotSource.IM_Z;
            watcher.realPlotSourceImZ();
            realPlotValues.clear();
            calculateRealPlotValues();
        }
    }

    public void setRealPlotSourceModZ() {
        if ( realPlotSource != RealPlotSource.MOD_Z ) {
            realPlotSource = RealPlotSource.MOD_Z;
            watcher.realPlotSourceModZ();
            realPlotValues.clear();
            calculateRealPlotValues();
        }
    }

    public void setRealPlotSourceArgZ() {
        if ( realPlotSource != RealPlotSource.ARG_Z ) {
            realPlotSource = RealPlotSource.ARG_Z;
            watcher.realPlotSourceArgZ();
            realPlotValues.clear();
            calculateRealPlotValues();
        }
    }

    public void setComplexPlaneImage1() {
        if ( complexPlaneImage != ComplexPlaneImage.IMAGE_1 ) {
            complexPlaneImage = ComplexPlaneImage.IMAGE_1;
            watcher.complexPlaneImage1();
        }
    }

    public void setComplexPlaneImage2() {
        if ( complexPlaneImage != ComplexPlaneImage.IMAGE_2 ) {
            complexPlaneImage = ComplexPlaneImage.IMAGE_2;
            watcher.complexPlaneImage2();
        }
    }

    public void setComplexPlaneImage3() {
        if ( complexPlaneImage != ComplexPlaneImage.IMAGE_3 ) {
            complexPlaneImage = ComplexPlaneImage.IMAGE_3;
            watcher.complexPlaneImage3();
        }
    }

    public void setComplexPlaneImage4() {
        if ( complexPlaneImage != ComplexPlaneImage.IMAGE_4 ) {
            complexPlaneImage = ComplexPlaneImage.IMAGE_4;
            watcher.complexPlaneImage4();
        }
    }

    public void setComplexPlaneImage5() {
        if ( complexPlaneImage != ComplexPlaneImage.IMAGE_5 ) {
            complexPlaneImage = ComplexPlaneImage.IMAGE_5;
            watcher.complexPlaneImage5();
        }
    }

    /**
     * With reinitialise true the plane is rebuilt at the new range before the watcher is told;
     * load passes false so the restored state is kept.
     */
    public void setComplexPlaneInitialRange1(boolean reinitialise) {
        if ( complexPlaneInitialRange != ComplexPlaneInitialRange.INITIAL_RANGE_1 ) {
            complexPlaneInitialRange = ComplexPlaneInitialRange.INITIAL_RANGE_1;
            if ( reinitialise ) {
                setInitialValues();
            }
            watcher.complexPlaneInitialRange1();
        }
    }

    public void setComplexPlaneInitialRange2(boolean reinitialise) {
        if ( complexPlaneInitialRange != ComplexPlaneInitialRange.INITIAL_RANGE_2 ) {
            complexPlaneInitialRange = ComplexPlaneInitialRange.INITIAL_RANGE_2;
            if ( reinitialise ) {
                setInitialValues();
            }
            watcher.complexPlaneInitialRange2();
        }
    }

    public void setComplexPlaneInitialRange3(boolean reinitialise) {
        if ( complexPlaneInitialRange != ComplexPlaneInitialRange.INITIAL_RANGE_3 ) {
            complexPlaneInitialRange = ComplexPlaneInitialRange.INITIAL_RANGE_3;
            if ( reinitialise ) {
                setInitialValues();
            }
            watcher.complexPlaneInitialRange3();
        }
    }

    public void setComplexPlaneInitialRange4(boolean reinitialise) {
        if ( complexPlaneInitialRange != ComplexPlaneInitialRange.INITIAL_RANGE_4 ) {
            complexPlaneInitialRange = ComplexPlaneInitialRange.INITIAL_RANGE_4;
            if ( reinitialise ) {
                setInitialValues();
            }
            watcher.complexPlaneInitialRange4();
        }
    }

    public void setComplexPlaneInitialRange5(boolean reinitialise) {
        if ( complexPlaneInitialRange != ComplexPlaneInitialRange.INITIAL_RANGE_5 ) {
            complexPlaneInitialRange = ComplexPlaneInitialRange.INITIAL_RANGE_5;
            if ( reinitialise ) {
                setInitialValues();
            }
            watcher.complexPlaneInitialRange5();
        }
    }

    /**
     * Only the centre changes; the vertex values stay as they are, and the watcher receives the
     * new centre together with the unchanged range.
     */
    public void moveComplexPlaneCentreLeft() {
        complexPlaneCentre = complexPlaneCentre.subtract(new Complex(complexPlaneRange* COMPLEX_PLANE_PAN_FACTOR,0.0));
        watcher.centreAndRangeChangedForComplexPlane(complexPlaneCentre,complexPlaneRange);
    }

    public void moveComplexPlaneCentreRight() {
        complexPlaneCentre = complexPlaneCentre.add(new Complex(complexPlaneRange* COMPLEX_PLANE_PAN_FACTOR,0.0));
        watcher.centreAndRangeChangedForComplexPlane(complexPlaneCentre,complexPlaneRange);
    }

    public void moveComplexPlaneCentreUp() {
        complexPlaneCentre = complexPlaneCentre.add(new Complex(0.0, complexPlaneRange* COMPLEX_PLANE_PAN_FACTOR));
        watcher.centreAndRangeChangedForComplexPlane(complexPlaneCentre,complexPlaneRange);
    }

    public void moveComplexPlaneCentreDown() {
        complexPlaneCentre = complexPlaneCentre.subtract(new Complex(0.0, complexPlaneRange* COMPLEX_PLANE_PAN_FACTOR));
        watcher.centreAndRangeChangedForComplexPlane(complexPlaneCentre,complexPlaneRange);
    }

    /**
     * Keeps the current range, unlike setInitialValues, which also resets the range.
     */
    public void moveComplexPlaneCentreToOrigin() {
        complexPlaneCentre = Complex.ZERO;
        watcher.centreAndRangeChangedForComplexPlane(complexPlaneCentre,complexPlaneRange);
    }

    /**
     * Only the reported range changes; the grid of vertices is not rebuilt.
     */
    public void zoomInComplexPlane() {
        complexPlaneRange = complexPlaneRange/ COMPLEX_PLANE_ZOOM_FACTOR;
        watcher.centreAndRangeChangedForComplexPlane(complexPlaneCentre,complexPlaneRange);
    }

    public void zoomOutComplexPlane() {
        complexPlaneRange = complexPlaneRange* COMPLEX_PLANE_ZOOM_FACTOR;
        watcher.centreAndRangeChangedForComplexPlane(complexPlaneCentre,complexPlaneRange);
    }

    /**
     * Only this one result is recomputed, using the current n and z; the sequence and the plane
     * are untouched.
     */
    public void setExpressionForEvaluation1(String expression) {
        if ( !expressionForEvaluation1.equals(expression) ) {
            expressionForEvaluation1 = expression;
            calculateEvaluation1Value();
        }
    }

    public void setExpressionForEvaluation2(String expression) {
        if ( !expressionForEvaluation2.equals(expression) ) {
            expressionForEvaluation2 = expression;
            calculateEvaluation2Value();
        }
    }

    public void setExpressionForEvaluation3(String expression) {
        if ( !expressionForEvaluation3.equals(expression) ) {
            expressionForEvaluation3 = expression;
            calculateEvaluation3Value();
        }
    }

    public void setExpressionForEvaluation4(String expression) {
        if ( !expressionForEvaluation4.equals(expression) ) {
            expressionForEvaluation4 = expression;
            calculateEvaluation4Value();
        }
    }

    public void setExpressionForEvaluation5(String expression) {
        if ( !expressionForEvaluation5.equals(expression) ) {
            expressionForEvaluation5 = expression;
            calculateEvaluation5Value();
        }
    }

    /**
     * Not guarded by silent: this always starts one visible state with a single term, so every
     * output must be refreshed.
     */
    private void setZtoZ1() {
        n = 1;
        nAsVariable.setValue( new Complex(n,0) );
        watcher.valueChangedForN(Integer.toString(n));
        // z must be set before calculateFunctionValue, since the function map reads "z" from this
        // same Variable.
        z.setValue(z1);
        watcher.valueChangedForZ(NumberFormat.format(z1),n);
        zValues.clear();
        zValues.add(z1);
        // Clearing forces calculateRealPlotValues to rebuild from index 0, because the old values
        // belong to a sequence that no longer exists.
        realPlotValues.clear();
        calculateFunctionValue();
        calculateRealPlotValues();
        if ( !silent ) {
            watcher.valuesChangedForComplexPlot(zValues);
        }
        calculateEvaluationValues();
    }

    /**
     * The function value computed for the previous term becomes the new term, so z(n+1) = f(z(n)).
     * For example, if f(z) at n = 1 gave 0.5, this step sets n to 2, z to 0.5, appends 0.5 to
     * zValues and then evaluates f at 0.5 for the next step.
     */
    private void setZtoFunctionValue() {
        n += 1;
        nAsVariable.setValue( new Complex(n,0) );
        if ( !silent ) {
            watcher.valueChangedForN(Integer.toString(n));
        }
        z.setValue(functionValue);
        if ( !silent ) {
            watcher.valueChangedForZ(NumberFormat.format(functionValue), n);
        }
        // Appending keeps zValues at n entries, so the real plot only needs the newest entry.
        zValues.add(functionValue);
        calculateFunctionValue();
        calculateRealPlotValues();
        if ( !silent ) {
            watcher.valuesChangedForComplexPlot(zValues);
        }
        calculateEvaluationValues();
    }

    /**
     * Steps forward one term at a time, because each term needs the previous one; a target at or
     * below n does nothing. From n = 1 to target 4, steps is 3: the loop runs twice silently, then
     * the last step reports, ending at n = 4.
     */
    private void gotoTermN(int targetN) {
        int stepsNeeded = targetN - n;
        if (stepsNeeded > 0) {
            try {
                if (stepsNeeded > 1) {
                    silent = true;
                }
                // The post-decrement stops the loop with one step left, so the final step can run
                // with silent off.
                while (stepsNeeded-- > 1) {
                    setZtoFunctionValue();
                }
                silent = false;
                setZtoFunctionValue();
            } finally {
                silent = false;
            }
        }
    }


    /**
     * When the range is UNDEFINED no case matches, and complexPlaneRange keeps its current value.
     */
    private void initialiseComplexPlane() {
        complexPlaneCentre = Complex.ZERO;
        switch (complexPlaneInitialRange) {
            case INITIAL_RANGE_1:
                complexPlaneRange = 0.2;
                break;
            case INITIAL_RANGE_2:
                complexPlaneRange = 2;
                break;
            case INITIAL_RANGE_3:
                complexPlaneRange = 20;
                break;
            case INITIAL_RANGE_4:
                complexPlaneRange = 200;
                break;
            case INITIAL_RANGE_5:
                complexPlaneRange = 2000;
                break;
            default:
                break;
        }
        initialiseComplexPlane(complexPlaneCentre,complexPlaneRange,null);
    }

    /**
     * Builds a grid of 64 intervals each way, which is 65 points per side, with the same range
     * used for width and height. null values leave the grid contents to ComplexPlaneVertices,
     * while a list restores points saved earlier.
     */
    private void initialiseComplexPlane(Complex centre, double range, List<Complex> values) {
        final int horizontalIntervalCount = 64;
        final int verticalIntervalCount = 64;
        complexPlaneVertices = new ComplexPlaneVertices(centre,range,range,horizontalIntervalCount+1,verticalIntervalCount+1,values);
        watcher.complexPlaneInitialised(centre,range,complexPlaneVertices.getVertexArray(),complexPlaneVertices.getPercentageLost());
    }

    /**
     * Applies the function to the plane delta times, matching gotoTermN, and reports only the last
     * pass; a delta of zero or below does nothing.
     */
    private void transformComplexPlane(int delta) {
        if ( delta > 0 ) {
            try {
                if (delta > 1) {
                    silent = true;
                }
                while (delta-- > 1) {
                    calculateComplexPlaneValues();
                }
                silent = false;
                calculateComplexPlaneValues();
            } finally {
                silent = false;
            }
        }
    }

    /**
     * All four expressions are parsed before any value is read, so each variable already holds its
     * expression for this round when values are taken. A parse failure sets that variable's
     * expression to null, reports the parser message and skips the evaluation of that variable.
     */
    private void calculateConstantValues() {
        boolean aIsValid = true;
        boolean bIsValid = true;
        boolean cIsValid = true;
        boolean dIsValid = true;
        try {
            a.setExpression(new ComplexExpression(expressionForA, variablesForConstants));
        } catch (ExpressionParserException e) {
            a.setExpression(null);
            watcher.outputChangedForA(getExpressionParserExceptionMessage(e));
            aIsValid = false;
        }
        try {
            b.setExpression(new ComplexExpression(expressionForB, variablesForConstants));
        } catch (ExpressionParserException e) {
            b.setExpression(null);
            watcher.outputChangedForB(getExpressionParserExceptionMessage(e));
            bIsValid = false;
        }
        try {
            c.setExpression(new ComplexExpression(expressionForC, variablesForConstants));
        } catch (ExpressionParserException e) {
            c.setExpression(null);
            watcher.outputChangedForC(getExpressionParserExceptionMessage(e));
            cIsValid = false;
        }
        try {
            d.setExpression(new ComplexExpression(expressionForD, variablesForConstants));
        } catch (ExpressionParserException e) {
            d.setExpression(null);
            watcher.outputChangedForD(getExpressionParserExceptionMessage(e));
            dIsValid = false;
        }
        // The watcher gets either "= value" or the execution error message, never both for one
        // constant.
        if ( aIsValid ) {
            String result = "";
            try {
                result = "= " + NumberFormat.format(a.value());

            } catch (ExpressionExecutionException e) {
                result = e.getMessage();
            }
            watcher.outputChangedForA(result);
        }
        if ( bIsValid ) {
            String result = "";
            try {
                result = "= " + NumberFormat.format(b.value());

            } catch (ExpressionExecutionException e) {
                result = e.getMessage();
            }
            watcher.outputChangedForB(result);
        }
        if ( cIsValid ) {
            String result = "";
            try {
                result = "= " + NumberFormat.format(c.value());
            } catch (ExpressionExecutionException e) {
                result = e.getMessage();
            }
            watcher.outputChangedForC(result);
        }
        if ( dIsValid ) {
            String result = "";
            try {
                result = "= " + NumberFormat.format(d.value());
            } catch (ExpressionExecutionException e) {
                result = e.getMessage();
            }
            watcher.outputChangedForD(result);
        }
    }

    /**
     * z1 is reset to zero first, so a parse or execution failure leaves the sequence starting at
     * zero while the message explains why.
     */
    private void calculateZ1Value() {
        String result;
        z1 = Complex.ZERO;
        try {
            // Uses the constants map, so z1 can refer to a to d but not to z or n.
            ComplexExpression expression = new ComplexExpression(expressionForZ1,variablesForConstants);
            try {
                z1 = expression.value();
                result = "= " + NumberFormat.format(z1);
            } catch (ExpressionExecutionException e) {
                result = e.getMessage();
            }
        } catch (ExpressionParserException e) {
            result = getExpressionParserExceptionMessage(e);
        }
        watcher.outputChangedForZ1(result);
    }

    /**
     * functionValue is reset to zero first, so after a failure the next step moves to zero.
     */
    private void calculateFunctionValue() {
        String result;
        functionValue = Complex.ZERO;
        try {
            ComplexExpression expression = new ComplexExpression(expressionForFunction,variablesForFunction);
            try {
                functionValue = expression.value();
                result = "= "+ NumberFormat.format(functionValue);
            } catch (ExpressionExecutionException e) {
                result = e.getMessage();
            }
        } catch (ExpressionParserException e) {
            result = getExpressionParserExceptionMessage(e);
        }
        if ( !silent ) {
            watcher.outputChangedForFunction(result);
        }
    }

    /**
     * Adds values only for terms not yet plotted: with 2 stored values and n = 3, the iterator
     * starts at index 2 and adds one value. While the source is UNDEFINED nothing is added, and
     * the watcher is not called.
     */
    private void calculateRealPlotValues() {
        int realPlotSize = realPlotValues.size();
        if (realPlotSize < n) {
            ListIterator<Complex> iter = zValues.listIterator(realPlotSize);
            switch (realPlotSource) {
                case UNDEFINED:
                    break;
                case RE_Z:
                    while (iter.hasNext()) {
                        Complex value = iter.next();
                        realPlotValues.add(value.re());
                    }
                    break;
                case IM_Z:
                    while (iter.hasNext()) {
                        Complex value = iter.next();
                        realPlotValues.add(value.im());
                    }
                    break;
                case MOD_Z:
                    while (iter.hasNext()) {
                        Complex value = iter.next();
                        // mod() returns a Complex, so its real part is the number plotted.
                        realPlotValues.add(value.mod().re());
                    }
                    break;
                case ARG_Z:
                    while (iter.hasNext()) {
                        Complex value = iter.next();
                        // The argument has no defined value at zero, so NaN is stored there to
                        // keep the list the same length as zValues.
                        if ( value.re() == 0 && value.im() == 0 ) {
                            realPlotValues.add(Double.NaN);
                        } else {
                            realPlotValues.add(value.arg().re());
                        }
                    }
                    break;
            }
            if (realPlotSource != RealPlotSource.UNDEFINED) {
                if ( !silent ) {
                    watcher.valuesChangedForRealPlot(realPlotValues);
                }
            }
        }
    }

    /**
     * Parses the function against the transformation map, then evaluates it once at each vertex by
     * setting complexPlaneValue first. An execution failure stores NaN + NaN i, so the new list
     * keeps the same length and order as the vertices.
     */
    private void calculateComplexPlaneValues() {
        try {
            ComplexExpression funcExpr = new ComplexExpression(expressionForFunction,variablesForTransformation);
            List<Complex> newValues = new ArrayList<>();
            ListIterator<Complex> valuesIter = complexPlaneVertices.getValues().listIterator();
            while ( valuesIter.hasNext() ) {
                complexPlaneValue.setValue(valuesIter.next());
                try {
                    newValues.add(funcExpr.value());
                } catch (ExpressionExecutionException e) {
                    newValues.add( new Complex(Double.NaN,Double.NaN) );
                }
            }
            complexPlaneVertices.setValues(newValues);
            if ( !silent ) {
                watcher.verticesChangedForComplexPlane(complexPlaneVertices.getVertexArray(),complexPlaneVertices.getPercentageLost());
            }
        } catch (ExpressionParserException e) {
            // Parse errors are reported by calculateFunctionValue, so the plane is left unchanged
        }
    }

    /**
     * Called after each change of n or z, since all five results can read n and z.
     */
    private void calculateEvaluationValues() {
        calculateEvaluation1Value();
        calculateEvaluation2Value();
        calculateEvaluation3Value();
        calculateEvaluation4Value();
        calculateEvaluation5Value();
    }

    private void calculateEvaluation1Value() {
        String result;
        try {
            ComplexExpression expression = new ComplexExpression(expressionForEvaluation1,variablesForEvaluation);
            try {
                result = "= "+ NumberFormat.format(expression.value());
            } catch (ExpressionExecutionException e) {
                result = e.getMessage();
            }
        } catch (ExpressionParserException e) {
            result = getExpressionParserExceptionMessage(e);
        }
        if ( !silent ) {
            watcher.outputChangedForEvaluation1(result);
        }
    }

    private void calculateEvaluation2Value() {
        String result;
        try {
            ComplexExpression expression = new ComplexExpression(expressionForEvaluation2,variablesForEvaluation);
            try {
                result = "= "+ NumberFormat.format(expression.value());
            } catch (ExpressionExecutionException e) {
                result = e.getMessage();
            }
        } catch (ExpressionParserException e) {
            result = getExpressionParserExceptionMessage(e);
        }
        if ( !silent ) {
            watcher.outputChangedForEvaluation2(result);
        }
    }

    private void calculateEvaluation3Value() {
        String result;
        try {
            ComplexExpression expression = new ComplexExpression(expressionForEvaluation3,variablesForEvaluation);
            try {
                result = "= "+ NumberFormat.format(expression.value());
            } catch (ExpressionExecutionException e) {
                result = e.getMessage();
            }
        } catch (ExpressionParserException e) {
            result = getExpressionParserExceptionMessage(e);
        }
        if ( !silent ) {
            watcher.outputChangedForEvaluation3(result);
        }
    }

    private void calculateEvaluation4Value() {
        String result;
        try {
            ComplexExpression expression = new ComplexExpression(expressionForEvaluation4,variablesForEvaluation);
            try {
                result = "= "+ NumberFormat.format(expression.value());
            } catch (ExpressionExecutionException e) {
                result = e.getMessage();
            }
        } catch (ExpressionParserException e) {
            result = getExpressionParserExceptionMessage(e);
        }
        if ( !silent ) {
            watcher.outputChangedForEvaluation4(result);
        }
    }

    private void calculateEvaluation5Value() {
        String result;
        try {
            ComplexExpression expression = new ComplexExpression(expressionForEvaluation5,variablesForEvaluation);
            try {
                result = "= "+ NumberFormat.format(expression.value());
            } catch (ExpressionExecutionException e) {
                result = e.getMessage();
            }
        } catch (ExpressionParserException e) {
            result = getExpressionParserExceptionMessage(e);
        }
        if ( !silent ) {
            watcher.outputChangedForEvaluation5(result);
        }
    }

    /**
     * Adds the text of the token where parsing failed, for example "message: token".
     */
    private String getExpressionParserExceptionMessage(ExpressionParserException e) {
        return e.getMessage()+": "+e.token.text;
    }
}
