/*
 * Draws a MaterialShapeDrawable only while the current state set calls for a highlight, as judged
 * by RippleUtils on each state change. Bounds, state, alpha, tint, filter and shape changes are
 * passed to the inner drawable held in ShapeDrawableState. That state object also serves as this
 * drawable's ConstantState, so newDrawable and mutate give each copy its own inner drawable and
 * visibility flag.
 */
package app.shape;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;

import app.material.TintableDrawable;
import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * Paints its MaterialShapeDrawable only while the drawable state says to draw. Alpha, tint, filter
 * and shape calls all go to that inner state.
 */
public class ShapeAppearanceDrawable extends Drawable implements TintableDrawable, TintAwareDrawable {

  private ShapeDrawableState state;

  static final class ShapeDrawableState extends Drawable.ConstantState {
    MaterialShapeDrawable shapeState;
    /**
     * Starts false, so nothing is drawn until an onStateChange call reports a state that should
     * draw.
     */
    boolean visible;

    public ShapeDrawableState(MaterialShapeDrawable state) {
      this.shapeState = state;
      visible = false;
    }

    @Override
    public int getChangingConfigurations() {
      return 0;
    }

    @Override
    public ShapeAppearanceDrawable newDrawable() {
      // Goes through the copy constructor, so drawables made from one constant state never share
      // an inner MaterialShapeDrawable.
      return new ShapeAppearanceDrawable(new ShapeDrawableState(this));
    }

    /**
     * Copy constructor to provide for creating a new drawable from an existing one.
     */
    public ShapeDrawableState(ShapeDrawableState orig) {
      // Takes a new drawable from the inner state's constant state, so the copy does not share its
      // MaterialShapeDrawable with the original.
      this.shapeState = (MaterialShapeDrawable) orig.shapeState.getConstantState().newDrawable();
      this.visible = orig.visible;
    }
  }


  public ShapeAppearanceDrawable(ShapeAppearanceModel shapeAppearanceModel) {
    this(new ShapeDrawableState(new MaterialShapeDrawable(shapeAppearanceModel)));
  }

  private ShapeAppearanceDrawable(ShapeDrawableState state) {
    this.state = state;
  }

  /**
   * Make a mutable instance of this ShapeAppearanceDrawable.
   */
  @Override
  public ShapeAppearanceDrawable mutate() {
    // Every call swaps in a fresh copy of the state, so later tint or shape calls affect only this
    // instance.
    state = new ShapeDrawableState(state);
    return this;
  }

  @Override
  public void draw(Canvas canvas) {
    if (state.visible) {
      state.shapeState.draw(canvas);
    }
  }

  @Override
  public Drawable.ConstantState getConstantState() {
    return state;
  }

  @Override
  public int getOpacity() {
    return state.shapeState.getOpacity();
  }

  @Override
  public boolean isStateful() {
    // Returning true makes the framework pass state changes in; without that, visible would never
    // leave false.
    return true;
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    // The inner drawable paints within its own bounds, so they are kept equal to this drawable's
    // bounds.
    state.shapeState.setBounds(bounds);
  }

  @Override
  protected boolean onStateChange(int[] state) {
    boolean stateChanged = super.onStateChange(state);
    // Both the superclass result and the inner drawable's result are combined, so either change
    // counts as a change.
    stateChanged |= this.state.shapeState.setState(state);
    boolean vis = RippleUtils.shouldDrawRippleCompat(state);
    if (this.state.visible != vis) {
      // For example, if a new state set calls for drawing while visible is false, the flag flips
      // and true is returned, so the view redraws.
      this.state.visible = vis;
      stateChanged = true;
    }

    return stateChanged;
  }

  @Override
  public void setAlpha(int alpha) {
    state.shapeState.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    state.shapeState.setColorFilter(colorFilter);
  }

  @Override
  public void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel) {
    state.shapeState.setShapeAppearanceModel(shapeAppearanceModel);
  }

  @Override
  public void setTint(int tintColor) {
    state.shapeState.setTint(tintColor);
  }

  @Override
  public void setTintList(ColorStateList tint) {
    state.shapeState.setTintList(tint);
  }

  @Override
  public void setTintMode(PorterDuff.Mode tintMode) {
    state.shapeState.setTintMode(tintMode);
  }
}
