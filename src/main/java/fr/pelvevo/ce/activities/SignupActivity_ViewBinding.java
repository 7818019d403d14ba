/*
 * Wires SignupActivity's six form views and its signup button for ButterKnife. The constructor
 * looks up each view by id, casts it to the field's type and assigns it, then sets a debouncing
 * click listener on the button that calls submit. unbind nulls every field, detaches the listener
 * and drops the button reference; calling it a second time throws IllegalStateException. The
 * layout must contain every one of these ids with a matching view type.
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

public class SignupActivity_ViewBinding implements Unbinder {
  private SignupActivity target;

  /**
   * Kept only so unbind can detach the click listener.
   */
  private View viewSubmit;

  public SignupActivity_ViewBinding(SignupActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SignupActivity_ViewBinding(final SignupActivity target, View source) {
    this.target = target;

    View view;
    target.uiForm = Utils.findRequiredViewAsType(source, R.id.form, "field 'uiForm'", RelativeLayout.class);
    target.uiLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'uiLoader'", ProgressBar.class);
    target.uiFirstname = Utils.findRequiredViewAsType(source, R.id.firstname_edit_text, "field 'uiFirstname'", EditText.class);
    target.uiLastname = Utils.findRequiredViewAsType(source, R.id.lastname_edit_text, "field 'uiLastname'", EditText.class);
    target.uiEmail = Utils.findRequiredViewAsType(source, R.id.email_edit_text, "field 'uiEmail'", EditText.class);
    target.uiPassword = Utils.findRequiredViewAsType(source, R.id.password_edit_text, "field 'uiPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.signup_button, "method 'submit'");
    viewSubmit = view;
    // The debouncing listener ignores a repeated click arriving right after the first, so one tap
    // does not start two sign-up requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.submit();
      }
    });
  }

  @Override
  public void unbind() {
    SignupActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.uiForm = null;
    target.uiLoader = null;
    target.uiFirstname = null;
    target.uiLastname = null;
    target.uiEmail = null;
    target.uiPassword = null;

    viewSubmit.setOnClickListener(null);
    viewSubmit = null;
  }
}
