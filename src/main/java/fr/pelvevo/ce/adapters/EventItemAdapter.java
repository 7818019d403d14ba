/*
 * Fills each event row with its title, start date or time, price caption and picture, and opens
 * EventActivity with the tapped event. getView inflates a row on first use and caches its child
 * views in an EventViewHolder kept as the view's tag. It then rebinds every field on each call, so
 * a recycled row never shows the event it held before. The price caption can carry a current price
 * and a struck-through initial price, separated by '#'.
 */
package fr.pelvevo.ce.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.activities.EventActivity;
import fr.pelvevo.ce.extras.ContentTextView;
import fr.pelvevo.ce.extras.TitleTextView;
import fr.pelvevo.ce.models.Event;

import java.text.SimpleDateFormat;
import java.util.List;

public class EventItemAdapter extends ArrayAdapter<Event> {

    private Context context;
    private Activity activity;

    public EventItemAdapter(Context context, List<Event> objects, Activity activity) {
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
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_event_item, parent, false);
        }

        EventViewHolder holder = (EventViewHolder) view.getTag();
        final Event event = getItem(position);

        if (null == holder)
        {
            // Create a set of view holders for the cell so we don't have to do name lookups over
            // and over again.  This is a standard Android optimization technique
            holder = new EventViewHolder();
            holder.list_event_item_linear_layout    = view.findViewById(R.id.list_event_item_linear_layout);
            holder.list_event_item_caption_container = view.findViewById(R.id.list_event_item_caption_container);
            holder.event_item_image        = view.findViewById(R.id.event_item_image);
            holder.list_event_item_date_text =   view.findViewById(R.id.list_event_item_date_text);
            holder.list_event_item_title_text =   view.findViewById(R.id.list_event_item_title_text);
            holder.list_event_item_price_text =   view.findViewById(R.id.list_event_item_price_text);
            holder.list_event_item_price_initial_text = view.findViewById(R.id.list_event_item_price_initial_text);
            holder.list_event_item_price_initial_space = view.findViewById(R.id.list_event_item_price_initial_space);

            view.setTag(holder);
        }

        holder.list_event_item_title_text.setText(event.titleEvent);
        // Clears text left over from a recycled row before the date logic decides what to show.
        holder.list_event_item_date_text.setText("");
        String textDescription = null;
        // The three checks run in sequence and each later one overwrites the earlier result. A
        // full start date-time therefore wins, then a time alone, then a date alone; with none of
        // them the date line is hidden.
        if(event.startDate != null)
        {
            SimpleDateFormat spDate = new SimpleDateFormat("dd MMMM yyyy");
            textDescription = spDate.format(event.startDate);
        } // Date seul
        if(event.startTime != null) {
            // 'h' is a literal and H has no leading zero, so 9:05 becomes "9h05".
            SimpleDateFormat spDate = new SimpleDateFormat("H'h'mm");
            textDescription = spDate.format(event.startTime);
        } // heure seule
        if(event.getStartDateTime() != null) {
            // A start at 20:30 gives the date followed by "à 20h30"; the month name follows the
            // default locale.
            SimpleDateFormat spDate = new SimpleDateFormat("dd MMMM yyyy 'à' H'h'mm");
            textDescription = spDate.format(event.getStartDateTime());
        } // Date + heure
        if (textDescription != null) {
            holder.list_event_item_date_text.setText(textDescription);
            holder.list_event_item_date_text.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.list_event_item_date_text.setVisibility(View.GONE);
        }

        // A null caption and an empty caption both hide the whole price block.
        if(event.priceCaption != null && !event.priceCaption.isEmpty())
        {
            holder.list_event_item_caption_container.setVisibility(View.VISIBLE);
            int index = event.priceCaption.indexOf("#");
            if(index != -1)
            {
                // The current price stops one character before '#', which drops a separating
                // space. In "10 € #15 €" the '#' is at index 5, giving "10 €" and "15 €". A '#' as
                // the first character makes the end index -1, and substring throws.
                String currentPrice = event.priceCaption.substring(0, index-1);
                String initialPrice = event.priceCaption.substring(index + 1);
                holder.list_event_item_price_text.setText(currentPrice);
                holder.list_event_item_price_initial_text.setText(initialPrice);
                holder.list_event_item_price_initial_text.setVisibility(View.VISIBLE);
                holder.list_event_item_price_initial_space.setVisibility(View.VISIBLE);
                // ORing in the strike-through flag keeps the view's other paint flags.
                holder.list_event_item_price_initial_text.setPaintFlags(holder.list_event_item_price_initial_text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else
            {
                // Without '#', the whole caption is the price, and the initial-price views are
                // hidden so a recycled row doesn't keep them.
                holder.list_event_item_price_text.setText(event.priceCaption);
                holder.list_event_item_price_initial_text.setVisibility(View.GONE);
                holder.list_event_item_price_initial_space.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.list_event_item_caption_container.setVisibility(View.GONE);
        }



        // Picasso loads the picture asynchronously into the cached ImageView.
        Picasso.get().load(event.urlPicture).into(holder.event_item_image);

        holder.list_event_item_linear_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built with the application context but started from the adapter's
                // context. The event travels as the "event" extra, so Event must be a type
                // putExtra accepts.
                Intent intent = new Intent(context.getApplicationContext(), EventActivity.class);
                intent.putExtra("event", event);
                context.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * One instance per inflated row, stored as the view's tag. list_event_item_price_initial_space
     * is a text view that is shown or hidden together with the initial price.
     */
    public class EventViewHolder
    {
        public TitleTextView   list_event_item_title_text;
        public ContentTextView list_event_item_date_text;
        public ImageView       event_item_image;
        public LinearLayout    list_event_item_linear_layout;
        public LinearLayout    list_event_item_caption_container;
        public TitleTextView list_event_item_price_text;
        public TitleTextView list_event_item_price_initial_text;
        public TitleTextView list_event_item_price_initial_space;
    }
}
