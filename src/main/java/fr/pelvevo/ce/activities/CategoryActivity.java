/*
 * Lists the events of one category. The title and the events arrive in the intent, the events as
 * an ArrayList of JSON strings. Each string is parsed into an Event and shown through
 * EventItemAdapter in a ListView. The toolbar's up arrow closes the screen.
 */
package fr.pelvevo.ce.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.adapters.EventItemAdapter;
import fr.pelvevo.ce.models.Event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends AppCompatActivity {

    String screenTitle;
    EventItemAdapter eventItemAdapter;
    @BindView(R.id.toolbar)
    Toolbar uiToolbar;
    @BindView(R.id.category_event_list)
    ListView uiEvents;
    List<Event> events = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        ButterKnife.bind(this);
        setSupportActionBar(uiToolbar);

        // Enables the up arrow, whose android.R.id.home click is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.bindIntent();
    }

    private void bindIntent() {
        Intent intent = this.getIntent();
        this.screenTitle = intent.getStringExtra("title");
        this.uiToolbar.setTitle(this.screenTitle);
        setSupportActionBar(this.uiToolbar);
        // The intent must carry the "events" list; a null list would fail in the loop below.
        ArrayList<String> eventsAsStringJson  = intent.getStringArrayListExtra("events");
        this.events = this.eventsFromJsonArrayString(eventsAsStringJson);
        this.eventItemAdapter  = new EventItemAdapter(this, this.events, this);
        this.uiEvents.setAdapter(this.eventItemAdapter);
    }

    /**
     * Strings that fail to parse are skipped and the rest keep their order: three strings with the
     * second malformed give two events, the first and the third.
     */
    private ArrayList<Event> eventsFromJsonArrayString(ArrayList<String> arrayList) {
        ArrayList<Event> events = new ArrayList<>();
        for (String eventString:arrayList
             ) {
            try {
                JSONObject jsonObject = new JSONObject(eventString);
                Event event = new Event(jsonObject);
                events.add(event);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return events;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up arrow simply finishes the screen; all other items fall through to the default
            // handling.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
