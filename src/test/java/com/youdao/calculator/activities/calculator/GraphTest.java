/*
 * Checks the function graph screen by plotting formulas and mapping each computed screen point
 * back through the axis labels to test y = f(x). plot() sets the shared act and graph fields, and
 * assertOnFunction reads the view's private point arrays by reflection, so each check needs a
 * prior plot. The tests then drag, pinch and hit a pole, and re-run the same check after each
 * gesture.
 */
package com.youdao.calculator.activities.calculator;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.webkit.WebView;

import com.youdao.calculator.MainScreen;
import com.youdao.calculator.R;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.view.AxisLabelView.AxisDirect;
import com.youdao.calculator.view.ScaleGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    /**
     * The expected y for a given x, one per plotted function.
     */
    interface Function {
        double at(double x);
    }

    private CalculatorGraphActivity act;
    private ScaleGraphView graph;

    /**
     * Sets the editor's formula, starts the graph screen as IntentManager does and draws it once.
     */
    private void plot(String formula, String latex) throws Exception {
        // The intent carries no formula, so the graph screen must read it from the SymjaManager
        // instance that is set here.
        SymjaManager.getInstance().setFormula(formula, latex);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalculatorGraphActivity.class);
        act = Robolectric.buildActivity(CalculatorGraphActivity.class, intent).setup().get();
        // Runs the work posted during setup before the view is measured and drawn.
        MainScreen.idle(0);
        graph = act.findViewById(R.id.ll_wholegraph);
        // One draw fills graphPts, using the size the layout gave the view.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Turns each computed screen point of function idx back into (x, y) through the axis labels
     * and checks y = f(x); returns how many points lie left and right of x = 0.
     */
    private int[] assertOnFunction(int idx, Function f) throws Exception {
        // graphPts holds flat x,y pairs per function, and mPtsCnt counts floats rather than pairs,
        // hence the loop's step of 2.
        float[] pts = ((float[][]) ReflectionHelpers.getField(graph, "graphPts"))[idx];
        int cnt = ((int[]) ReflectionHelpers.getField(graph, "mPtsCnt"))[idx];
        // trX and trY are the current drag offsets. Subtracting them puts the label positions in
        // the same frame as the points.
        float trX = ReflectionHelpers.getField(graph, "trX");
        float trY = ReflectionHelpers.getField(graph, "trY");
        // The ratio is pixels per label unit. For example, with posUnit 100 and labelUnit 0.5 it
        // is 200, so a point 300 px right of x0 with xLabel 1 maps to x = 1 + 1.5 = 2.5.
        float xRatio = act.getPosUnit(AxisDirect.X) / act.getLabelUnit(AxisDirect.X);
        float yRatio = act.getPosUnit(AxisDirect.Y) / act.getLabelUnit(AxisDirect.Y);
        float x0 = act.getSortedAxisAt(AxisDirect.X, 0).getPos(AxisDirect.X) - trX;
        float y0 = act.getSortedAxisAt(AxisDirect.Y, 0).getPos(AxisDirect.Y) - trY;
        float xLabel = act.getSortedAxisAt(AxisDirect.X, 0).getLabel();
        float yLabel = act.getSortedAxisAt(AxisDirect.Y, 0).getLabel();
        int[] sides = new int[2];
        assertTrue(cnt > 40);
        for (int i = 0; i < cnt; i += 2) {
            // Points with |y| of 1e6 or more are left out of the check.
            if (Math.abs(pts[i + 1]) >= 1000000) {
                continue;
            }
            double x = (pts[i] - x0) / xRatio + xLabel;
            double y = (pts[i + 1] - y0) / yRatio + yLabel;
            // The tolerance is the value of one pixel plus 0.1 % of y. With yRatio 50 and y = 10,
            // that gives 0.02 + 0.01 = 0.03.
            assertEquals("x=" + x, f.at(x), y, Math.abs(1 / yRatio) + 1e-3 * Math.abs(y));
            // sides[0] counts points with x < 0 and sides[1] those with x ≥ 0.
            sides[x < 0 ? 0 : 1]++;
        }
        return sides;
    }

    @Test
    public void plotsEachFunctionInItsColourWithALegend() throws Exception {
        // The two lines are separated by a backslash and n. The functions come back in reverse, so
        // index 0 is 2x+1 and index 1 is x².
        plot("y==x^2\\ny==2*x+1", "y=x^2\\newliney=2x+1");
        assertEquals(2, graph.mFuncNum);
        assertOnFunction(0, x -> 2 * x + 1);
        assertOnFunction(1, x -> x * x);
        Paint[] paints = ReflectionHelpers.getField(graph, "linePaint");
        assertEquals(0xffed2e35, paints[0].getColor());
        assertEquals(0xff2e7acf, paints[1].getColor());

        WebView legend = act.findViewById(R.id.calculator_graph_yxfunction);
        // The shadow WebView loads no page, so the test calls onPageFinished itself to make the
        // activity send the legend script.
        shadowOf(legend).getWebViewClient().onPageFinished(legend, shadowOf(legend).getLastLoadedUrl());
        // Each entry pairs a line's LaTeX with its colour after "&#", ended by "$$", in the same
        // order as the paints.
        assertEquals("window.__Legend.setFormulaColor(\"2x+1&#ED2E35$$x^2&#2E7ACF$$\")",
                shadowOf(legend).getLastEvaluatedJavascript());
    }

    @Test
    public void dragMovesLabelsAndComputesTheStripComingIntoView() throws Exception {
        // Move the graph 60 px right and 40 px up.
        plot("x^2", "x^2");
        int before = ((int[]) ReflectionHelpers.getField(graph, "mPtsCnt"))[0];
        float label = act.getAxisAt(AxisDirect.X, 3).getPos(AxisDirect.X);
        // The label at index 3 must move by exactly 60 px. The count grows because the strip
        // coming into view is computed.
        graph.translate(60, -40);
        assertEquals(label + 60, act.getAxisAt(AxisDirect.X, 3).getPos(AxisDirect.X), 0.01);
        assertTrue(((int[]) ReflectionHelpers.getField(graph, "mPtsCnt"))[0] > before);
        assertOnFunction(0, x -> x * x);
    }

    @Test
    public void pinchChangesTheLabelUnitAndRecomputes() throws Exception {
        plot("x^3", "x^3");
        float unit = act.getLabelUnit(AxisDirect.X);
        // The label unit moves in steps: a 2.5 pinch halves it, and a later 0.3 pinch brings it
        // back, although 2.5 × 0.3 is 0.75.
        graph.scale(2.5f, 160, 200);
        assertEquals(unit / 2, act.getLabelUnit(AxisDirect.X), 1e-6);
        assertOnFunction(0, x -> x * x * x);
        graph.scale(0.3f, 160, 200);
        assertEquals(unit, act.getLabelUnit(AxisDirect.X), 1e-6);
        assertOnFunction(0, x -> x * x * x);
    }

    @Test
    public void poleLeavesBothBranchesOnTheFunction() throws Exception {
        plot("1/x", "\\frac{1}{x}");
        int[] sides = assertOnFunction(0, x -> 1 / x);
        // Points must exist on both sides of the pole at x = 0.
        assertTrue(sides[0] > 0 && sides[1] > 0);
    }

    @Test
    public void backAndUpClose() throws Exception {
        plot("x", "x");
        act.onBackPressed();
        assertTrue(act.isFinishing());
        // A fresh plot is needed because the first activity has already finished.
        plot("x", "x");
        shadowOf(act).clickMenuItem(android.R.id.home);
        assertTrue(act.isFinishing());
    }
}
