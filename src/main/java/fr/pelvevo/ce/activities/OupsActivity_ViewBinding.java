/*
 * Binds OupsActivity's icon, title and content fields to their views under a root view, and wires
 * the submit view's clicks to target.submit(). unbind() nulls those fields and removes the click
 * listener, and it may run only once.
 */
package fr.pelvevo.ce.activities;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.extras.ContentTextView;
import fr.pelvevo.ce.extras.TitleTextView;

public class OupsActivity_ViewBinding implements Unbinder {
  private OupsActivity target;

  private View viewSubmit;

  public OupsActivity_ViewBinding(OupsActivity target) {
    // Uses the window's decor view as root, so the lookups search the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  public OupsActivity_ViewBinding(final OupsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an exception naming the field when the view is absent or of
    // another type.
    target.icon = Utils.findRequiredViewAsType(source, R.id.oups_icon, "field 'icon'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.oups_title, "field 'title'", TitleTextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.oups_content, "field 'content'", ContentTextView.class);
    view = Utils.findRequiredView(source, R.id.oups_submit, "method 'submit'");
    viewSubmit = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap calls submit() at most
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.submit();
      }
    });
  }

  @Override
  public void unbind() {
    OupsActivity target = this.target;
    // A second unbind() throws, because the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.title = null;
    target.content = null;

    // Removing the listener stops the submit view from keeping a reference to the activity.
    viewSubmit.setOnClickListener(null);
    viewSubmit = null;
  }
}
