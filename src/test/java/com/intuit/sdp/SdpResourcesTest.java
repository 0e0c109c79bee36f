/*
 * Checks under Robolectric that the sdp dimension resources resolve to the expected pixel sizes
 * and that the two example layouts inflate with the same views.
 */
package com.intuit.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SdpResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();
    /**
     * Expected values are dp amounts times the display density, so the checks hold at any density.
     */
    private final float density = resources.getDisplayMetrics().density;

    @Test
    public void sdpIsDpAtTheSmallestWidthOf300() {
        // In the default configuration each sdp value equals the same number of dp, negative ones
        // included; the 0.01 tolerance only absorbs float rounding.
        assertEquals(100 * density, resources.getDimension(R.dimen._100sdp), 0.01);
        assertEquals(1 * density, resources.getDimension(R.dimen._1sdp), 0.01);
        assertEquals(-60 * density, resources.getDimension(R.dimen._minus60sdp), 0.01);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void sdpGrowsWithTheSmallestWidth() {
        // At sw600dp the values double: _100sdp is 200dp and _minus10sdp is -20dp.
        assertEquals(200 * density, resources.getDimension(R.dimen._100sdp), 0.01);
        assertEquals(-20 * density, resources.getDimension(R.dimen._minus10sdp), 0.01);
    }

    @Test
    public void bothExampleLayoutsInflateWithTheirViews() {
        // Both layouts must expose the same four ids with the same view types.
        for (int layout : new int[] {R.layout.sdp_example, R.layout.dp_example}) {
            View card = LayoutInflater.from(context).inflate(layout, null);
            assertTrue(card.findViewById(R.id.give_us_a_review_landmine_main_layout) instanceof LinearLayout);
            assertTrue(card.findViewById(R.id.give_us_a_review_landmine_text_1) instanceof TextView);
            assertTrue(card.findViewById(R.id.give_us_a_review_landmine_text_2) instanceof TextView);
            assertTrue(card.findViewById(R.id.give_us_a_review_landmine_button) instanceof Button);
        }
        View sdpCard = LayoutInflater.from(context).inflate(R.layout.sdp_example, null);
        // getDimensionPixelSize rounds the _12sdp size to whole pixels, matching the integer
        // padding the layout applied.
        assertEquals(resources.getDimensionPixelSize(R.dimen._12sdp), sdpCard.getPaddingTop());
    }
}
