/*
 * Shows the detail sheet of one order passed as the Serializable "order" extra. A ViewPager fed by
 * OrderSheetPagerAdapter holds two pages: page 0 belongs to the "follow" tab and page 1 to the
 * "infos" tab. Tapping a tab layout moves the pager and toggles the two underline views, and a
 * page listener keeps the underlines right after a swipe. The header shows the order's event title
 * and a picture loaded by Picasso, and the back image finishes the activity.
 */
package fr.pelvevo.ce.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.adapters.OrderSheetPagerAdapter;
import fr.pelvevo.ce.extras.ImageViewRatioCinema;
import fr.pelvevo.ce.extras.TitleTextView;
import fr.pelvevo.ce.models.Order;

public class OrderSheetActivity extends FragmentActivity {
    private Context context;
    private ViewPager uiPager;
    private RelativeLayout uiTabInfos;
    private RelativeLayout uiTabFollow;
    private View uiViewFollow;
    private View uiViewInfos;
    private ImageView uiButtonBack;
    TitleTextView uiTitle;
    ImageViewRatioCinema uiPhoto;

    private OrderSheetPagerAdapter orderSheetPagerAdapter;

    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_sheet);

        context = this;

        // The extra must be present and be an Order, because order.event is read unguarded further
        // down.
        order = (Order) getIntent().getSerializableExtra("order");

        // View lookups must happen before the adapter and listeners below use these fields.
        initializeFields();

        // The adapter receives the order so both pages can show its data.
        orderSheetPagerAdapter = new OrderSheetPagerAdapter(getSupportFragmentManager(), order);
        uiPager.setAdapter(orderSheetPagerAdapter);

        uiTabFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiPager.setCurrentItem(0);
                // Setting the page that is already shown does not fire onPageSelected, so the
                // underlines are also set directly here.
                uiViewFollow.setVisibility(View.VISIBLE);
                uiViewInfos.setVisibility(View.INVISIBLE);
            }
        });

        uiTabInfos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiPager.setCurrentItem(1);
                uiViewFollow.setVisibility(View.INVISIBLE);
                uiViewInfos.setVisibility(View.VISIBLE);
            }
        });

        // The indicator underlines follow the page, whether a tab was tapped or the pager swiped.
        uiPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                uiViewFollow.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
                uiViewInfos.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
            }
        });

        uiButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        uiTitle.setText(order.event.titleEvent);
        // Picasso loads the picture asynchronously and fills uiPhoto once the image arrives.
        Picasso.get().load(order.event.urlPicture).into(uiPhoto);
    }

    private void initializeFields() {
        uiPager = findViewById(R.id.my_command_detail_pager);
        uiTabInfos = findViewById(R.id.my_command_detail_infos_relative_layout);
        uiTabFollow = findViewById(R.id.my_command_detail_follow_relative_layout);
        uiViewFollow = findViewById(R.id.my_command_detail_follow_view);
        uiViewInfos = findViewById(R.id.my_command_detail_infos_view);
        uiButtonBack = findViewById(R.id.my_command_detail_back_button);
        uiTitle = findViewById(R.id.order_sheet_title);
        uiPhoto = findViewById(R.id.event_detail_photo);
    }
}
