/*
 * Renders the HTML description of the order's event in a transparent WebView; the public order
 * field must be set before onCreateView runs.
 */
package fr.pelvevo.ce.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.models.Order;

public class OrderInfoFragment extends Fragment {

    public Order order;

    WebView uiDescription;

    private View view;

    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity();

        view = inflater.inflate(R.layout.order_infos_fragment, container, false);

        initializeFields(view);

        dataBinding();

        return view;
    }

    private void initializeFields(View view)
    {
        uiDescription = view.findViewById(R.id.event_detail_infos_content_text);
        // A transparent background lets the layout behind the WebView show through the page.
        uiDescription.setBackgroundColor(Color.TRANSPARENT);
    }

    private void dataBinding() {
        // bind html content
        String encodedHtml = Base64.encodeToString(order.event.descriptionHtml.getBytes(), Base64.NO_PADDING);
        uiDescription.loadData(encodedHtml, "text/html", "base64");
    }
}
