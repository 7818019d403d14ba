/*
 * Shows the opt-in categories in a pull-to-refresh list, plus a label with the company name and
 * app version. onCreateView binds the adapter to categories, posts an initial load that turns on
 * the spinner and calls fetchDataAsync, and pull-to-refresh repeats it. The fetch callback
 * replaces categories on the UI thread or toasts the errors, then stops the spinner. The action
 * bar shows logout and hides search while this fragment is visible.
 */
package fr.pelvevo.ce.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.adapters.CategoryAdapter;
import fr.pelvevo.ce.core.Utils;
import fr.pelvevo.ce.models.Category;
import fr.pelvevo.ce.models.Company;
import fr.pelvevo.ce.models.User;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {

    CategoryAdapter categoryAdapter;

    ListView uiCategories;

    TextView uiLabelVersion;

    private View rootView;

    /**
     * Host activity, set in onCreateView; fetchDataAsync casts it to Activity, so a fetch before
     * that fails.
     */
    private Context context;

    private SwipeRefreshLayout uiSwipeContainer;

    /**
     * Holds the Category objects of the last successful fetch.
     */
    List<Category> categories = new ArrayList<>();

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        this.context = getActivity();

        // Enables onPrepareOptionsMenu for this fragment so logout is shown and search hidden.
        setHasOptionsMenu(true);

        initializeFields();

        // The adapter keeps a reference to categories, so in-place refills appear after
        // notifyDataSetChanged.
        categoryAdapter = new CategoryAdapter(getActivity(), categories, getActivity() );
        uiCategories.setAdapter(categoryAdapter);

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

        // trigger async download
        uiSwipeContainer.post(new Runnable() {
            @Override
            public void run() {
                // set init loading message
                uiSwipeContainer.setRefreshing(true);
                // Runs after the spinner is switched on; the callback switches it off on both
                // success and failure.
                fetchDataAsync();
            }
        });

        // Label text is the company name, " | ", then the app version string; a current config
        // with a company is required here.
        String companyName = User.getCurrentConfig( getContext() ).getCompany().getName();
        uiLabelVersion.setText( companyName + " | " + Utils.getAppVersion(context) );

        // show the company name on tap
        uiLabelVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The config is read again at tap time, so the toast reflects the current company
                // even if it changed after the label was set.
                Company company = User.getCurrentConfig( getActivity() ).getCompany();
                Toast.makeText(getActivity(), company.getName(), Toast.LENGTH_SHORT).show();
            }
        });

        return rootView;
    }

    public void initializeFields() {
        uiCategories = rootView.findViewById(R.id.params_category_list);
        uiSwipeContainer = rootView.findViewById(R.id.fragment_orders_swipe_container);
        uiLabelVersion = rootView.findViewById(R.id.params_version_text);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // hide search
        menu.findItem(R.id.action_search).setVisible(false);
        // action logout
        menu.findItem(R.id.action_logout).setVisible(true);
    }

    // MARK: fetch data

    public void fetchDataAsync() {
        // Results may arrive off the UI thread, so list and adapter updates are posted with
        // runOnUiThread.
        Category.getOptinCategories( context, new Category.GetOptinCategoriesCallback() {

            // callback method

            @Override
            public void callback(boolean result, ArrayList<String> errors, List<Category> fetchedObjects ) {

                // run on UI thread
                Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if ( result ) {
                            Log.d("#CE", "fetched " + fetchedObjects.size() + "objects" );

                            // On success the list is replaced in place; a failed fetch leaves the
                            // previous categories visible.
                            categories.clear();
                            categories.addAll(fetchedObjects);
                            categoryAdapter.notifyDataSetChanged();
                        } else {
                            // Errors are joined one per line for the log and a long toast, e.g.
                            // ["a", "b"] becomes "a\nb".
                            String errorTxt = TextUtils.join("\n", errors );
                            Log.e("#CE", errorTxt );
                            Toast.makeText(context, errorTxt , Toast.LENGTH_LONG).show();
                        }

                        // stop the loading
                        uiSwipeContainer.setRefreshing(false);
                    }
                } );
            }
        } );
    }
}
