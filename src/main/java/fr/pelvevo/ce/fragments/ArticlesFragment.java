/*
 * Lists articles in a pull-to-refresh list. The adapter and the fragment share one ArrayList,
 * which fetchDataAsync refills in place after each successful fetch before notifying the adapter.
 * A first fetch starts from a runnable posted to the swipe container, and each pull starts
 * another. Results and errors are applied on the UI thread, and the refresh spinner stops in both
 * cases. The search and logout menu items are hidden.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.adapters.ArticleListAdapter;
import fr.pelvevo.ce.models.Article;

import java.util.ArrayList;
import java.util.List;

public class ArticlesFragment extends Fragment {
    ListView uiList;
    ArticleListAdapter articleListAdapter;

    /**
     * Held by the adapter by reference, so it is cleared and refilled rather than reassigned; a
     * new list would leave the adapter showing the old one.
     */
    ArrayList<Article> articles = new ArrayList<>();

    private SwipeRefreshLayout uiSwipeContainer;
    Context context;

    View rootView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Kept for the fetch callback, which casts it to Activity to reach runOnUiThread.
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_articles, container, false);

        initializeFields();

        // Initialize the adapter with empty data.
        articleListAdapter = new ArticleListAdapter(getActivity(), articles, getActivity());
        uiList.setAdapter(articleListAdapter);

        // Setup refresh listener which triggers new data loading
        uiSwipeContainer.setColorSchemeResources(R.color.blue_action_bar,
                R.color.yellow,
                R.color.red_connection);

        uiSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull already shows the spinner itself, so only the fetch is started here.
                fetchDataAsync();
            }
        });

        // Get the articles from the network
        uiSwipeContainer.post(new Runnable() {
            @Override
            public void run() {
                // Deferred through post so the spinner and first fetch run from the container's
                // message queue, after the view returned below is in the hierarchy.
                uiSwipeContainer.setRefreshing(true);
                fetchDataAsync();
            }
        });

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(false);
    }

    private void initializeFields() {
        uiList = rootView.findViewById(R.id.article_list_listview);
        uiSwipeContainer = rootView.findViewById(R.id.fragment_articles_swipe_container);
    }

    public void fetchDataAsync() {
        // The callback may arrive off the UI thread, so every list, adapter and view change is
        // posted through runOnUiThread.
        Article.getAllArticles(context, new Article.GetAllArticlesCallback() {
            @Override
            public void callback(final boolean success, final ArrayList<String> errors,
                                 final List<Article> fetchedObjects) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            Log.d("#CE", "fetched " + fetchedObjects.size() + "orders");

                            articles.clear();
                            articles.addAll(fetchedObjects);
                            articleListAdapter.notifyDataSetChanged();
                        } else {
                            // Errors are joined one per line, so ["timeout", "bad token"] becomes
                            // "timeout\nbad token" for both the log and the toast.
                            String errorMessage = TextUtils.join("\n", errors);
                            Log.e("#CE", errorMessage);

                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        // Runs on both branches, so the spinner stops whether the fetch succeeded
                        // or failed.
                        uiSwipeContainer.setRefreshing(false);
                    }
                });
            }
        });
    }
}
