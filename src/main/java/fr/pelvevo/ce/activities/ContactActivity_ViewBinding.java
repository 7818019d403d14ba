/*
 * Binds ContactActivity's three view fields by id and wires the submit button to submit(). The
 * one-argument constructor binds against the window's decor view, so the content view must already
 * be set. unbind() clears the fields and the button listener, and a second call throws.
 */
package fr.pelvevo.ce.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import fr.pelvevo.ce.R;

public class ContactActivity_ViewBinding implements Unbinder {
  private ContactActivity target;

  private View viewSubmit;

  public ContactActivity_ViewBinding(ContactActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ContactActivity_ViewBinding(final ContactActivity target, View source) {
    this.target = target;

    View view;
    target.uiProgressBar = Utils.findRequiredViewAsType(source, R.id.loader, "field 'uiProgressBar'", ProgressBar.class);
    target.uiContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'uiContainer'", RelativeLayout.class);
    target.uiInput = Utils.findRequiredViewAsType(source, R.id.contact_message_input, "field 'uiInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.contact_submit_button, "method 'submit'");
    viewSubmit = view;
    // DebouncingOnClickListener ignores rapid repeat taps, so a double tap does not send the
    // message twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.submit();
      }
    });
  }

  @Override
  public void unbind() {
    ContactActivity target = this.target;
    // The target is nulled before the fields are cleared, so any later unbind hits this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.uiProgressBar = null;
    target.uiContainer = null;
    target.uiInput = null;

    viewSubmit.setOnClickListener(null);
    viewSubmit = null;
  }
}
