/*
 * Shows, hides, collapses and expands views, animating the collapse and expand by driving the
 * layout height with a ValueAnimator. collapse and expand first measure the view's natural height
 * at its parent's width, then animate between that height and zero or one pixel. When the
 * animation ends, the view is set to GONE, or its height goes back to WRAP_CONTENT, and only then
 * does the caller's end action run. The view's parent must already be measured, because
 * measurement borrows its width.
 */
package app.ui.anim;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

class ViewAnimUtils {

    /**
     * A view that is already GONE is not animated; the end action runs at once, so callers can
     * rely on it in both cases.
     */
    static void collapse(final View view, @Nullable final Runnable endAction) {
        if (view.getVisibility() == View.GONE) {
            if (endAction != null)
                endAction.run();

            return;
        }

        var heightStart = measureHeight(view);
        // Animates from the current full height down to 0; the view stays VISIBLE until the end,
        // when it becomes GONE.
        final var animator = createHeightAnimator(view, heightStart, 0, () -> hideAfterAnimation(view, endAction));
        animator.start();
    }

    static void expand(final View view, @Nullable final Runnable endAction) {
        if (view.getVisibility() == View.VISIBLE) {
            if (endAction != null)
                endAction.run();

            return;
        }

        var heightEnd = measureHeight(view);

        // Setting the height to 1 before making the view visible stops it from drawing one frame
        // at full height before the animation starts.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);

        // After the animation, the height returns to WRAP_CONTENT so that later content changes
        // can resize the view.
        final var animator = createHeightAnimator(view, 1, heightEnd, () -> resetHeightAfterAnimation(view, endAction));
        animator.start();
    }

    static int dpToPx(int dp) {
        // Uses the system display density and truncates; for example, 10 dp at density 2.75 gives
        // 27 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private static ValueAnimator createHeightAnimator(final View view, int start, int end, Runnable endAction) {
        ValueAnimator heightAnimator = ValueAnimator.ofInt(start, end);

        heightAnimator.addUpdateListener(animation -> applyAnimatedHeight(view, animation));

        heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                endAction.run();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });

        // Each expand and collapse lasts 200 ms, easing in and out.
        heightAnimator.setDuration(200);
        heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        return heightAnimator;
    }

    // Lays the text out at the parent's width to get its full height.
    private static int measureTextHeight(TextView view) {
        // A parent width of zero, for a parent not yet measured, yields the wrong height.
        final var parentWidth = ((View) view.getParent()).getMeasuredWidth();
        final var face = view.getTypeface();
        final var sizePixels = view.getTextSize();
        final var padding = view.getPaddingLeft();
        final var text = view.getText();

        TextPaint p = new TextPaint();
        p.setAntiAlias(true);
        p.setTypeface(face);
        p.setTextSize(sizePixels);

        final var lyt = new StaticLayout(text, p, parentWidth, Layout.Alignment.ALIGN_NORMAL,
                1, padding, padding != 0);

        return lyt.getHeight();
    }

    private static void hideAfterAnimation(View view, @Nullable Runnable endAction) {
        view.setVisibility(View.GONE);

        if (endAction != null)
            endAction.run();
    }

    private static void resetHeightAfterAnimation(View view, @Nullable Runnable endAction) {
        view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (endAction != null)
            endAction.run();
    }

    private static void applyAnimatedHeight(View view, ValueAnimator animation) {
        // Changing the layout params alone does nothing on screen; requestLayout makes each
        // frame's height take effect.
        view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
        view.requestLayout();
    }

    /**
     * Changes visibility at once with no animation; the layout height is left as it is.
     */
    static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static int measureHeight(View view) {
        // Buttons are excluded from text measurement, even though they are TextViews, and go
        // through the general measure pass.
        if (view instanceof TextView && !(view instanceof Button))
            return measureTextHeight((TextView) view);
        else {
            // Measures at exactly the parent's width with unlimited height, so the result is the
            // view's natural height at full width.
            view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            return view.getMeasuredHeight();
        }
    }
}
