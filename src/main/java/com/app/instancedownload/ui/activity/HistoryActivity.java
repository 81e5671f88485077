/*
 * Screen that shows the files in the app's download folder as swipeable pages, newest first.
 * onCreate reads and sorts the folder once and shows the empty-state view when it holds nothing.
 * It then gives a ViewPager an adapter whose pages are plain ImageViews, each filled by Glide from
 * one file.
 */
package com.app.instancedownload.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.instancedownload.R;
import com.app.instancedownload.util.MyApplication;
import com.app.instancedownload.util.ZoomOutTransformation;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The downloaded files, newest first, one page each; a video shows its frame.
 */
public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // The folder is read only here, so files added while the screen is open appear only after
        // it is reopened.
        List<File> history = new ArrayList<>(Arrays.asList(getExternalFilesDir(MyApplication.INSTANCE_DOWNLOAD).listFiles()));
        // Sorted by modification time in descending order, so the latest download is the first
        // page.
        history.sort(Comparator.comparingLong(File::lastModified).reversed());
        findViewById(R.id.no_history).setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setPageTransformer(true, new ZoomOutTransformation());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return history.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                // Glide loads the file asynchronously and sets the image on the view when it is
                // ready.
                Glide.with(HistoryActivity.this).load(history.get(position)).into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // The view returned by instantiateItem is the page's key, which is why
                // isViewFromObject compares by identity and this cast holds.
                container.removeView((View) object);
            }
        });
    }
}
