/*
 * Shows a wallpaper picker built from numbered drawables "pic1", "pic2" and so on. These load as
 * downsampled thumbnails in a strip, and tapping one decodes it into the preview and records its
 * resource id in lastClicked. The floating save button and the set button both decode lastClicked
 * at full size and hand the work to BackgroundLoader. Saving writes the image under the public
 * Pictures folder, while setting first scales it to the wallpaper height. A navigation drawer
 * offers rating the app and sending feedback by email, and its toggle is kept in step through
 * onPostCreate, onConfigurationChanged and onOptionsItemSelected.
 */
package com.bradeza.zwpf;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends AppCompatActivity {
    public String PACKAGE_NAME;
    /**
     * lastClicked holds the drawable resource id of the selected picture, not its number, and
     * resId is reused as a scratch id.
     */
    int resId = 0, thumbWidth, lastClicked, dpWidth, dpHeight;
    float scale;
    static int wpWidth, wpHeight;
    LinearLayout thumbStrip;
    LinearLayout.LayoutParams params;
    ImageView preview, thumb;
    Button buttonSet;
    ByteArrayOutputStream byteOutStream;
    ByteArrayInputStream byteInStream;
    WallpaperManager wp;
    DisplayMetrics displayMetrics;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PACKAGE_NAME = getApplicationContext().getPackageName();
        // getIdentifier returns 0 when no drawable named pic1 exists, so the preview falls back to
        // px.
        lastClicked = getResources().getIdentifier("pic1", "drawable", PACKAGE_NAME);
        if (lastClicked == 0)
            lastClicked = getResources().getIdentifier("px", "drawable", PACKAGE_NAME);
        displayMetrics = getResources().getDisplayMetrics();
        // Screen width in dp, e.g. 1080 px at density 3 gives 360.
        dpWidth = Math.round(displayMetrics.widthPixels / displayMetrics.density);
        // A 16:9 height in integer math: 360 * 9 / 16 = 202.
        dpHeight = Math.round(dpWidth * 9 / 16);

        // Load 1st image for preview
        preview = findViewById(R.id.preview);
        resId = lastClicked;
        // Sizes like 1080 / 3 = 360 by 202 are minimums for the sample-size search, so the decoded
        // preview may be larger.
        preview.setImageBitmap(decodeSampledBitmapFromResource(getResources(), resId,
                displayMetrics.widthPixels / 3, dpHeight));
        // The tag holds the picture number, starting at 1 to match pic1, and names the saved file.
        preview.setTag(1);

        // Save button (FAB)
        FloatingActionButton saveFab = findViewById(R.id.saveFAB);
        assert saveFab != null;
        saveFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isExternalStorageWritable()) {
                    try {
                        File dir = getAlbumStorageDir("ZeldaWallpapers");
                        // Saving the same picture again reuses this name, and FileOutputStream
                        // truncates the existing file.
                        File file = new File(dir, "image_" + preview.getTag() + ".png");
                        FileOutputStream fos = new FileOutputStream(file);
                        // Decodes at full resolution, unlike the downsampled preview.
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), lastClicked);
                        // The stream is opened here on the UI thread and closed by the loader once
                        // it has written the image.
                        new BackgroundLoader(getBaseContext(),
                                MainActivity.this).execute(0, bitmap, fos);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getBaseContext(), "Error saving wallpaper",
                                Toast.LENGTH_SHORT).show();
                    }
                } else Toast.makeText(getBaseContext(), "Error: storage not writable",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Set button
        buttonSet = findViewById(R.id.button1);
        wp = WallpaperManager.getInstance(getApplicationContext());
        // The wallpaper manager's desired minimum height fixes the target height; the width is
        // derived from it on each click.
        wpHeight = wp.getDesiredMinimumHeight();
        buttonSet.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Keeps the preview's aspect ratio at the wallpaper height: a 360x202 preview
                    // with wpHeight 1920 gives 360 * 1920 / 202 = 3421. A preview height of 0
                    // makes the integer division throw, and the catch below reports it.
                    wpWidth = ((preview.getWidth() * wpHeight) / preview.getHeight());
                    byteOutStream = new ByteArrayOutputStream();
                    // Scaling happens on the UI thread before the loader starts, so the loader
                    // only compresses and sets.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                            getResources(), lastClicked), wpWidth, wpHeight, true);
                    new BackgroundLoader(getBaseContext(), MainActivity.this).execute(1, wp,
                            byteOutStream, scaledBitmap);
                    if (byteInStream != null)
                        byteInStream.close();
                    // Closing a ByteArrayOutputStream has no effect, so the loader can still write
                    // to it after this.
                    byteOutStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "Error setting wallpaper",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Thumbnails are built after the preview exists, because their click handlers recycle the
        // preview's bitmap.
        loadThumbs(); // Load thumbnails
        // Drawer menu Items
        String[] drawerOptions = getResources().getStringArray(R.array.options);
        // Drawer Layout
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // Drawer List and List Adapter
        ListView drawerList = findViewById(R.id.left_drawer);
        assert drawerList != null;
        drawerList.setAdapter(new ArrayAdapter<>(this, R.layout.drawer_list_item, drawerOptions));
        drawerList.setOnItemClickListener(new DrawerOptionClickListener());
        // ActionBarDrawerToggle
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                drawerLayout, /* DrawerLayout object */
                R.string.drawer_open, /* "open drawer" description */
                R.string.drawer_close /* "close drawer" description */
        ) {
            // Each open or close restores the activity title and redraws the options menu.
            public void onDrawerClosed(View view) {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(getTitle());
                invalidateOptionsMenu(); // re-draw the options menu
            }
            public void onDrawerOpened(View drawerView) {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(getTitle());
                invalidateOptionsMenu(); // re-draw the options menu
            }
        };
        assert drawerLayout != null;
        drawerLayout.addDrawerListener(mDrawerToggle);
        // Enable the application icon
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.drawable.px);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * MEDIA_MOUNTED means the storage is mounted with read and write access.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs also returns false when the folder already exists, so this logs on every save
        // after the first, and the folder is still returned.
        if (!file.mkdirs())
            Log.e("error", "Directory not created");
        return file;
    }
    // Load an image from resources downsampled
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                          int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        Log.i("SAMPLE SIZE: ", Integer.toString(options.inSampleSize));
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second decode applies inSampleSize, shrinking each side by that factor.
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Doubles the factor while half the image still exceeds both requested sides. For example, a
     * 1920x1080 image with a 360x202 request gives halves of 960x540. The loop passes at 1 and at
     * 2, then stops at 4 because 540 / 4 = 135 is not above 202. The result is 4, which decodes to
     * 480x270.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                     int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within both bounds keeps factor 1, so no downsampling happens.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Calculate largest sampleSize value that is a power of 2
            // and keeps both height and width larger than the requested ones.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public void composeEmail(final String[] address, final String subject) {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps.
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, address);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            startActivity(email);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app can handle the intent.
            Toast.makeText(getBaseContext(), "Error: no email app", Toast.LENGTH_SHORT).show();
        }
    }

    public void loadThumbs() {
        scale = displayMetrics.density;
        // 150 dp in pixels, rounded: density 3 gives 450.
        thumbWidth = (int) (150 * scale + 0.5f);
        // Height is 16:9 in integer math: (450 / 16) * 9 = 28 * 9 = 252.
        params = new LinearLayout.LayoutParams(thumbWidth, (thumbWidth / 16) * 9);
        // The loop stops at the first missing number, so pictures must be numbered pic1, pic2 and
        // so on without gaps.
        for (int i = 1; (resId = getResources().getIdentifier(
                "pic" + i, "drawable", PACKAGE_NAME)) != 0; i++) {
            thumbStrip = findViewById(R.id.linear);
            thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setLayoutParams(params);
            // Requests half the thumb size, e.g. 225 by 126, as minimums for the sample-size
            // search.
            thumb.setImageBitmap(decodeSampledBitmapFromResource(getResources(),
                    resId, thumbWidth / 2, ((thumbWidth / 16) * 9) / 2));
            // The tag carries the picture number i so the shared click handler can rebuild the
            // resource name.
            thumb.setTag(i);
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebuilds the resource id from the tapped thumb's number.
                    resId = getResources().getIdentifier("pic" + v.getTag(), "drawable", PACKAGE_NAME);
                    ((BitmapDrawable) preview.getDrawable()).getBitmap().recycle();
                    preview.setImageBitmap(decodeSampledBitmapFromResource(getResources(),
                            resId, displayMetrics.widthPixels / 3, dpHeight));
                    lastClicked = resId;
                    // Keeping the tag in step with lastClicked makes the saved file name match the
                    // selected picture.
                    preview.setTag(v.getTag());
                }
            });
            thumbStrip.addView(thumb);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button tap to open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) return true;
        else return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs after restoration so the drawer indicator matches the drawer's restored
        // open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
     // The click listener for ListView in the navigation drawer
    private class DrawerOptionClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions follow the order of R.array.options; any position beyond 1 does nothing.
            switch (position) {
                case 0: // Rate
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=" + PACKAGE_NAME)));
                    } catch (ActivityNotFoundException e) {
                        // If no app handles the store URI, the same listing is opened as a web
                        // page instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id="
                                        + PACKAGE_NAME)));
                    }
                    break;
                case 1: // Send feedback
                    String[] address = {"feedback@mail.example"};
                    composeEmail(address, "I don't like these Zelda wallpapers");
                    break;
            }
        }
    }
}
