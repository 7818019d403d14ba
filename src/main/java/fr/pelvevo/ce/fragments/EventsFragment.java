/*
 * Shows the catalogue of events as a list of categories plus a search view that filters events,
 * all loaded from one catalogue request. onCreateView builds adapters over the fragment's own
 * lists, then posts an initial load that turns on the swipe spinner and calls fetchDataAsync; a
 * pull-to-refresh calls fetchDataAsync again. A successful response replaces categories, allEvents
 * and filteredEvents on the UI thread, and a failure shows the joined errors in a toast. Typed
 * search text and category taps both rebuild filteredEvents from allEvents; a category tap also
 * opens CategoryActivity with the matching events. The public showSearchBar and showCategoriesBar
 * toggle between the two views and rely on the fields that onCreateView sets.
 */
package fr.pelvevo.ce.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.activities.CategoryActivity;
import fr.pelvevo.ce.adapters.CategoryItemListAdapter;
import fr.pelvevo.ce.adapters.EventItemAdapter;
import fr.pelvevo.ce.models.Category;
import fr.pelvevo.ce.models.CategoryItemList;
import fr.pelvevo.ce.models.Event;

import java.util.ArrayList;
import java.util.List;

public class EventsFragment extends Fragment implements CategoryItemList.CategoryItemListListener {

    /**
     * Host activity captured in onCreateView and used for system services, UI-thread posting and
     * starting activities, so it is null before the view is created.
     */
    Context context;

    View view;

    ListView uiCategories;

    ListView uiEvents;

    LinearLayout uiSearchBar;

    EditText uiSearchInput;

    private SwipeRefreshLayout uiSwipeContainer;

    CategoryItemListAdapter categoryItemListAdapter;

    EventItemAdapter eventItemAdapter;

    /**
     * Rows of the categories list; the adapter holds this same list, so it is cleared and refilled
     * in place rather than reassigned.
     */
    List<CategoryItemList> categories = new ArrayList<>();

    /**
     * Every event from the last successful fetch; both the search filter and the category filter
     * read from it.
     */
    List<Event> allEvents = new ArrayList<>();

    /**
     * Backing list of eventItemAdapter; each filter empties and refills it in place, then notifies
     * the adapter.
     */
    List<Event> filteredEvents = new ArrayList<>();

