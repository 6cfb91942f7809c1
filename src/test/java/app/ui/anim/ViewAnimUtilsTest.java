/*
 * Tests ViewAnimUtils.expand and collapse on views measured inside a FrameLayout 200 pixels wide.
 * Each test advances the main looper by 300 ms so the animations finish. The first test checks the
 * starting height, the end state and the callback count, including a second call on a view that
 * has already finished. The second checks that collapsing a wrapping LinearLayout starts from its
 * height measured at the parent's width.
 */
package app.ui.anim;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewAnimUtilsTest {

    @Test
    public void expandAndCollapseAnimateTheHeightAndSkipWhenDone() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView view = new TextView(parent.getContext());
        view.setText("some text");
        view.setVisibility(View.GONE);
        parent.addView(view, new FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height spec of 0 is UNSPECIFIED with size 0, so the height is left free and the width
        // is fixed at 200.
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), 0);
        // A one-element array lets the lambdas increment a counter they capture.
        int[] ended = {0};

        ViewAnimUtils.expand(view, () -> ended[0]++);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Expand makes the view visible at once and starts its height at 1, not 0. The callback
        // waits for the end.
        assertEquals(1, view.getLayoutParams().height);
        assertEquals(0, ended[0]);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // At the end the height is WRAP_CONTENT again, and the callback has run once.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.getLayoutParams().height);
        ViewAnimUtils.expand(view, () -> ended[0]++);
        // Expanding a view that is already expanded only runs the callback, raising the count from
        // 1 to 2.
        assertEquals(2, ended[0]);

        ViewAnimUtils.collapse(view, () -> ended[0]++);
        // Collapse starts from the view's current height, which is more than 1.
        assertTrue(view.getLayoutParams().height > 1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, view.getVisibility());
        // At the end the view is GONE with height 0. The repeat call below only runs the callback,
        // bringing the count to 4.
        assertEquals(0, view.getLayoutParams().height);
        ViewAnimUtils.collapse(view, () -> ended[0]++);
        assertEquals(4, ended[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // lays text out at real widths
    public void collapseOfALayoutStartsFromItsHeightAtTheParentsWidth() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        LinearLayout layout = new LinearLayout(parent.getContext());
        TextView text = new TextView(parent.getContext());
        text.setText("a long line of text that wraps onto several lines at this width ".repeat(4));
        layout.addView(text);
        parent.addView(layout, new FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), 0);
        // The text wraps onto several lines at 200 pixels, so this measured height is the one the
        // collapse must start from.
        int height = layout.getMeasuredHeight();

        ViewAnimUtils.collapse(layout, null);
        // Collapse sets the layout height to that starting value right away, before any frame
        // runs.
        assertEquals(height, layout.getLayoutParams().height);
    }
}
