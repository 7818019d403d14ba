package fr.pelvevo.ce.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.core.Utils;
import fr.pelvevo.ce.models.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists categories with an opt-in toggle. Tapping a row flips the flag, saves it and redraws the
 * list.
 */
public class CategoryAdapter extends ArrayAdapter<Category> {
    List<Category> categories = new ArrayList<>();
    private Context context;
    private Activity activity;

    public CategoryAdapter(Context context, List<Category> objects, Activity activity) {
        super(context, 0, objects);

        this.context = context;
        this.activity = activity;
        // This is the same list given to the super constructor, so categories.get(position) and
        // getItem(position) return the same object.
        this.categories = objects;

    }
    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        // re-use an existing view, if one is supplied.  That is, if the cell
        // the user sees is not brand new, we recycle a ViewHolder we have
        // already used.  This saves a name lookup.
        if (null == view)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_category_item, parent, false);
        }

        CategoryViewHolder holder = (CategoryViewHolder) view.getTag();
        final Category category = getItem(position);

        if (null == holder)
        {
            // Create a set of view holders for the cell so we don't have to do name lookups over
            // and over again.  This is a standard Android optimization technique
            holder = new CategoryViewHolder();
            holder.category_name_text    = view.findViewById(R.id.category_name_text);
            holder.category_check_image = view.findViewById(R.id.category_check_image);
            holder.category_view_linear_layout = view.findViewById(R.id.category_view_linear_layout);

            view.setTag(holder);
        }

        // Both branches set the icon and the alpha, so a recycled row never keeps the previous
        // category's state. Opted-out names are dimmed to half opacity.
        if(category.optin){
            holder.category_check_image.setImageResource(R.drawable.picto_settings_on);
            holder.category_name_text.setAlpha(1);
        }else{
            holder.category_check_image.setImageResource(R.drawable.picto_settings_off);
            holder.category_name_text.setAlpha(0.5f);
        }

        String title = category.title;
        // The Pelvevo branch capitalises only the first letter, e.g. "SPORTS" becomes "Sports".
        // Otherwise the whole title is upper-cased. The first form expects a non-empty title.
        String titleDisplay = Utils.isPelvevo()?title.substring(0, 1).toUpperCase() + title.substring(1).toLowerCase():title.toUpperCase();
        holder.category_name_text.setText(titleDisplay);



        holder.category_view_linear_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categories.get(position).optin = !categories.get(position).optin;
                category.saveAsync(context, null);
                // The toast appears as soon as the save starts, without waiting for it to finish,
                // since no callback is passed.
                Toast.makeText(context, "Enregistré", Toast.LENGTH_SHORT).show();
                // Redraws so the icon and alpha reflect the flipped flag.
                notifyDataSetChanged();
            }
        });

        return view;
    }

    public class CategoryViewHolder
    {
        public TextView category_name_text;
        public ImageView category_check_image;
        public LinearLayout category_view_linear_layout;
    }

}
