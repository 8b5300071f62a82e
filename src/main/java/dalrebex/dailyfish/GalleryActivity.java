package dalrebex.dailyfish;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.GalleryAdapter;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A product's pictures: the selected one large, all of them as a strip of thumbnails below.
 * ProductDetailsActivity passes "product_name" (the title) and "product_gallery" (image URLs).
 */
public class GalleryActivity extends AppCompatActivity {
    public static final String ARG_PRODUCT_NAME = "product_name";
    public static final String ARG_PRODUCT_GALLERY = "product_gallery";

    private Toolbar mToolbar;
    private ImageView ivGalleryImage;
    private GalleryAdapter galleryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setTitle(getIntent().getStringExtra(ARG_PRODUCT_NAME));

        ArrayList<String> images = getIntent().getStringArrayListExtra(ARG_PRODUCT_GALLERY);
        if (images == null) {
            images = new ArrayList<>();
        }

        ivGalleryImage = (ImageView) findViewById(R.id.iv_gallery_image);
        RecyclerView rvGallery = (RecyclerView) findViewById(R.id.rv_gallery);
        rvGallery.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        galleryAdapter = new GalleryAdapter(this, images);
        rvGallery.setAdapter(galleryAdapter);
        // A thumbnail tap moves the highlight and shows that picture large.
        galleryAdapter.setOnItemClickListener(new GalleryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position >= 0) {
                    showImage(position);
                }
            }
        });
        if (galleryAdapter.getItemCount() > 0) {
            showImage(0);
        }
    }

    private void showImage(int position) {
        galleryAdapter.setPosition(position);
        Picasso.with(this)
                .load(galleryAdapter.getItem(position))
                .config(Bitmap.Config.RGB_565)
                .error(R.drawable.prd_large_ph)
                .placeholder(R.drawable.prd_large_ph)
                .into(ivGalleryImage);
    }
}
