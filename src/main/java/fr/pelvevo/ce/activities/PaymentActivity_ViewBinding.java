/*
 * Binds PaymentActivity's uiToolbar field to the R.id.toolbar view under a root view. unbind()
 * clears that field and may run only once.
 */
package fr.pelvevo.ce.activities;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fr.pelvevo.ce.R;

public class PaymentActivity_ViewBinding implements Unbinder {
  private PaymentActivity target;

  public PaymentActivity_ViewBinding(PaymentActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PaymentActivity_ViewBinding(PaymentActivity target, View source) {
    this.target = target;

    // Throws when the toolbar view is missing or is not a Toolbar, so the activity's
    // setSupportActionBar never gets null.
    target.uiToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'uiToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    PaymentActivity target = this.target;
    // Calling unbind() a second time throws, because the target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.uiToolbar = null;
  }
}
