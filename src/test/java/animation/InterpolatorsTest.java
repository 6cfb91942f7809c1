/*
 * Checks that lerp extrapolates past its range while lerpInRange clamps, and that the two curves
 * bend opposite ways at the midpoint.
 */
package animation;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterpolatorsTest {

    @Test
    public void lerpExtrapolatesAndLerpInRangeClamps() {
        assertEquals(12.5f, Interpolators.lerp(10, 20, 0.25f), 0f);
        // A fraction of 1.5 goes past 20: 10 + 1.5 * 10 = 25.
        assertEquals(25f, Interpolators.lerp(10, 20, 1.5f), 0f);
        assertEquals(50f, Interpolators.lerpInRange(0, 100, 10, 20, 15), 1e-4f);
        // 5 lies below 10, so the result clamps to 0.
        assertEquals(0f, Interpolators.lerpInRange(0, 100, 10, 20, 5), 0f);
        assertEquals(100f, Interpolators.lerpInRange(0, 100, 10, 20, 25), 0f);
        assertTrue(Interpolators.fastOutSlowInInterpolator.getInterpolation(0.5f) > 0.5f);
        assertTrue(Interpolators.fastOutLinearInInterpolator.getInterpolation(0.5f) < 0.5f);
    }
}
