/*
 * Wires AgreementActivity to its layout. It looks up the WebView, the loader, the accept button
 * and the toolbar under a source view, and sends taps on the button to submit(). unbind nulls
 * those fields and detaches the listener, and it throws if called twice.
 */
package fr.pelvevo.ce.activities;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import fr.pelvevo.ce.R;

public class AgreementActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which marks the bindings as cleared.
     */
    private AgreementActivity target;

    private View viewSubmit;

    public AgreementActivity_ViewBinding(AgreementActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public AgreementActivity_ViewBinding(final AgreementActivity target, View source) {
        this.target = target;

        View view;
        target.uiWebview = Utils.findRequiredViewAsType(source, R.id.agreement_webview, "field 'uiWebview'", WebView.class);
        // The loader is bound as a plain View, so no type check is made.
        target.uiLoader = Utils.findRequiredView(source, R.id.agreement_loader, "field 'uiLoader'");
        // A single lookup serves both the uiSubmit field and the click binding; castView then
        // checks that the view is a Button.
        view = Utils.findRequiredView(source, R.id.agreement_submit, "field 'uiSubmit' and method 'submit'");
        target.uiSubmit = Utils.castView(view, R.id.agreement_submit, "field 'uiSubmit'", Button.class);
        viewSubmit = view;
        // The debounced listener drops repeat taps until the main thread's next post, which limits
        // duplicate submit calls.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.submit();
            }
        });
        // findRequiredViewAsType throws if the toolbar id is missing or is not a Toolbar.
        target.uiToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'uiToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        AgreementActivity target = this.target;
        // A second unbind throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.uiWebview = null;
        target.uiLoader = null;
        target.uiSubmit = null;
        target.uiToolbar = null;

        // Detaching the listener releases the button's hold on the activity.
        viewSubmit.setOnClickListener(null);
        viewSubmit = null;
    }
}
