/*
 * Binds a list of Document objects to a RecyclerView, with one document_list_row per item showing
 * its file name. onCreateViewHolder inflates a row and caches its title view. onBindViewHolder
 * fills that view from the list, whose size getItemCount reports.
 */
package fr.pelvevo.ce.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.models.Document;

import java.util.List;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.DocumentViewHolder> {

    public class DocumentViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public DocumentViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
        }
    }


    /**
     * Held by reference, so changes the caller makes to this list appear only once the adapter is
     * notified.
     */
    private List<Document> documentList;

    public DocumentAdapter(List<Document> documentList) {
        this.documentList = documentList;
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.document_list_row, parent, false);

        return new DocumentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
        Document document = documentList.get(position);
        holder.title.setText(document.getFilename());
    }

    @Override
    public int getItemCount() {
        return documentList.size();
    }
}
