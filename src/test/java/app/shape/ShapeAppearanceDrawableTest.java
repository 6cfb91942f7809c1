/*
 * Draws ShapeAppearanceDrawable into a 10x10 bitmap with native graphics and reads the centre
 * pixel to tell whether it painted. The test shows the tint is drawn only once the state holds
 * both enabled and pressed. A copy made from its constant state starts with the same visibility,
 * but its later state changes do not reach the source drawable.
 */
package app.shape;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.android.material.shape.ShapeAppearanceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeAppearanceDrawableTest {

    private static int centre(ShapeAppearanceDrawable d) {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The bounds match the bitmap, so a drawn shape covers pixel (5,5).
        d.setBounds(0, 0, 10, 10);
        d.draw(new Canvas(bitmap));
        return bitmap.getPixel(5, 5);
    }

    @Test
    public void drawsOnlyWhileTheStateSaysSo() {
        ShapeAppearanceDrawable d = new ShapeAppearanceDrawable(new ShapeAppearanceModel());
        d.setTint(Color.RED);
        assertEquals(Color.TRANSPARENT, centre(d));
        // setState returns true because adding pressed changes what is drawn.
        assertTrue(d.setState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}));
        assertEquals(Color.RED, centre(d));
        // a copy starts with the same visibility, and its changes stay its own
        ShapeAppearanceDrawable copy = (ShapeAppearanceDrawable) d.getConstantState().newDrawable();
        assertEquals(Color.RED, centre(copy));
        // Dropping pressed from the copy returns true and hides it, while the source drawable
        // keeps drawing red.
        assertTrue(copy.setState(new int[] {android.R.attr.state_enabled}));
        assertEquals(Color.TRANSPARENT, centre(copy));
        assertEquals(Color.RED, centre(d));
    }
}
