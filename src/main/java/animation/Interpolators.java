package animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Shared interpolators and linear interpolation helpers.
 */
public class Interpolators {
       /**
         * Linear interpolation between x and y given a, where a is between 0 and 1.
         */
        public static float lerp(float x, float y, float a) {
            // A outside 0..1 extrapolates past x or y; for example, lerp(10, 20, 0.25) returns
            // 12.5.
            return x + (a * (y - x));
        }
    
        /**
         * An interpolated output derived from the linear interpolation between outputLower and
         * outputUpper, using the fraction of input between inputLower and inputUpper.
         */
        public static float lerpInRange(float outputLower, float outputUpper, float inputLower,
                float inputUpper, float input) {
            // Inputs outside the input range clamp to the nearest output bound instead of
            // extrapolating.
            if (input < inputLower) return outputLower;
            if (input > inputUpper) return outputUpper;
    
            // Calculate what % the input is of the input range and apply that percent to the
            // output range.
            float inputOffset = input - inputLower;
            float inputRangeWidth = inputUpper - inputLower;
            // For example, inputs 10..20, input 15 and outputs 0..100 give 5 / 10 = 0.5, then 50.
            float progressRatio = inputOffset / inputRangeWidth;
            return lerp(outputLower, outputUpper, progressRatio);
        }

        /**
         * Linear interpolator.
         */
        public static final TimeInterpolator linearInterpolator = new LinearInterpolator();

        public static final TimeInterpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();

        public static final TimeInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();

        public static final TimeInterpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();

        /**
         * Decelerating interpolator.
         */
        public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

}
