/*
 * Shows a full-screen result message whose icon, title and text come from intent extras, under the
 * keys held in the static fields. The style extra chooses the success or failure icon and the
 * result code sent back on submit. ButterKnife binds the views and the submit click through
 * OupsActivity_ViewBinding.
 */
package fr.pelvevo.ce.activities;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.extras.ContentTextView;
import fr.pelvevo.ce.extras.TitleTextView;

public class OupsActivity extends AppCompatActivity {
  /**
   * Callers must put the style extra as an OupsActivityStyle, and the title and content extras as
   * strings.
   */
  public static String EXTRA_KEY_STYLE = "style";
  public static String EXTRA_KEY_TITLE = "title";
  public static String EXTRA_KEY_CONTENT = "content";

  public enum OupsActivityStyle {
    ERROR, SUCCESS
  }

  @BindView(R.id.oups_icon)
  ImageView icon;

  @BindView(R.id.oups_title)
  TitleTextView title;

  @BindView(R.id.oups_content)
  ContentTextView content;

  OupsActivityStyle style;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_oups);
    ButterKnife.bind(this);

    // getExtras() must not be null here. A missing style extra leaves style null, which every
    // check below treats as not SUCCESS.
    style = (OupsActivityStyle) getIntent().getExtras().getSerializable(EXTRA_KEY_STYLE);
    title.setText(getIntent().getExtras().getString(EXTRA_KEY_TITLE));
    content.setText(getIntent().getExtras().getString(EXTRA_KEY_CONTENT));

    // Any style other than SUCCESS, null included, gets the failure icon.
    if(OupsActivityStyle.SUCCESS == style) {
      icon.setImageResource(R.drawable.success_big);
    } else {
      icon.setImageResource(R.drawable.failure_big);
    }
  }

  @OnClick(R.id.oups_submit)
  public void submit() {
    if(OupsActivityStyle.SUCCESS == style) {
      // Example: a caller that started this screen for a result gets RESULT_OK only when it passed
      // SUCCESS. ERROR or no style gives RESULT_CANCELED.
      setResult(RESULT_OK);
    } else {
      setResult(RESULT_CANCELED);
    }
    finish();
  }

  @Override
  public void onBackPressed() {
    // Back acts only in ERROR style. With SUCCESS or no style, super is not called and back does
    // nothing, so the submit button is the only way out.
    if(OupsActivityStyle.ERROR == style) {
      setResult(RESULT_CANCELED);
      finish();
    }
  }
}