    public EventsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_events, container, false);
        this.context = getActivity();

        initializeFields( view );

        // The adapter keeps a reference to categories, so later in-place refills appear after
        // notifyDataSetChanged.
        categoryItemListAdapter = new CategoryItemListAdapter(getActivity(), categories, getActivity() );
        uiCategories.setAdapter(categoryItemListAdapter);

        uiSwipeContainer.setColorSchemeResources(
                R.color.blue_action_bar,
                R.color.yellow,
                R.color.red_connection);

        uiSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchDataAsync();
            }
        });

        eventItemAdapter = new EventItemAdapter(getActivity(), filteredEvents, getActivity() );
        uiEvents.setAdapter(eventItemAdapter);

        // trigger async download
        uiSwipeContainer.post(new Runnable() {
            @Override
            public void run() {
                // set init loading message
                uiSwipeContainer.setRefreshing(true);
                // Runs inside the posted runnable, after the spinner is switched on; the fetch
                // callback switches it off on success and on failure.
                fetchDataAsync();
            }
        });

        return view;
    }

    private void initializeFields(View view){
        setHasOptionsMenu(true); // needed to show menu

        uiSearchBar = view.findViewById(R.id.fragment_event_search_view_linear);
        uiCategories = view.findViewById(R.id.list_view_categories);
        uiSearchInput = view.findViewById(R.id.fragment_event_serch_view_edit);
        uiEvents = view.findViewById(R.id.fragment_events_list_view_event);
        uiSwipeContainer = view.findViewById(R.id.fragment_events_swipe_container);

        // Every edit reruns the filter in searchTextWatcher against allEvents.
        uiSearchInput.addTextChangedListener(searchTextWatcher);
        uiSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null when an editor action comes without a key event; only an Enter key
                // event hides the keyboard and is consumed, and any other action returns false so
                // default handling goes on.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    // MARK: Menu Action Bar

    public void showSearchBar() {
        uiSearchBar.setVisibility(View.VISIBLE);
        // INVISIBLE, not GONE, so the categories list keeps its layout space while the results
        // list shows.
        uiCategories.setVisibility(View.INVISIBLE);
        uiEvents.setVisibility(View.VISIBLE);
        showKeyboard();
        // The results start empty and stay empty until text is typed, because afterTextChanged
        // adds nothing for an empty query.
        filteredEvents.clear();
        eventItemAdapter.notifyDataSetChanged();
    }

    public void showCategoriesBar() {
        uiCategories.setVisibility(View.VISIBLE);
        uiSearchBar.setVisibility(View.INVISIBLE);
        uiEvents.setVisibility(View.INVISIBLE);
        // Setting empty text fires afterTextChanged, which clears filteredEvents since the query
        // length is 0.
        uiSearchInput.setText("");
        hideKeyboard();
    }

    // Search

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both the query and the event texts are lowercased, so "jazz" matches a title
            // containing "Jazz"; titleEvent and description must be non-null here.
            String search = uiSearchInput.getText().toString().toLowerCase();
            Log.d("#CE", "search for : " + search);

            filteredEvents.clear();

            // keep events whose title or description contains the search text
            if ( search.length() > 0 ) {
                for( Event e : allEvents ){
                    if ( e.titleEvent.toLowerCase().contains( search ) || e.description.toLowerCase().contains( search ) ) {
                        filteredEvents.add( e );
                    }
                }
            }

            eventItemAdapter.notifyDataSetChanged();

        }
    };

    private void showKeyboard() {
        uiSearchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    private void hideKeyboard() {
        uiSearchInput.clearFocus();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // requireView throws IllegalStateException if the fragment has no view at this point.
        imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
    }

    // MARK: load data from server

    public void fetchDataAsync() {
        // The callback may arrive on another thread, so every list and adapter update below is
        // posted to the UI thread.
        Event.getCatalogue( context, new Event.GetCatalogueCallback() {

            // callback method
            @Override
            public void callback(boolean result, ArrayList<String> errors, List<Event> fetchedEvents, List<Category> fetchedCategories) {

                // run on UI thread
                Activity activity = (Activity) context;
                // The cast holds because context was set from getActivity().
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if ( result ) {
                            Log.i("#CE", "fetched " + fetchedCategories.size() + " categories" );
                            // update categories ----------------------------------------------------
                            categories.clear();
                            for (Category category : fetchedCategories) {
                                // A category with objectId 0 is flagged, and onCategorySelected
                                // treats id 0 as "all events".
                                boolean isZeroCategory = category.objectId == 0;
                                // Passing this fragment as listener routes a tap on the row to
                                // onCategorySelected.
                                categories.add( new CategoryItemList( category.title, category.updatedAt, category.events.size(), category.objectId, isZeroCategory, EventsFragment.this));
                            }
                            categoryItemListAdapter.notifyDataSetChanged();

                            // update events ----------------------------------------------------
                            Log.i("#CE", "fetched " + fetchedEvents.size() + " events");
                            // Both lists are reset to the full fetch, so after a refresh the list
                            // shows every event and any active search filter is dropped.
                            filteredEvents.clear();
                            filteredEvents.addAll( fetchedEvents );

                            allEvents.clear();
                            allEvents.addAll( fetchedEvents );

                            eventItemAdapter.notifyDataSetChanged();
                        } else {
                            // Errors are joined one per line, e.g. ["a", "b"] becomes "a\nb" in
                            // the log and in the toast.
                            String errorTxt = TextUtils.join("\n", errors );
                            Log.e("#CE", errorTxt );
                            Toast.makeText(context, errorTxt , Toast.LENGTH_LONG).show();
                        }
                        // stop the loading
                        uiSwipeContainer.setRefreshing(false);
                    }
                } );
            }
        });
    }

    //  MARK: Category Delegate

    @Override
    public void onCategorySelected(CategoryItemList c) {
        Log.d("#CE", "onCategorySelected " + c.getTitle() );
        // filter events by the selected category (0 means all)
        filteredEvents.clear();
        // Id 0 copies all events; any other id keeps only events whose categoryId equals it, e.g.
        // id 3 keeps events with categoryId 3.
        if ( c.getIdItemCategory() == 0 ) {
            filteredEvents.addAll( allEvents );
        } else {
            for (Event e: allEvents) {
                if ( e.categoryId == c.getIdItemCategory() ) {
                    filteredEvents.add( e );
                }
            }
        }
        eventItemAdapter.notifyDataSetChanged();
        // call to present intent
        presentCategory( c.getTitle() , filteredEvents );
    }

    private void presentCategory( String title, List<Event> events ) {

        // Started from the application context, which is not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required for startActivity to succeed.
        Intent intent = new Intent( context.getApplicationContext(), CategoryActivity.class );

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", title);

        // Events travel as their stored JSON strings under the "events" extra, so CategoryActivity
        // has to parse them back.
        ArrayList<String> arrayList = eventsToJsonArrayString(events);

        intent.putStringArrayListExtra("events", arrayList  );


        context.startActivity(intent);
    }

    private ArrayList<String> eventsToJsonArrayString(List<Event> events) {
        ArrayList<String> list = new ArrayList<>();
        for( Event e: events) {
            list.add( e.jsonString );
        }
        return list;
    }

    /**
     * Both menu ids must exist in the inflated menu, otherwise findItem returns null and
     * setVisible throws.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // show search, hide logout
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_logout).setVisible(false);
    }
}
