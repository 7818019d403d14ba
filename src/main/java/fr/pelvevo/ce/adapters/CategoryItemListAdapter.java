/*
 * Renders each event category as a row with its title, a background chosen from the category id
 * and a "news" badge, and turns a tap into a selection. getView binds the row and hooks its click.
 * The click clears the selected flag on every other item of the shared list, marks the tapped one,
 * records it as read through User, then calls notifyDataSetChanged so all rows are rebound.
 * shouldDisplayBadgeForCategory compares the category's update time with the read time that User
 * returns for it.
 */
package fr.pelvevo.ce.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.core.Utils;
import fr.pelvevo.ce.extras.TitleTextView;
import fr.pelvevo.ce.models.CategoryItemList;
import fr.pelvevo.ce.models.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CategoryItemListAdapter extends ArrayAdapter<CategoryItemList> {
    /**
     * Holds the same list passed to the superclass, so selection flags changed through it are what
     * getItem returns on the next bind.
     */
    List<CategoryItemList>  listOfItemCategory = new ArrayList<>();
    private Context context;
    private Activity activity;

    public CategoryItemListAdapter(Context context, List<CategoryItemList> objects, Activity activity) {
        super(context, 0, objects);

        this.context = context;
        this.activity = activity;
        this.listOfItemCategory = objects;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        // re-use an existing view, if one is supplied.  That is, if the cell
        // the user sees is not brand new, we recycle a ViewHolder we have
        // already used.  This saves a name lookup.
        if (null == view)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.category_item_list_event, parent, false);
        }

        CategoryItemViewHolder holder = (CategoryItemViewHolder) view.getTag();
        final CategoryItemList category = getItem(position);

        if (null == holder)
        {
            // Create a set of view holders for the cell so we don't have to do name lookups over
            // and over again.  This is a standard Android optimization technique
            holder = new CategoryItemViewHolder();
            holder.list_item_category_text    = view.findViewById(R.id.list_item_category_text);
            holder.list_item_category_event = view.findViewById(R.id.list_item_category_event);
            holder.list_item_category_container = view.findViewById(R.id.list_item_category_container);
            holder.list_item_category_badge_news = view.findViewById(R.id.list_item_category_badge_news);

            view.setTag(holder);
        }


        String title = category.getTitle();
        // The Pelvevo branch capitalises only the first letter, e.g. "SPORT" becomes "Sport";
        // otherwise the whole title is upper-cased. The first form needs a title of at least one
        // character, since substring(0, 1) is taken.
        String titleDisplay = Utils.isPelvevo()?title.substring(0, 1).toUpperCase() + title.substring(1).toLowerCase():title.toUpperCase();
        holder.list_item_category_text.setText(titleDisplay);



        // The background is resolved on every bind rather than kept in the holder, because a
        // recycled row may now show a different category.
        Drawable res = context.getDrawable(getCategoryBackgroundId(category.getIdItemCategory()));

        holder.list_item_category_container.setBackground(res);


        // Both branches set the visibility, so a recycled row doesn't keep the badge of the
        // category it showed before.
        if(shouldDisplayBadgeForCategory(category)) {
            holder.list_item_category_badge_news.setVisibility(View.VISIBLE);
        } else {
            holder.list_item_category_badge_news.setVisibility(View.GONE);
        }

        holder.list_item_category_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Keeps a single selection: every other selected item is cleared before the tapped
                // one is set.
                for(int i = 0; i < listOfItemCategory.size(); i++)
                {
                    if(i != position && listOfItemCategory.get(i).isSelected())
                    {
                        listOfItemCategory.get(i).setIsSelected(false);
                    }
                }
                // Any exception from the lookup or from saving the read is printed and swallowed,
                // so notifyDataSetChanged below still runs.
                try {
                    CategoryItemList selectedCategory = listOfItemCategory.get(position);
                    selectedCategory.setIsSelected(true);
                    User.saveCategoryRead(v.getContext(), selectedCategory.getIdItemCategory());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // Rebinding every row refreshes the selection and runs
                // shouldDisplayBadgeForCategory again now that the read has been saved.
                notifyDataSetChanged();
            }
        });
        return view;
    }

    /**
     * The checks run in order and the first match decides. No events, id 0 or no update time hide
     * the badge. A category with no read time shows it. Otherwise it shows only when the update is
     * strictly later than the last read, so an update made before the last read, or at the same
     * instant, shows none.
     */
    private boolean shouldDisplayBadgeForCategory(CategoryItemList category) {
        if(category.getNumberOfEvents() == 0) {
            return false;
        }

        int idCategory = category.getIdItemCategory();
        if(idCategory == 0) {
            return false;
        }

        Date updatedAt = category.getUpdatedAt();
        if(updatedAt == null) {
            return false;
        }

        Date readAt = User.categoryReadAt(context, idCategory);
        if(readAt == null) {
            return true;
        }

        return updatedAt.after(readAt);
    }

    public class CategoryItemViewHolder
    {
        public TitleTextView    list_item_category_text;
        public RelativeLayout   list_item_category_event;
        public LinearLayoutCompat list_item_category_container;
        public LinearLayoutCompat list_item_category_badge_news;
    }

    /**
     * Maps ids 0 to 10 to one drawable each. Any other id, negatives included, gets the same
     * drawable as id 6.
     */
    private int getCategoryBackgroundId(int idItemCategory)
    {
        if(idItemCategory == 0)
        {
            return R.drawable.category_tous;
        }
        else if(idItemCategory == 1)
        {
            return R.drawable.category_sport;
        }
        else if(idItemCategory == 2)
        {
            return R.drawable.category_culture;
        }
        else if(idItemCategory == 3)
        {
            return R.drawable.category_soirees;
        }
        else if(idItemCategory == 4)
        {
            return R.drawable.category_voyages;
        }
        else if(idItemCategory == 5)
        {
            return R.drawable.category_gastronomie;
        }
        else if(idItemCategory == 6)
        {
            return R.drawable.category_autres;
        }
        else if(idItemCategory == 7)
        {
            return R.drawable.category_cadeaux;
        }
        else if(idItemCategory == 8)
        {
            return R.drawable.category_bons_plans;
        }
        else if(idItemCategory == 9)
        {
            return R.drawable.category_immobilier;
        }
        else if(idItemCategory == 10)
        {
            return R.drawable.category_achats_groupes;
        }
        else // Je dois avoir une autre valeur
        {
            return R.drawable.category_autres;
        }

    }

}
