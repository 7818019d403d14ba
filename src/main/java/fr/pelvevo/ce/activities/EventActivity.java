/*
 * Shows the details of one event received as the serializable "event" extra: its title, an HTML
 * description in a WebView, a picture loaded with Picasso, and a list of documents. The command
 * button is hidden when the action is NONE. Otherwise it starts VoucherActivity for SCAN, or
 * PricePickerActivity for any other action, and passes the event on. initializeFields must run
 * after the event is read, because it fills the views from it. It ends by requesting the event's
 * documents asynchronously. The callback appends them to documentList, which the adapter displays
 * and the row tap listener reads by position.
 */
package fr.pelvevo.ce.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.adapters.DocumentAdapter;
import fr.pelvevo.ce.adapters.RecyclerTouchListener;
import fr.pelvevo.ce.extras.ImageViewRatioCinema;
import fr.pelvevo.ce.models.Document;
import fr.pelvevo.ce.models.Event;
import fr.pelvevo.ce.models.EventAction;

import java.util.ArrayList;
import java.util.List;

public class EventActivity extends AppCompatActivity {

    /**
     * context and activity both refer to this activity; they are set at the start of onCreate.
     */
    Event event;
    Activity activity;
    Context context;

    ImageView event_detail_back_button;
    Button event_detail_command_button;
    ImageViewRatioCinema uiPhoto;
    TextView uiTitle;
    WebView uiDescription;

    private RecyclerView documentRecyclerView;
    private DocumentAdapter documentAdapter;
    /**
     * Backing list handed to documentAdapter, so it is filled in place rather than replaced. The
     * tap listener indexes it by adapter position.
     */
    private List<Document> documentList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_event);

        context = this;
        activity = this;

        Intent intent = getIntent();
        event = (Event) intent.getSerializableExtra("event");
        Log.i("#CE", "event detail is " + event.titleEvent);

        initializeFields();

        event_detail_back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // A GONE button cannot be tapped, so the click handler below never sees the NONE action.
        if (event.action == EventAction.NONE) {
            event_detail_command_button.setVisibility(View.GONE);
        }
        event_detail_command_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every action other than SCAN leads to payment.
                if (event.action == EventAction.SCAN) {
                    // Start QR Code voucher
                    Intent intent = new Intent(getApplicationContext(), VoucherActivity.class);
                    intent.putExtra("event", event);
                    startActivity(intent);
                } else {
                    // Start payment
                    Intent intent = new Intent(getApplicationContext(), PricePickerActivity.class);
                    intent.putExtra("event", event);
                    startActivity(intent);
                }
            }
        });
    }

    public void initializeFields() {
        event_detail_back_button = findViewById(R.id.event_detail_back_button);
        event_detail_command_button = findViewById(R.id.event_detail_command_button);
        uiTitle = findViewById(R.id.event_detail_title_event);
        uiDescription = findViewById(R.id.event_detail_infos_content_text);
        uiPhoto = findViewById(R.id.event_detail_photo);

        // Fond transparent pour le WebView de la description
        uiDescription.setBackgroundColor(Color.TRANSPARENT);

        // Pré-remplissage des différents champs
        uiTitle.setText(event.titleEvent);
        // Encoding the HTML as Base64 and loading it with the "base64" encoding stops loadData
        // from reading characters such as '#' or '%' as URL syntax. getBytes uses the platform
        // default charset.
        String encodedHtml = Base64.encodeToString(event.descriptionHtml.getBytes(), Base64.NO_PADDING);
        uiDescription.loadData(encodedHtml, "text/html", "base64");
        Picasso.get().load(event.urlPicture).into(uiPhoto);

        // Liste des documents
        documentRecyclerView = findViewById(R.id.document_recycler_view);
        // The adapter is built on documentList, which is still empty here; prepareDocumentData
        // fills it later.
        documentAdapter = new DocumentAdapter(documentList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        documentRecyclerView.setLayoutManager(layoutManager);
        documentRecyclerView.setItemAnimator(new DefaultItemAnimator());
        documentRecyclerView.setAdapter(documentAdapter);

        documentRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), documentRecyclerView, new RecyclerTouchListener.ClickListener() {

            @Override
            public void onClick(View view, int position) {
                // Lancement du browser lors du tap sur une case
                Document doc = documentList.get(position);
                // Opens the document URL in whichever app handles ACTION_VIEW for it, usually a
                // browser.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(doc.getUrlString()));
                startActivity(i);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Called last so the adapter and the tap listener exist before the callback can notify
        // them.
        prepareDocumentData();
    }

    private void prepareDocumentData() {

        event.getDocuments(this, new Document.GetDocumentsCallback() {
            @Override
            public void callback(boolean success, ArrayList<String> errors, List<Document> documents) {

                // A null list leaves the screen unchanged. The success flag and errors are not
                // read, so any non-null list is shown.
                if (documents == null) return;

                documentList.addAll(documents);
                // Adapter notifications must happen on the UI thread, hence runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        documentAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

    }
}
