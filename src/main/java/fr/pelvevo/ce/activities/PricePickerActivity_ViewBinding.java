/*
 * Binds PricePickerActivity's toolbar for ButterKnife and clears that reference on unbind.
 */
package fr.pelvevo.ce.activities;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fr.pelvevo.ce.R;

public class PricePickerActivity_ViewBinding implements Unbinder {
  private PricePickerActivity target;

  public PricePickerActivity_ViewBinding(PricePickerActivity target) {
    // The single-argument form searches the activity's whole window, through its decor view.
    this(target, target.getWindow().getDecorView());
  }

  public PricePickerActivity_ViewBinding(PricePickerActivity target, View source) {
    this.target = target;

    target.uiToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'uiToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    PricePickerActivity target = this.target;
    // Unbinding a second time throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.uiToolbar = null;
  }
}
