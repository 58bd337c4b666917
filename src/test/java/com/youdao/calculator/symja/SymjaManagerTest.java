/*
 * Exercises SymjaManager and SettingParams directly: which method buttons a formula offers, what
 * each method returns as LaTeX, how the precision, angle unit and NIntegrate points settings
 * change results, when an automatic result appears, and that SymjaManager.init reports back on the
 * main thread. The manager is a singleton that holds the current formula, so each helper sets the
 * formula before reading from it. setUp puts the three settings back to radian, 6 digits and 128
 * points, and the expected values assume these. Formula lines are separated by the two characters
 * backslash and n, not by a newline character.
 */
package com.youdao.calculator.symja;

import android.content.Context;
import android.os.Looper;

import com.youdao.calculator.R;
import com.youdao.tools.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SymjaManager as the app uses it, computing with Symja. CalcApplication has already run
 * SettingParams.init; each test sets the settings it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class SymjaManagerTest {
    /**
     * A definite integral that the tests expect Symja not to do symbolically, so evaluation falls
     * back to numeric integration, which depends on the points setting.
     */
    private static final String HARD_INTEGRAL = "Integrate(Exp(-x^2)*Log(x+2),{x,0,1})";

    private final SymjaManager sm = SymjaManager.getInstance();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Resets all three settings before each test, whatever an earlier test changed.
        setting(R.string.pref_key_degree_unit, context.getString(R.string.degree_unit_radian));
        setting(R.string.pref_key_fraction_digits, "6");
        setting(R.string.pref_key_NIntegrate_maxpoints, "128");
    }

    /**
     * Stores the value under the string key named by the resource id, through SettingParams, so it
     * takes effect on the next evaluation.
     */
    private void setting(int keyId, String value) {
        SettingParams.setParams(context.getString(keyId), value);
    }

    /**
     * Returns the simple class names of the offered methods, in order. calc is passed on to
     * getMethods; with true, Sqrt(2) gets CalcMethod ahead of NumericMethod.
     */
    private List<String> methods(String formula, boolean calc) {
        sm.setFormula(formula, "");
        List<String> names = new ArrayList<>();
        for (BaseMethod m : sm.getMethods(calc))
            names.add(m.getClass().getSimpleName());
        return names;
    }

    // what CalcAsyncTask shows for a method button
    private String result(String formula, BaseMethod method) {
        // Evaluates the method's own Symja formula for the formula just set, fails with the raw
        // result as the message if that result is not final, and then applies the method's output
        // formatting.
        sm.setFormula(formula, "");
        String res = sm.evaluateAndConvertLaTex(method.getSymjaFormula());
        assertTrue(res, SymjaManager.isFinal(res));
        return method.formatOutput(res);
    }

    @Test
    public void methodsFollowTheLastLine() {
        // Only the last line chooses the methods. With x^2 then x==1, only SolveMethod is offered.
        // With x+y==1 then x^2, the methods of x^2 are offered except DrawMethod, because the
        // first line cannot be drawn. The product of two unknowns, x*y, offers none.
        assertEquals(Arrays.asList(), methods("", false));
        assertEquals(Arrays.asList("NumericMethod"), methods("(5)/(12)-(1)/(8)", false));
        assertEquals(Arrays.asList("NumericMethod"), methods("Integrate(x,{x,0,1})", false));
        assertEquals(Arrays.asList("CalcMethod", "NumericMethod"), methods("Sqrt(2)", true));
        assertEquals(Arrays.asList("DiffMethod", "IntegrateMethod", "DrawMethod", "FactorMethod",
                "ExpandMethod"), methods("x^3", false));
        assertEquals(Arrays.asList("DiffMethod", "IntegrateMethod", "DrawMethod"),
                methods("Sin(x)+Log(x)", false));
        assertEquals(Arrays.asList(), methods("x*y", false));
        assertEquals(Arrays.asList("SolveMethod"), methods("x^2+2*x+1==0", false));
        assertEquals(Arrays.asList("Solve2Method"), methods("30*x+15*y==675\\n42*x+20*y==940", false));
        assertEquals(Arrays.asList("SolveMethod"), methods("x^2\\nx==1", false));
        // every line drawable: y==... or an expression in x
        assertEquals(Arrays.asList("SolveMethod", "DrawMethod"), methods("y==x^2", false));
        assertEquals(Arrays.asList("Solve2Method", "DrawMethod"), methods("y==2*x\\ny==x^2", false));
        assertEquals(Arrays.asList("DiffMethod", "IntegrateMethod", "FactorMethod", "ExpandMethod"),
                methods("x+y==1\\nx^2", false));
    }

    @Test
    public void methodResults() {
        // The expected values are the exact LaTeX output, including spacing and escaped braces, so
        // any change in formatting breaks them.
        assertEquals("\\{\\{x\\to -1\\}\\}", result("x^2+2*x+1==0", new SolveMethod()));
        assertEquals("\\{\\{x\\to 20,y\\to 5\\}\\}",
                result("30*x+15*y==675\\n42*x+20*y==940", new Solve2Method()));
        // the editor may put '*' around the line break
        assertEquals("无解", result("x+y==1*\\n*x+y==2", new Solve2Method()));
        assertEquals("\\left( -1 + x\\right)  \\cdot \\left( 1 + x\\right)  \\cdot \\left( 1 + {x}^{2}\\right) ",
                result("x^4-1", new FactorMethod()));
        assertEquals("1 + {x}^{2} + {x}^{4} + {x}^{6}", result("(1+x^2)*(1+x^4)", new ExpandMethod()));
        assertEquals("3 \\cdot {x}^{2}", result("x^3", new DiffMethod()));
        assertEquals("\\frac{{x}^{4}}{4} + C", result("x^3", new IntegrateMethod()));
    }

    @Test
    public void realResultsAreRoundedToThePrecision() {
        // 5/12-1/8 = 7/24 = 0.2916666...; six digits round this to 0.291667 and two digits to
        // 0.29.
        assertEquals("0.291667", result("(5)/(12)-(1)/(8)", new NumericMethod()));
        setting(R.string.pref_key_fraction_digits, "2");
        assertEquals("0.29", result("(5)/(12)-(1)/(8)", new NumericMethod()));
        // the graph's plain text, as Java prints it
        assertEquals("0.29", sm.evaluateSymja("N((5)/(12)-(1)/(8))"));
        // With two digits, 12345678.1234567 becomes 12345678.12. Java prints a double of at least
        // 10^7 in scientific form, so this appears as 1.234567812E7.
        assertEquals("1.234567812E7", sm.evaluateSymja("N(12345678.1234567)"));
    }

    @Test
    public void degreeUnitAppliesToTrigFunctions() {
        // In radians Cos(60) stays symbolic. In degrees, 60 gives one half, the inner Sin(90)
        // evaluates to 1 first, and ArcSin answers in degrees.
        assertEquals("\\cos (60)", sm.evaluateAndConvertLaTex("Cos(30+30)"));
        setting(R.string.pref_key_degree_unit, context.getString(R.string.degree_unit_degree));
        assertEquals("\\frac{1}{2}", sm.evaluateAndConvertLaTex("Cos(30+30)"));
        assertEquals("\\frac{1}{2}", sm.evaluateAndConvertLaTex("Sin(Sin(90)*30)"));
        assertEquals("30", sm.evaluateAndConvertLaTex("ArcSin(1/2)"));
        assertEquals("0.5", sm.evaluateSymja("N(Sin((30.0)))"));
    }

    @Test
    public void undoneDefiniteIntegralFallsBackToNIntegrateWithThePoints() {
        // With only 1 point, the fallback must still give 0.713608 at the six digits set in setUp.
        setting(R.string.pref_key_NIntegrate_maxpoints, "1");
        assertEquals("0.713608", sm.evaluateAndConvertLaTex(HARD_INTEGRAL));
    }

    @Test
    public void autoResultOnlyWhenFinal() {
        // An exact final value is shown automatically. An equation, an integral left with \int in
        // it, and input that cannot be parsed all give an empty auto result.
        sm.setFormula("(5)/(12)-(1)/(8)", "");
        assertEquals("\\frac{7}{24}", sm.getAutoResult());
        sm.setFormula("x^2+2*x+1==0", "");
        assertEquals("", sm.getAutoResult());
        String undone = sm.evaluateAndConvertLaTex("Integrate(Exp(-x^2)*Log(x+2),x)");
        assertTrue(undone, undone.contains("\\int"));
        assertFalse(SymjaManager.isFinal(undone));
        sm.setFormula("Integrate(Exp(-x^2)*Log(x+2),x)", "");
        assertEquals("", sm.getAutoResult());
        assertEquals("", sm.evaluateAndConvertLaTex("1+*2"));
    }

    @Test
    public void reduceNIntePointsHalvesAndStores() {
        // Halves the 128 set in setUp to 64 and writes it back as the string "64" under the same
        // preference key.
        SettingParams.reduceNIntePoints();
        assertEquals(64, SettingParams.getNIntePoints());
        assertEquals("64", PreferenceUtil.getString(context.getString(R.string.pref_key_NIntegrate_maxpoints), ""));
    }

    @Test
    public void initListenerRunsLaterOnTheMainThread() throws Exception {
        // A one-element array is used because the anonymous listener can only write through an
        // effectively final local.
        final boolean[] onMain = {false};
        SymjaManager.init(new SymjaManager.InitListener() {
            @Override
            public void onComplete() {
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        // The listener has not run right after init returns, so the callback is deferred rather
        // than called inline.
        assertFalse(onMain[0]);
        // Idles the main looper up to 600 times with 50 ms pauses, about 30 seconds in all, and
        // stops as soon as the listener has run on the main thread.
        for (int i = 0; i < 600 && !onMain[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(onMain[0]);
    }
}
