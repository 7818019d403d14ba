/*
 * Wires AccountActivationActivity to its layout: it fills the three view fields from ids found
 * under a source view and routes taps on the submit button to submit(). unbind clears those fields
 * and the listener, and a second call throws. The one-argument constructor uses the window's decor
 * view as the source.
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

public class AccountActivationActivity_ViewBinding implements Unbinder {
    /**
     * Becomes null after unbind, which is how a repeated unbind is detected.
     */
    private AccountActivationActivity target;

    /**
     * Kept only so unbind can detach the click listener from the submit button.
     */
    private View viewSubmit;

    public AccountActivationActivity_ViewBinding(AccountActivationActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public AccountActivationActivity_ViewBinding(final AccountActivationActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is absent or the view has another type, and the
        // message names the field.
        target.uiForm = Utils.findRequiredViewAsType(source, R.id.form, "field 'uiForm'", RelativeLayout.class);
        target.uiLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'uiLoader'", ProgressBar.class);
        target.uiCode = Utils.findRequiredViewAsType(source, R.id.code, "field 'uiCode'", EditText.class);
        view = Utils.findRequiredView(source, R.id.submit_button, "method 'submit'");
        viewSubmit = view;
        // The debouncing listener ignores further clicks until its next main-thread post
        // re-enables it, so a fast double tap calls submit once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.submit();
            }
        });
    }

    @Override
    public void unbind() {
        AccountActivationActivity target = this.target;
        // Unbinding twice throws rather than failing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.uiForm = null;
        target.uiLoader = null;
        target.uiCode = null;

        // Removing the listener drops the button's reference to the activity through the anonymous
        // listener.
        viewSubmit.setOnClickListener(null);
        viewSubmit = null;
    }
}
