/*
 * Shows the device's photos in a vertical list in portrait or a horizontal strip otherwise, and
 * lets the user discard them by swiping. onResume loads the photo list on a single-thread
 * executor, drops those already tracked in PhotoBuffer, and hands the rest to PhotoAdapter on the
 * UI thread. The adapter decodes missing thumbnails on that same executor and keeps them in a
 * BitmapCache keyed by content Uri on Android 10+ and by file path below. A swipe only moves a
 * photo into PhotoBuffer and offers an undo; deleteAllPhotos removes every tracked photo for good
 * in onStop. Thumbnail size and decode sample size are fixed once in onCreate from the screen and
 * the configured picture size.
 */
package com.jaldario.ap.aiselfie;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.images.Size;
import com.google.android.material.snackbar.Snackbar;
import com.jaldario.ap.aiselfie.common.CameraConfig;
import com.jaldario.ap.aiselfie.common.CameraConfigManager;
import com.jaldario.ap.aiselfie.edit.ExifRotation;
import com.jaldario.ap.aiselfie.photo.BitmapCache;
import com.jaldario.ap.aiselfie.photo.Photo;
import com.jaldario.ap.aiselfie.photo.PhotoBuffer;
import com.jaldario.ap.aiselfie.photo.PhotoLoader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoGalleryActivity extends AppCompatActivity {

    /**
     * Emptied on every onResume, then replaced on the UI thread by the list that the executor
     * loads. The adapter reads it on the UI thread.
     */
    private List<Photo> photos = new ArrayList<>();
    /**
     * Photos swiped away but not yet deleted: onResume hides them and onStop deletes them.
     */
    private PhotoBuffer photoStore;
    private RecyclerView recyclerView;
    private PhotoAdapter adapter;
    /**
     * Thumbnail view size in pixels and the BitmapFactory inSampleSize, all set by
     * computeThumbnailSize; they stay 0 if it throws before assigning them.
     */
    private int thumbHeight;
    private int thumbWidth;
    private int sampleSize;
    /**
     * Sized in initBitmapCache, then shrunk or emptied by onTrimMemory.
     */
    private BitmapCache bitmapCache;
    /**
     * Created lazily by getExecutor and shut down in onDestroy.
     */
    private ExecutorService executor;
    /**
     * Read once in onCreate; it picks the list direction, and when false it halves both thumbnail
     * sides.
     */
    private boolean portrait;

    /**
     * Scales the configured picture size so its width matches the screen width, halving it when
     * not portrait. The sample size counts how many halvings take the picture width below that
     * thumbnail width. Example, portrait, screen 1000 px wide, picture 4000x3000: scale is 0.25
     * and the thumbnail is 1000x750. The loop gives 2000 (count 2), 1000 (count 3, not yet below)
     * and 500 (count 4), so sampleSize is 4. In landscape the same picture gives 500x375 and
     * sampleSize 5.
     */
    private void computeThumbnailSize()
    {
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;


            // Half the screen size is the fallback when no picture size is configured. The scale
            // then comes out at about 2, so the thumbnail is about the screen width.
            int dstWidth = screenWidth / 2;
            int dstHeight = screenHeight / 2;

            CameraConfig config = CameraConfigManager.getInstance().getCameraConfig(PhotoGalleryActivity.this);
            if (config != null && config.getPictureSize() != null) {
                Size srcSize = config.getPictureSize();
                dstWidth = srcSize.getWidth();
                dstHeight = srcSize.getHeight();

            }
            else
            {
                if (config == null) {
                    AnalyticsLoggerHolder.getInstance().logError(PhotoGalleryActivity.this, "pictsize" , false);
                }
                if (config!=null && config.getPictureSize() == null) {
                    AnalyticsLoggerHolder.getInstance().logError(PhotoGalleryActivity.this, "ppictsize ", false);
                }
            }


            float scale = (float) screenWidth / (float) dstWidth ;


            thumbWidth = (int) (dstWidth * scale);
            // The compound assignment multiplies as a double and casts back to int, so an odd
            // width drops the half pixel, e.g. 1081 becomes 540.
            thumbWidth *= portrait? 1 : 0.5;

            thumbHeight = (int) (dstHeight * scale);
            thumbHeight *= portrait? 1 : 0.5;

            int inSampleSize = 1;

            // halve the picture width until it fits the thumbnail width
            do {
                inSampleSize++;
                dstWidth /= 2;
            } while (dstWidth >= thumbWidth);

            sampleSize = inSampleSize;

        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(PhotoGalleryActivity.this, "display size", true, e);
        }
    }

    private void initBitmapCache()
    {
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

        int memClass = activityManager.getMemoryClass();

        // getMemoryClass is in megabytes, so this is one eighth of it expressed in kilobytes; a
        // 256 MB class gives 32768.
        int size = (memClass * 1024) / 8;

        bitmapCache = new BitmapCache(size);
    }

    /**
     * Any orientation other than portrait, including undefined, counts as not portrait.
     */
    private boolean isPortrait()
    {
        boolean portrait;
        Configuration config = PhotoGalleryActivity.this.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portrait = false;
        }
        else
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            portrait = true;
        }
        else
        {
            portrait = false;
        }

        return portrait;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.activity_photo_gallery);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_camera_32dp);

                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            this.photoStore = PhotoBuffer.getInstance();

            initBitmapCache();

            portrait= isPortrait();

            computeThumbnailSize();

            recyclerView = findViewById(R.id.photosView);


            // Outside portrait the list scrolls sideways, with the halved thumbnails in a row.
            if (!portrait) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);
            } else {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);
            }
            adapter = new PhotoAdapter(this);
            recyclerView.setAdapter(adapter);

            // Swipes in all four directions are enabled, and onMove refuses every drag.
            ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                // a swipe in any direction removes the photo
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    try {
                        // removePhoto catches and logs its own failures, such as an out-of-range
                        // position.
                        int deletedIndex = viewHolder.getAdapterPosition();
                        adapter.removePhoto(deletedIndex);
                    } catch (Exception e) {
                        AnalyticsLoggerHolder.getInstance().logException(PhotoGalleryActivity.this, "photo on swipe", true, e);
                    }

                }
            };


            ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
            touchHelper.attachToRecyclerView(recyclerView);

        }
        catch (Exception e)
        {
            AnalyticsLoggerHolder.getInstance().logException(PhotoGalleryActivity.this, "showing photos", false , e);
        }
    }

    /**
     * Deletes every photo tracked in the PhotoBuffer, by content URI on Android 10+ and by file
     * path below, and stops tracking each deleted one. Once one deletion fails, the short-circuit
     * skips the remaining photos and the result is false. Any exception also yields false.
     */
    private boolean deleteAllPhotos()
    {
        boolean allRemoved = true;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                ContentResolver resolver = getApplicationContext().getContentResolver();

                // The loop walks a copy, so untrack calls inside it do not change the collection
                // being iterated.
                for (Photo photo : new ArrayList<>(photoStore.getPhotos())) {
                    // A delete count of 0 means the provider removed nothing, which counts as a
                    // failure, and the photo stays tracked.
                    if (!allRemoved || resolver.delete(photo.getUri(), null, null) <= 0) {
                        allRemoved = false;
                    } else {
                        photoStore.untrack(photo);
                    }
                }
            }
            else
            {
                for (Photo photo : new ArrayList<>(photoStore.getPhotos())) {
                    // Below Android 10 the file is removed through its path; a false from
                    // File.delete counts as a failure, as in the branch above.
                    if (!allRemoved || !new File(photo.getPath()).delete())
                    {
                        allRemoved = false;
                    }
                    else
                    {
                        photoStore.untrack(photo);
                    }
                }
            }
        } catch (Exception e) {
            allRemoved = false;
            AnalyticsLoggerHolder.getInstance().logException(PhotoGalleryActivity.this, "removing photos", false, e);
        }

        return allRemoved;
    }

    /**
     * Lazily creates one single-thread executor shared by list loading and thumbnail decodes, so
     * these tasks run one at a time in submission order. All of its callers in this class run on
     * the UI thread.
     */
    public ExecutorService getExecutor()
    {
        if (executor == null)
        {
            executor = Executors.newSingleThreadExecutor();
        }

        return executor;
    }

    /**
     * Shown when the loaded list is empty; OK closes the gallery.
     */
    public void showNoPhotos()
    {
        Snackbar sb = Snackbar.make
                (
                        findViewById(R.id.placeSnackBar),
                        getString(R.string.no_photos_found),
                        Snackbar.LENGTH_INDEFINITE
                );


        sb.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sb.show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try {

            // Until the load below finishes, the adapter sees an empty list.
            photos = new ArrayList<Photo>();

            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Photo> loaded = new PhotoLoader().loadPhotos(PhotoGalleryActivity.this);
                        // Filled here and handed to the adapter on the UI thread, which reads it.
                        final List<Photo> shown = new ArrayList<Photo>();
                        // Photos swiped away earlier and still waiting in PhotoBuffer are left
                        // out, so they stay hidden when the activity comes back.
                        for (Photo photo : loaded)
                        {
                            Set<Photo> bufPhotos = photoStore.getPhotos();
                            if (!bufPhotos.contains(photo))
                            {
                                shown.add(photo);
                            }

                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The list is swapped on the UI thread, the same thread the
                                    // adapter reads it on.
                                    photos = shown;
                                    if (recyclerView.getAdapter() != null) {
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    }

                                    // The check uses the full loaded list, so the snackbar appears
                                    // only when the device has no photos at all, not when every
                                    // photo is merely tracked.
                                    if (loaded.isEmpty()) {
                                        showNoPhotos();
                                    }
                                } catch (Exception e) {
                                    AnalyticsLoggerHolder.getInstance().logException(PhotoGalleryActivity.this, "notify gallery load", true, e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        AnalyticsLoggerHolder.getInstance().logException(PhotoGalleryActivity.this, "gallery load", true, e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            AnalyticsLoggerHolder.getInstance().logException(PhotoGalleryActivity.this, "gallery resume", true, e);
        }
    }


    @Override
    protected void onStop() {

        // Photos still tracked when the activity stops are deleted for good, so the undo offered
        // after a swipe lasts only until then.
        boolean allRemoved = deleteAllPhotos();
        if (!allRemoved)
        {
            AnalyticsLoggerHolder.getInstance().logError(PhotoGalleryActivity.this, "photo not removed", false);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Ends the executor's thread, which would otherwise outlive the activity.
        if (executor != null) {
            // Tasks already queued still run; new submissions are refused after this.
            executor.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        try {

            // At MODERATE or above the whole cache is dropped. From BACKGROUND up to just below
            // MODERATE the limit is halved, and repeated calls keep halving it. Lower levels leave
            // the cache unchanged.
            if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                bitmapCache.evictAll();
            } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                bitmapCache.resize(bitmapCache.maxSize() / 2);
            }
        }
        catch (Exception e)
        {
            AnalyticsLoggerHolder.getInstance().logException(PhotoGalleryActivity.this, "gallery trim mem", true, e);
        }
    }

    /**
     * Binds the photos list to thumbnail views and handles swipe removal and its undo.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

        private LayoutInflater inflater;


        PhotoAdapter(Context ctx)
        {
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public PhotoAdapter.PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.photo_item_view, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PhotoAdapter.PhotoViewHolder holder, int position) {
            try {
                ImageView imageView = holder.imageView;

                // Every item gets the same fixed size from computeThumbnailSize, whatever the
                // photo's own shape; FIT_CENTER fits the image inside it.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(thumbWidth, thumbHeight);
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setPadding(8, 8, 8, 8);


                Bitmap bitmap;
                // The cache key and the load task follow the API level: content Uri on Android
                // 10+, file path below, the same choice that deleteAllPhotos and the click handler
                // make.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = photos.get(position).getUri();
                    // The photo this view shows now: a decode ending for an earlier one is not
                    // shown.
                    imageView.setTag(uri);
                    bitmap = bitmapCache.get(uri);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        getExecutor().submit(new ImageLoadTask(uri, imageView));
                        // Clearing the image keeps a recycled view from showing its previous photo
                        // until the decode arrives.
                        imageView.setImageBitmap(null);
                    }
                }
                else
                {
                    String path = photos.get(position).getPath();
                    imageView.setTag(path);
                    bitmap = bitmapCache.get(path);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        getExecutor().submit(new ImageLoadTask(path, imageView));
                        imageView.setImageBitmap(null);
                    }

                }

            } catch (Exception e) {
                AnalyticsLoggerHolder.getInstance().logException(PhotoGalleryActivity.this, "view holder", true, e);
            }

        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        Photo getPhoto(int index)
        {
            return photos.get(index);
        }

        /**
         * Removes the item from the list and tracks it in PhotoBuffer, so it is deleted in onStop.
         * Undo appends the photo at the end of the list rather than at its old position, and stops
         * tracking it.
         */
        void removePhoto(final int index)
        {
            final Activity outerActivity = PhotoGalleryActivity.this;
            try {
                final Photo photo = photos.remove(index);
                photoStore.track(photo);

                notifyDataSetChanged();

                if (photo!=null)
                {
                    Snackbar sb = Snackbar.make
                            (
                                    outerActivity.findViewById(R.id.placeSnackBar),
                                    outerActivity.getString(R.string.list_removed),
                                    Snackbar.LENGTH_LONG
                            );
                    sb.setAction(R.string.list_remove_undo,
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    photos.add(photo);
                                    PhotoGalleryActivity.this.photoStore.untrack(photo);
                                    PhotoAdapter.this.notifyDataSetChanged(); // notify recycler view
                                }
                            });

                    sb.show();
                }

            } catch (Exception e) {
                AnalyticsLoggerHolder.getInstance().logException(outerActivity, "remove photo", true, e);
            }
        }

        /**
         * Decodes one thumbnail off the UI thread and hands it over on the UI thread. Each
         * constructor sets only one of path and uri, and the other stays null.
         */
        private class ImageLoadTask implements Runnable{

            private ImageView imageView;
            private String path;
            private Uri uri;


            ImageLoadTask(String path, ImageView imageView)
            {
                this.path = path;
                this.imageView = imageView;

            }


            public ImageLoadTask(Uri uri, ImageView imageView) {
                this.uri = uri;
                this.imageView = imageView;
            }


            /**
             * When rotation is non-zero this returns a new rotated bitmap and recycles the input,
             * so callers must use only the returned one; with 0 the input comes back unchanged.
             */
            private Bitmap rotateBitmap(final Bitmap img, int rotation)
            {
                Bitmap orientedImg = img;
                if (rotation != 0)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);

                    // rotate the Bitmap
                    orientedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(),
                            img.getHeight(), matrix, true);

                    // recycle the source bitmap, this will be no longer used.
                    img.recycle();
                }
                return orientedImg;
            }

            private Bitmap decodeUri(final BitmapFactory.Options options, Uri uri) throws IOException {
                Bitmap bitmap;
                // try-with-resources closes the descriptor once decoding and rotation are done,
                // also when either throws.
                try (ParcelFileDescriptor parcelFileDescriptor = PhotoGalleryActivity.this.getApplicationContext().getContentResolver().openFileDescriptor(uri, "r");) {

                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                    bitmap = rotateBitmap(bitmap, ExifRotation.readRotation(bitmap, PhotoGalleryActivity.this.getApplicationContext(), uri).rotation);

                }
                return bitmap;
            }

            private Bitmap decodePath(final BitmapFactory.Options options, String path) throws IOException {
                Bitmap bitmap;
                bitmap = BitmapFactory.decodeFile(path, options);
                bitmap = rotateBitmap(bitmap, ExifRotation.readRotation(bitmap, new ExifInterface(path)).rotation);


                return bitmap;
            }


            @Override
            public void run() {
                try {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // Every decode is shrunk by the same sampleSize; e.g. 4 gives a quarter of
                        // each side.
                        options.inSampleSize = sampleSize;

                        final Bitmap decoded = decodeUri(options, uri);

                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The bitmap is cached even if the view has since been
                                            // rebound, so a later bind of this Uri finds it. It is
                                            // shown only if the view's tag still names this Uri.
                                            bitmapCache.put(uri, decoded);
                                            if (uri.equals(imageView.getTag())) {
                                                imageView.setImageBitmap(decoded);
                                            }
                                        } catch (Exception e) {
                                            AnalyticsLoggerHolder.getInstance().logException(PhotoGalleryActivity.this, "gallery put photo", true, e);
                                        }
                                    }
                                }
                        );
                    }
                    else
                    {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = sampleSize;

                        final Bitmap decoded = decodePath(options, path);

                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Same caching and tag check as the Uri branch, keyed
                                            // by path.
                                            bitmapCache.put(path, decoded);
                                            if (path.equals(imageView.getTag())) {
                                                imageView.setImageBitmap(decoded);
                                            }
                                        } catch (Exception e) {
                                            AnalyticsLoggerHolder.getInstance().logException(PhotoGalleryActivity.this, "gallery put photo", true, e);
                                        }
                                    }
                                }
                        );
                    }
                } catch (Exception e) {
                    // A failed decode is only logged; the view keeps the empty image set at bind
                    // time.
                    AnalyticsLoggerHolder.getInstance().logException(PhotoGalleryActivity.this, "gallery load photo", true, e);
                }
            }
        }

        /**
         * Holds one thumbnail view and opens PhotoPreviewActivity when it is tapped.
         */
        public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            ImageView imageView;

            PhotoViewHolder(View view)
            {
                super(view);

                imageView = view.findViewById(R.id.photoView);
                imageView.setOnClickListener(this);

            }

            @Override
            public void onClick(View v){
                try {
                    int idx = getAdapterPosition();
                    // Looks the photo up through the adapter at the holder's position when the tap
                    // happens.
                    Photo photo = adapter.getPhoto(idx);


                    Intent intent = new Intent(PhotoGalleryActivity.this, PhotoPreviewActivity.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The PHOTO_PREVIEW_PATH extra holds a Uri on Android 10+ and a String
                        // path below, so its type depends on the API level.
                        intent.putExtra("PHOTO_PREVIEW_PATH", photo.getUri());
                    }
                    else
                    {
                        intent.putExtra("PHOTO_PREVIEW_PATH", photo.getPath());
                    }
                    startActivity(intent);

                }
                catch (Exception e)
                {
                    AnalyticsLoggerHolder.getInstance().logException(PhotoGalleryActivity.this, "gallery click", true, e);
                }

            }

        }

    }

}
