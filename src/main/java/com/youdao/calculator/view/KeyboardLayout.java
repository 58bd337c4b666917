/*
 * Builds the on-screen math keyboard from a text asset and reports key presses to one listener.
 * The constructor reads the asset into pages of label and symbol pairs, makes a grid view for each
 * page, and puts the grids in a ViewPager whose page changes are forwarded to the listener. Each
 * grid shows the labels and, on a tap, passes the symbol along while the view is enabled. The
 * owner must call setEnabled(true) before any key is taken.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.youdao.calculator.constant.Consts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The math keyboard: a pager of two key grids read from the keyboard asset, one key a line as
 * "label TAB symbol", the pages parted by a line "--". Keys are taken only while enabled.
 */
public class KeyboardLayout extends FrameLayout {
    private static final int COLUMNS = 5;

    public interface OnKeyBoardListener {
        /**
         * slideBack is true for a key of the second page.
         */
        void onKey(String symbol, boolean slideBack);

        void onKeyboardPageSelected(int position);
    }

    private final ViewPager mPager;
    private OnKeyBoardListener mListener;

    public KeyboardLayout(Context context) {
        this(context, null);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The grids are built once and kept, so the pager adds and removes the same view objects
        // rather than creating new ones.
        final List<View> grids = new ArrayList<>();
        List<List<String[]>> pages = readKeys(context);
        for (int i = 0; i < pages.size(); i++) {
            grids.add(createGrid(pages.get(i), i));
        }
        mPager = new ViewPager(context);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(grids.get(position));
                return grids.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return grids.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the grid itself as the page key, so an identity check is
                // enough here.
                return view == object;
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mListener != null) {
                    // Fires for swipes and for setActivePage alike.
                    mListener.onKeyboardPageSelected(position);
                }
            }
        });
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // keys are taken once the owner enables the keyboard
        setEnabled(false);
    }

    public void setOnKeyBoardListener(OnKeyBoardListener listener) {
        mListener = listener;
    }

    public void setActivePage(int page) {
        mPager.setCurrentItem(page);
    }

    private View createGrid(final List<String[]> keys, final int page) {
        CustomKeyboardGrid grid = new CustomKeyboardGrid(getContext());
        grid.setNumColumns(COLUMNS);
        grid.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        grid.setAdapter(new ArrayAdapter<String[]>(getContext(), 0, keys) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused as it is and only its label text changes, so styling
                // is set only when a new TextView is made.
                TextView key = (TextView) convertView;
                if (key == null) {
                    key = new TextView(getContext());
                    key.setGravity(Gravity.CENTER);
                    key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    // 44 dp converted to pixels; at a density of 2.0 that is 88 px.
                    key.setMinHeight((int) (44 * getResources().getDisplayMetrics().density));
                }
                key.setText(getItem(position)[0]);
                return key;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isEnabled() && mListener != null) {
                    // The symbol is the second field of the key's line, and page index 1 is the
                    // second page.
                    mListener.onKey(keys.get(position)[1], page == 1);
                }
            }
        });
        return grid;
    }

    private static List<List<String[]>> readKeys(Context context) {
        List<List<String[]>> pages = new ArrayList<>();
        // A first page exists before any line is read, so keys ahead of the first "--" land on
        // page 0 and an empty asset still yields one empty page.
        List<String[]> page = new ArrayList<>();
        pages.add(page);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(Consts.KEYBOARD_FILE_NAME), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.equals("--")) {
                    page = new ArrayList<>();
                    pages.add(page);
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Split at the first tab only, so a symbol may itself contain tabs.
                    page.add(line.split("\t", 2));
                }
            }
        } catch (IOException e) {
            // A missing or unreadable asset makes the view's construction fail instead of leaving
            // an empty keyboard.
            throw new IllegalStateException("keyboard asset", e);
        }
        return pages;
    }
}
