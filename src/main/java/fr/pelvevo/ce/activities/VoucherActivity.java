/*
 * Displays an event's voucher image and lets the user share it. The Event arrives in the "event"
 * extra, and Picasso loads its voucher image URL into the image view. The share button takes the
 * bitmap currently shown, saves it into the device's image media store, and sends that URI with
 * the event title through a chooser. Storage permission is requested when it is missing, and any
 * failure during sharing is logged and reported with a short toast.
 */
package fr.pelvevo.ce.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.squareup.picasso.Picasso;

import fr.pelvevo.ce.R;
import fr.pelvevo.ce.models.Event;

import java.io.ByteArrayOutputStream;

public class VoucherActivity extends AppCompatActivity {
    ImageView uiVoucher;
    Button uiShare;
    Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);
        initializeFields();

        // The intent must carry an Event under "event"; the next step dereferences it.
        this.event = (Event) getIntent().getSerializableExtra("event");

        // load the preview image of the voucher
        Picasso.get().load(event.voucherImageUrl(this)).into(uiVoucher);
    }

    public void initializeFields(){
        uiVoucher = findViewById(R.id.voucher_image);
        uiShare = findViewById(R.id.voucher_share_button);
        uiShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVoucher();
            }
        });
    }

    /**
     * Works on whatever the image view currently shows. If no image has loaded yet, the drawable
     * is null and the exception path shows the error toast.
     */
    private void shareVoucher(){
        try {
            checkStoragePermission(this);
            // get drawable from uiVoucher
            BitmapDrawable bitmapDrawable = (BitmapDrawable) uiVoucher.getDrawable();
            // Bitmap from uiVoucher
            Bitmap bitmap = bitmapDrawable.getBitmap();
            // Intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , bytes);
            // Stores the bitmap in the shared image collection, using the resource file name as
            // title and the event title as description, and returns a content URI string. A null
            // return makes Uri.parse throw, which ends in the catch.
            String imagePath = MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, getString(R.string.voucher_image_filename), event.titleEvent );
            Uri uri = Uri.parse(imagePath);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The event title goes along as text for apps that accept text with the image.
            shareIntent.putExtra(Intent.EXTRA_TEXT, event.titleEvent);

            // The chooser lets the user pick the target app; its title comes from resources.
            startActivity(Intent.createChooser(shareIntent, getString(R.string.voucher_share_intent_title)));
        } catch (Exception e){
            Log.e("#CE", e.toString());
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.voucher_share_intent_error), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE and, when it is not granted, requests it with request code
     * 100. The request is asynchronous, so the method returns without waiting for the user's
     * answer.
     */
    public static void checkStoragePermission(Activity activity) {
        int storagePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }

    }

    // Handle the toolbar back arrow
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item behaves like the back button; other items go to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
