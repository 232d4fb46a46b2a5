/*
 * Shows a photo in a CropImageView where the user can crop, rotate and flip it, then share it or
 * store it and close. onCreate reads the photo from the intent extras: a Uri on Android Q and
 * later, a file path below that. It loads the photo asynchronously, and onSetImageUriComplete
 * resets the crop window to the whole image. The share, store and crop buttons check
 * hasUnsavedChanges. If there are changes, they save a new file asynchronously, and
 * onCropImageComplete reloads that file and then carries out any pending share or finish. The
 * CropImageView listeners are attached in onStart and cleared in onStop, so callbacks only reach
 * the activity between those two calls.
 */
package com.jaldario.ap.aiselfie;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.jaldario.ap.aiselfie.edit.CropImageView;
import com.jaldario.ap.aiselfie.edit.EditSettings;
import com.jaldario.ap.aiselfie.legacy.ActivityStub;
import com.jaldario.ap.aiselfie.photo.FileNamer;

import java.io.File;

public class PhotoPreviewActivity extends AppCompatActivity implements CropImageView.OnCropWindowChangedListener,
        CropImageView.OnSetImageUriCompleteListener, CropImageView.OnSetCropOverlayMovedListener,
        CropImageView.OnCropImageCompleteListener {
    private CropImageView cropView;
    private EditSettings editSettings;
    private ActivityStub previewResources;
    private String photoPath;
    private Uri photoUri;
    /**
     * Set when storeImage starts an asynchronous save; onCropImageComplete finishes the activity
     * once that save succeeds.
     */
    private boolean pendingFinish;
    /**
     * Set when shareImage starts an asynchronous save; onCropImageComplete clears it and shares
     * the saved file.
     */
    private boolean pendingShare;
    /**
     * Rotation and flip do not change the crop rect, so this flag records them; it is cleared when
     * a save completes.
     */
    private boolean hasEdits;

    /**
     * Exceptions are logged rather than rethrown, and hasEdits is only set if the flip call
     * returns normally.
     */
    private void flipImage() {
        try {
            cropView.flipImageHorizontally();

            hasEdits = true;
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "flip", true, e);
        }
    }

    /**
     * True when the crop window no longer covers the whole image or a rotate or flip has happened.
     * Right after a load the crop rect equals the whole-image rect, so this stays false until the
     * user moves the crop window or rotates or flips.
     */
    private boolean hasUnsavedChanges() {
        return !(cropView.getCropRect().equals(cropView.getWholeImageRect())) || hasEdits;
    }

    /**
     * With no pending flags set, the saved file simply becomes the displayed image once
     * onCropImageComplete reloads it. When there are no changes, nothing happens.
     */
    protected void cropImage() {
        try {
            if (hasUnsavedChanges()) {
                FileNamer namer = new FileNamer();
                namer.identity();
                // Each save writes to a freshly named file, so the previously loaded photo is not
                // overwritten.
                String editedPath = namer.createFilePath(this);
                // This is a file Uri; launchShareIntent converts such Uris to content Uris before
                // sharing.
                Uri editedUri = Uri.fromFile(new File(editedPath));
                cropView.saveCroppedImageAsync(editedUri, editSettings.outputFormat,
                        editSettings.outputQuality, editSettings.outputWidth, editSettings.outputHeight, editSettings.outputSizeOptions);
            }

        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "crop", true, e);
        }
    }

    public void initActionButtons() {
        try {
            findViewById(R.id.sharePhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareImage();
                }
            });

            findViewById(R.id.storePhotoButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storeImage();
                }
            });

            findViewById(R.id.cropImageButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cropImage();
                }
            });

            findViewById(R.id.rotateLeftImageButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Left rotation uses the negated step from EditSettings, and right rotation
                    // uses the positive step.
                    rotateImage(-editSettings.rotationStep);
                }
            });

            findViewById(R.id.rotateRightImageButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotateImage(editSettings.rotationStep);
                }
            });

            findViewById(R.id.flipHImageButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flipImage();
                }
            });
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "init action buttons", true, e);
        }
    }

    protected void rotateImage(int degrees) {
        try {
            cropView.rotateImage(degrees);
            hasEdits = true;
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "rotate", true, e);
        }
    }

    public void shareImage() {
        try {
            // Edits must be written to a file before sharing, so the share is deferred to
            // onCropImageComplete.
            if (hasUnsavedChanges()) {
                FileNamer namer = new FileNamer();
                namer.identity();
                String editedPath = namer.createFilePath(this);
                Uri editedUri = Uri.fromFile(new File(editedPath));
                cropView.saveCroppedImageAsync(editedUri, editSettings.outputFormat,
                        editSettings.outputQuality, editSettings.outputWidth, editSettings.outputHeight, editSettings.outputSizeOptions);
                // Set after the save is started; if saveCroppedImageAsync throws, the flag stays
                // false and the exception is logged.
                pendingShare = true;
            } else {
                // launchShareIntent wraps a file Uri (below Q, or after an edit) in a FileProvider
                // content Uri.
                launchShareIntent(photoUri);
            }
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "share", true, e);
        }
    }

    public void launchShareIntent(Uri shareUri) {
        try {
            // A file Uri cannot be handed to another app, so the file goes out through the
            // FileProvider. The authority must match the provider declared in the manifest.
            if (ContentResolver.SCHEME_FILE.equals(shareUri.getScheme())) {
                shareUri = FileProvider.getUriForFile(this, "com.jaldario.ap.aiselfie.fileprovider", new File(shareUri.getPath()));
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            // Lets the app chosen in the chooser read the content Uri without holding storage
            // permission itself.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share with"));
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "share", true, e);
        }
    }

    protected void storeImage() {
        try {
            if (hasUnsavedChanges()) {
                FileNamer namer = new FileNamer();
                namer.identity();
                String editedPath = namer.createFilePath(this);
                Uri editedUri = Uri.fromFile(new File(editedPath));
                cropView.saveCroppedImageAsync(editedUri, editSettings.outputFormat,
                        editSettings.outputQuality, editSettings.outputWidth, editSettings.outputHeight, editSettings.outputSizeOptions);
                // The activity stays open until the save callback arrives, because finishing now
                // could drop the result.
                pendingFinish = true;
            } else {
                // Nothing to save, so the activity closes right away.
                finish();
            }
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "store", true, e);
        }
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        try {
            if (error == null) {
                // Resetting the crop window to the whole image makes hasUnsavedChanges false for a
                // newly loaded image, including a saved edit reloaded by onCropImageComplete.
                cropView.setCropRect(cropView.getWholeImageRect());
                // A value of -1 or lower leaves the loaded image unrotated.
                if (editSettings.initialRotation > -1) {
                    cropView.setRotatedDegrees(editSettings.initialRotation);
                }
            } else {
                AnalyticsLoggerHolder.getInstance().logException(this, "image crop", true, error);
            }
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "handle image crop", true, e);
        }
    }

    @Override
    public void onCropOverlayMoved(Rect rect) {

    }

    @Override
    public void onCropWindowChanged() {
        //not used
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        try {
            // The flag is cleared before the result is checked, so it is reset on failed saves as
            // well.
            hasEdits = false;
            if (result.isSuccessful()) {
                // Reloading the saved file makes it the new base image, and onSetImageUriComplete
                // then resets the crop window over it.
                cropView.setImageUriAsync(result.getUri());
                // Later shares without further edits use this saved file instead of the original
                // photo.
                photoUri = result.getUri();
                // A pending finish takes precedence over a pending share; it is not reset because
                // the activity is closing.
                if (pendingFinish) {
                    finish();
                } else if (pendingShare) {
                    pendingShare = false;
                    // Shares the freshly saved file, as shareImage does.
                    launchShareIntent(photoUri);
                }
            }
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "on crop complete", true, e);
        }
    }


    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_image_preview);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setHomeAsUpIndicator(R.drawable.ic_camera_32dp);
                ab.setDisplayHomeAsUpEnabled(true);
            }
            Intent intent = getIntent();
            editSettings = new EditSettings();

            cropView = findViewById(R.id.photoView);

            initActionButtons();

            // Without extras no image is loaded and the rate prompt is skipped.
            if (intent != null && intent.getExtras() != null) {

                // On Q and later the extra holds a Uri object; below Q it holds a file path string
                // that is wrapped as a file Uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    photoUri = (Uri) intent.getExtras().get("PHOTO_PREVIEW_PATH");
                } else {
                    photoPath = intent.getExtras().getString("PHOTO_PREVIEW_PATH");
                    photoUri = Uri.fromFile(new File(photoPath));
                }

                cropView.setImageUriAsync(photoUri);

                RateHelper rateHelper = new RateHelper();
                rateHelper.promptIfEligible(this);
            }
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "photo view", true, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_support, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        try {
            if (previewResources != null) {
                previewResources.start();
            }

        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "photo preview dest", true, e);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // Registering here, and clearing in onStop, means crop and load results are only
            // handled while the activity is started.
            cropView.setOnSetImageUriCompleteListener(this);
            cropView.setOnCropImageCompleteListener(this);
            cropView.setOnCropWindowChangedListener(this);
            cropView.setOnSetCropOverlayMovedListener(this);
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "start", true, e);
        }
    }

    @Override
    protected void onStop() {
        try {
            // Clearing the listeners drops the view's references to this activity, so a save
            // finishing after stop is not delivered here.
            cropView.setOnSetImageUriCompleteListener(null);
            cropView.setOnCropImageCompleteListener(null);
            cropView.setOnCropWindowChangedListener(null);
            cropView.setOnSetCropOverlayMovedListener(null);
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "stop", true, e);
        }
        super.onStop();
    }

}
