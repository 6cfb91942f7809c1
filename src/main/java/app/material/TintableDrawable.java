/*
 * Declares a drawable whose shape appearance model a caller can replace.
 */
package app.material;

import com.google.android.material.shape.ShapeAppearanceModel;

/** A drawable whose shape can be replaced. */
public interface TintableDrawable {

  void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel);
}
