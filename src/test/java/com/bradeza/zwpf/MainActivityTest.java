package com.bradeza.zwpf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void launchShowsFirstPictureAndOneThumbnailEach() {
        ImageView preview = activity.findViewById(R.id.preview);
        assertEquals(1, preview.getTag());
        assertEquals(0xFFC62828, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.linear)).getChildCount());
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
