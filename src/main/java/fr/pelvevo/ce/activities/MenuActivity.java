/*
 * Hosts the main screen after login. A bottom navigation bar swaps one of five fragment instances,
 * kept in fields, into R.id.container. A toolbar menu offers logout with confirmation, an about
 * page, and a toggle that switches the events fragment between its search bar and its category
 * bar. The isSearching flag is shared by that toggle and the events tab. The launch intent's
 * "successPayment" extra decides whether the screen opens on the events tab or the orders tab.
 */
package fr.pelvevo.ce.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.fragments.AboutFragment;
import fr.pelvevo.ce.fragments.ArticlesFragment;
import fr.pelvevo.ce.fragments.ContactFragment;
import fr.pelvevo.ce.fragments.EventsFragment;
import fr.pelvevo.ce.fragments.OrderListController;
import fr.pelvevo.ce.fragments.SettingsFragment;
import fr.pelvevo.ce.models.User;

public class MenuActivity extends AppCompatActivity implements NavigationBarView.OnItemSelectedListener {

    private BottomNavigationView bottomNavigationView;
    
    /**
     * Tracks which bar the toggle shows on the events fragment. Selecting the events tab resets it
     * to false, so in practice the first toolbar tap after opening that tab takes the else branch
     * and shows the search bar.
     */
    private boolean isSearching = true;
    private boolean fromPayment = false;

    /**
     * Each tab fragment is created once with the activity and reused on every switch. Because
     * replace() gets the same object each time, values held in a fragment's own fields survive tab
     * changes.
     */
    private EventsFragment eventsFragment = new EventsFragment();
    private OrderListController ordersFragment = new OrderListController();
    private ArticlesFragment articlesFragment = new ArticlesFragment();
    private SettingsFragment settingsFragment = new SettingsFragment();
    private ContactFragment contactFragment = new ContactFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        initializeFields();

        // The extra is optional. When it is absent, fromPayment keeps its false default and the
        // events tab is chosen.
        if( getIntent().hasExtra("successPayment") ) {
            fromPayment = getIntent().getBooleanExtra("successPayment", false);
        }

        if (!fromPayment) {
            // The listener is already registered, so this selection runs onNavigationItemSelected
            // and commits the matching fragment.
            bottomNavigationView.setSelectedItemId(R.id.tab_events);
        }
        else {
            bottomNavigationView.setSelectedItemId(R.id.tab_orders);
        }
    }

    @Override
    public void onBackPressed() {
        // Le retour arrière est désactivé
    }

    private void initializeFields() {
        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        // The listener must be registered before the selection on the next line, or no fragment
        // would be committed for it.
        bottomNavigationView.setOnItemSelectedListener(this);
        // Because this runs inside initializeFields, the events fragment is committed even when
        // onCreate later selects the orders tab. The orders fragment then replaces it.
        bottomNavigationView.setSelectedItemId(R.id.tab_events);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title comes from the stored user config's company, so a config must already exist
        // when this screen opens. It is set before setSupportActionBar so the action bar shows it.
        toolbar.setTitle(User.getCurrentConfig(this).getCompany().getName());
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_logout:

                // After the dialog is shown, control falls through to the super call, and the
                // method returns whatever super returns.
                logout();
                break;

            case R.id.action_search:
                toggleToolbarSearchIcon(item);
                return true;

            case R.id.action_about:
                // A new AboutFragment is created on each tap and is not one of the tab fields. The
                // bottom bar's checked tab stays as it was while the about page is shown.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new AboutFragment()).commit();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Déconnexion");
        builder.setMessage("Fermer la session ?");

        builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The session is cleared first. Then the splash screen is started and this
                // activity is finished, so back cannot return to the logged-in menu.
                User.logout(MenuActivity.this);
                Intent splashScreenActivity = new Intent(MenuActivity.this, SplashScreenActivity.class);
                startActivity(splashScreenActivity);
                finish();
            }
        });

        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * La CTA de la toolbar oscille entre la possibiltité de filtrer les evenements par categorie ou de lancer une recherche.
     * Cette méthode va permettre de basculer entre ces deux modes et faire les modifications graphiques associées.
     */
    public void toggleToolbarSearchIcon(MenuItem item) {
        // Mode recherche actif, on bascule sur le mode "filtre categorie"
        if (isSearching) {
            isSearching = false;
            item.setIcon(getResources().getDrawable(R.drawable.picto_search_left));
            // This is the same fragment instance the events tab shows, so the bar change reaches
            // the visible screen only while that tab is selected.
            eventsFragment.showCategoriesBar();
        }
        // Mode filtre categorie actif, on bascule sur le mode "recherche"
        else {
            isSearching = true;
            item.setIcon(getResources().getDrawable(R.drawable.picto_categories));
            eventsFragment.showSearchBar();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {

            case R.id.tab_events:
                // Resetting the flag means a toggle tap on a fresh events tab first calls
                // showSearchBar.
                isSearching = false;
                getSupportFragmentManager().beginTransaction().replace(R.id.container, eventsFragment).commit();
                // Returning true marks the tapped item as selected in the bar.
                return true;
            case R.id.tab_orders:
                getSupportFragmentManager().beginTransaction().replace(R.id.container, ordersFragment).commit();
                return true;
            case R.id.tab_articles:
                getSupportFragmentManager().beginTransaction().replace(R.id.container, articlesFragment).commit();
                return true;
            case R.id.tab_settings:
                getSupportFragmentManager().beginTransaction().replace(R.id.container, settingsFragment).commit();
                return true;
            case R.id.tab_contact:
                getSupportFragmentManager().beginTransaction().replace(R.id.container, contactFragment).commit();
                return true;
            default:
                // Returning false tells the navigation bar not to select an unknown item.
                return false;
        }
    }
}
