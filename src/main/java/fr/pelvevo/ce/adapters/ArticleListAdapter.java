package fr.pelvevo.ce.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.activities.ArticleActivity;
import fr.pelvevo.ce.core.Utils;
import fr.pelvevo.ce.models.Article;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Shows one row per article with its picture, title and, outside the Pelvevo branch, its creation
 * date. Tapping a row opens ArticleActivity with that article.
 */
public class ArticleListAdapter extends ArrayAdapter<Article> {

    private Context context;
    private Activity activity;

    public ArticleListAdapter(Context context, List<Article> objects, Activity activity) {
        super(context, 0, objects);

        this.context = context;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // re-use an existing view, if one is supplied.  That is, if the cell
        // the user sees is not brand new, we recycle a ViewHolder we have
        // already used.  This saves a name lookup.
        if (null == view)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.article_list_item, parent, false);
        }

        // A recycled view already carries the holder set on its first use. A freshly inflated view
        // has no tag yet and gets one below.
        ArticleViewHolder holder = (ArticleViewHolder) view.getTag();
        final Article article = getItem(position);

        if (null == holder)
        {
            // Create a set of view holders for the cell so we don't have to do name lookups over
            // and over again.  This is a standard Android optimization technique
            holder = new ArticleViewHolder();
            holder.uiContent      = view.findViewById(R.id.article_item_content);
            holder.uiPhoto        = view.findViewById(R.id.article_item_image);
            holder.uiLayout       = view.findViewById(R.id.article_list_item_linear_layout);
            holder.uiPin          =  view.findViewById(R.id.article_pin);

            view.setTag(holder);
        }


        Spanned strText;
        // The Pelvevo branch shows only the bold title. The other branch adds the creation date on
        // a second line.
        if (Utils.isPelvevo())
        {
            strText = Html.fromHtml(String.format("<b>%s</b>", article.title));
            holder.uiContent.setText(strText);
        }
        else
        {
            // Day and month names follow the device locale: weekday name, two-digit day, full
            // month name and four-digit year.
            SimpleDateFormat spDate = new SimpleDateFormat("EEEE dd MMMM yyyy");
            String formattedDate = spDate.format(article.createdAt);
            strText = Html.fromHtml(String.format("<b>%s</b><br>%s", article.title, formattedDate));
            holder.uiContent.setText(strText);
        }

        Picasso.get().load(article.urlPicture).into(holder.uiPhoto);

        // INVISIBLE rather than GONE keeps the pin's space, so titles stay aligned whether or not
        // the article is pinned.
        holder.uiPin.setVisibility(article.isPinned() ? View.VISIBLE : View.INVISIBLE);

        // A new listener is set on every bind so a recycled row opens the article it now shows,
        // not the one it held before.
        holder.uiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ArticleActivity.class);
                intent.putExtra("article", article);
                context.startActivity(intent);
            }
        });

        return view;
    }

    public class ArticleViewHolder
    {
        public TextView        uiContent;
        public ImageView       uiPhoto;
        public LinearLayout    uiLayout;
        public View    uiPin;
    }
}
