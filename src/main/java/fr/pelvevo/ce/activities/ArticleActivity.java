/*
 * Shows an Article received as a Serializable extra: its title, its description, its photo loaded
 * by Picasso, and a list of its documents fetched asynchronously. The documentList field is
 * shared: the adapter displays it, and the fetch callback appends to it and then notifies the
 * adapter on the main thread. Tapping a document opens an external viewer with the document URL
 * passed as a query value.
 */
package fr.pelvevo.ce.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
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
import fr.pelvevo.ce.extras.ContentTextView;
import fr.pelvevo.ce.extras.ImageViewRatioCinema;
import fr.pelvevo.ce.models.Article;
import fr.pelvevo.ce.models.Document;

import java.util.ArrayList;
import java.util.List;

public class ArticleActivity extends AppCompatActivity {

    Activity activity;
    Article article;
    Context context;
    ImageView event_detail_back_button;
    TextView uiTitle;
    ContentTextView uiDescription;
    ImageViewRatioCinema uiPhoto;
    private RecyclerView documentRecyclerView;
    private DocumentAdapter documentAdapter;

    /**
     * The same instance is handed to the adapter, so it must be mutated in place rather than
     * reassigned for the list to update.
     */
    private List<Document> documentList = new ArrayList<Document>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_article);
        this.context = this;
        this.activity = this;

        // The launching intent must carry the "article" extra; initializeFields reads its fields
        // right away.
        this.article = (Article) getIntent().getSerializableExtra("article");

        this.initializeFields();

        this.event_detail_back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void initializeFields() {
        this.event_detail_back_button = findViewById(R.id.event_detail_back_button);
        this.uiTitle = findViewById(R.id.event_detail_title_event);
        this.uiDescription = findViewById(R.id.event_detail_infos_content_text);
        this.uiPhoto = findViewById(R.id.event_detail_photo);

        // Article must already be set, which onCreate does before calling initializeFields.
        this.uiTitle.setText(this.article.title);
        this.uiDescription.setText(this.article.description);
        Picasso.get().load(this.article.urlPicture).into(this.uiPhoto);

        this.documentRecyclerView = findViewById(R.id.document_recycler_view);
        // The adapter wraps the still-empty documentList; the rows appear once the fetch callback
        // fills it.
        this.documentAdapter = new DocumentAdapter(this.documentList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        this.documentRecyclerView.setLayoutManager(mLayoutManager);
        this.documentRecyclerView.setItemAnimator(new DefaultItemAnimator());
        this.documentRecyclerView.setAdapter(this.documentAdapter);
        this.documentRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), documentRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Positions index documentList directly, matching the order in which the adapter
                // shows the items.
                Document document = documentList.get(position);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://docs.google.com/viewer?url=" + document.getUrlString()));
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Fetching starts only after the adapter is attached, so the later notify has a view to
        // refresh.
        this.prepareDocumentData();
    }

    private void prepareDocumentData() {

        Document.GetDocumentsCallback getDocumentsCallback = new Document.GetDocumentsCallback(){
            @Override
            public void callback(boolean result, ArrayList<String> errorMessages, List<Document> documentList) {
                // The result flag and errorMessages are not checked; whatever list arrives is
                // appended as-is.
                ArticleActivity.this.documentList.addAll(documentList);

                // notifyDataSetChanged must run on the main thread, and the callback's thread is
                // not assumed.
                ArticleActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        documentAdapter.notifyDataSetChanged();
                    }
                });
            }
        };

        this.article.getDocuments(this, getDocumentsCallback);
    }
}
