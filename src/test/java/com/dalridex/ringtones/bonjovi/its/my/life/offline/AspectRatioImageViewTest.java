/*
 * Checks how AspectRatioImageView measures a 2:1 image under each aspectScaleBy value, within a
 * fixed width and a capped height.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Measures a 200x100 image in a 400x400 space, scaled as the attribute says. */
    private static AspectRatioImageView measured(String scaleBy) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScaleBy, scaleBy).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Matching the display density keeps the drawable's intrinsic size at 200x100 pixels.
        bitmap.setDensity(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap));
        // The width is fixed at exactly 400 and the height is capped at 150.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(150, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void scalesByWidthHeightOrBoth() {
        AspectRatioImageView byWidth = measured("width");
        // Scaling by width, 400 wide gives 400/2 = 200 high for a 2:1 image, even above the 150
        // cap.
        assertEquals(400, byWidth.getMeasuredWidth());
        assertEquals(200, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = measured("height");
        // Scaling by height, the 150 cap gives 150*2 = 300 wide.
        assertEquals(300, byHeight.getMeasuredWidth());

        AspectRatioImageView byBoth = measured("width|height");
        // Scaling by both fits the image in 400 by 150, and the height limits it to 300x150.
        assertEquals(300, byBoth.getMeasuredWidth());
        assertEquals(150, byBoth.getMeasuredHeight());
    }
}
