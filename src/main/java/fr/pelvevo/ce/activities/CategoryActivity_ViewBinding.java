/*
 * Binds CategoryActivity's event ListView and toolbar fields by id under a source view, and nulls
 * them again in unbind. The one-argument constructor uses the window's decor view as the source.
 */
package fr.pelvevo.ce.activities;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fr.pelvevo.ce.R;

public class CategoryActivity_ViewBinding implements Unbinder {
    private CategoryActivity target;

    public CategoryActivity_ViewBinding(CategoryActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public CategoryActivity_ViewBinding(CategoryActivity target, View source) {
        this.target = target;

        // Throws if either id is missing or the found view is not of the expected type, naming the
        // field in the message.
        target.uiEvents = Utils.findRequiredViewAsType(source, R.id.category_event_list, "field 'uiEvents'", ListView.class);
        target.uiToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'uiToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        CategoryActivity target = this.target;
        // The target is nulled on the first unbind, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.uiEvents = null;
        target.uiToolbar = null;
    }
}
