/*
 * Edits the camera settings: photo quality on a seek bar, photo count on a NumberValueSpinner, and
 * preview size from a drop-down of the sizes CameraConfigManager reports. loadSettings fills the
 * widgets from the manager's CameraSettings on create and on every resume, and onPause writes them
 * back through saveSettings. The drop-down's listener records in sizeChanged whether the chosen
 * size differs from the preview size at load time. Only then does saving also pass a new
 * AimPreferences to saveFaceDest and reconfigure the camera. Load and save each catch every
 * exception and log it through AnalyticsLoggerHolder.
 */
package com.jaldario.ap.aiselfie;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.images.Size;

import com.jaldario.ap.aiselfie.common.CameraConfig;
import com.jaldario.ap.aiselfie.common.CameraConfigManager;
import com.jaldario.ap.aiselfie.common.CameraSettings;
import com.jaldario.ap.aiselfie.common.NumberValueSpinner;
import com.jaldario.ap.aiselfie.settings.AimPreferences;
import com.jaldario.ap.aiselfie.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CameraSettingsActivity extends AppCompatActivity {


    /**
     * Wraps a size so the spinner label, taken from toString(), reads "width x height", for example
     * "1280 x 720".
     */
    public static class CameraSizeItem {
        private Size size;

        public CameraSizeItem(Size size) {
            this.size = size;
        }

        public Size getSize() {
            return size;
        }

        @Override
        public String toString() {
            return size.getWidth() + " x " + size.getHeight();
        }
    }

    /**
     * Set when the spinner's selection differs from the current preview size; saveSettings uses it
     * to decide whether to reconfigure the camera.
     */
    private boolean sizeChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_camera);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_speech_32dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final AnalyticsLoggerHolder logger = AnalyticsLoggerHolder.getInstance();
        try {
            // Android calls onResume right after onCreate, so on first start the widgets are
            // loaded twice; loading only sets values and replaces the adapter and listener, so the
            // second pass overwrites the first.
            loadSettings();
        } catch (Exception e) {
            logger.logException(this, "sms settings activity on create", true, e);
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadSettings() {
        try {
            final CameraConfigManager confManager = CameraConfigManager.getInstance();
            final CameraSettings settings = confManager.getSettings(this);

            final SeekBar picQuality = findViewById(R.id.configPhotoQuality);
            // SeekBar clamps progress to its range, so a stored quality outside it shows as the
            // nearest end.
            picQuality.setProgress(settings.getQuality());

            final NumberValueSpinner numberValueSpinner = findViewById(R.id.configPhotosNumberPicker);
            numberValueSpinner.setValue(settings.getPhotoCount());

            final Spinner sizeSelection = findViewById(R.id.configCameraPhotoSize);

            // Read once per load; the listener below compares every selection against this value,
            // not against any size saved since.
            final Size current = confManager.getCameraConfig(this).getPreviewSize();
            // Item order follows the set's iteration order; the listener and findSelectedIndex
            // both index into this same list, so their positions agree.
            List<CameraSizeItem> listItems = toSizeItems(CameraConfigManager.getInstance().getPreviewSizes(this));
            final ArrayAdapter<CameraSizeItem> sizesAdapter = new ArrayAdapter<CameraSizeItem>(this, R.layout.stream_spinner_item, R.id.streamText, listItems);
            sizesAdapter.setDropDownViewResource(R.layout.stream_spinner_dropdown_item);
            sizeSelection.setAdapter(sizesAdapter);
            sizeSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // For example, with current at 1280 x 720, picking 1920 x 1080 sets true and
                    // picking 1280 x 720 again sets false, so only the latest choice counts.
                    sizeChanged = !listItems.get(position).getSize().equals(current);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Selects the entry matching the camera config's preview size, or passes -1 when none
            // matches.
            sizeSelection.setSelection(findSelectedIndex(listItems, confManager.getCameraConfig(this)));
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "camera settings", true, e);
        }
    }

    /**
     * Returns the position of the first item whose height and width both equal the preview size's, or
     * -1 if no item matches.
     */
    private int findSelectedIndex(List<CameraSizeItem> itemList, CameraConfig config) {
        int index = 0;
        for (CameraSizeItem item : itemList) {
            // With items 640 x 480 and 1280 x 720 and a preview of 1280 x 720, the first item
            // fails the check and the method returns 1.
            if (config.getPreviewSize().getHeight() == item.size.getHeight() && config.getPreviewSize().getWidth() == item.size.getWidth()) {
                return index;
            }
            index++;
        }

        return -1;
    }

    private List<CameraSizeItem> toSizeItems(Set<Size> sizes) {
        List<CameraSizeItem> result = new ArrayList<>();
        // One item per size, in the set's iteration order, which is the order shown in the
        // drop-down.
        for (Size size : sizes) {
            result.add(new CameraSizeItem(size));
        }

        return result;
    }


    @Override
    protected void onPause() {
        try {
            // Saving before super.onPause stores the values whenever the screen loses focus,
            // including when the user goes back.
            saveSettings();
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "storing camera settings", true, e);
        }

        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        try {
            loadSettings();
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "resuming settings activity", true, e);
        }
    }

    private void saveSettings() {
        try {
            final CameraConfigManager confManager = CameraConfigManager.getInstance();
            final CameraSettings settings = confManager.getSettings(this);

            final SeekBar picQuality = findViewById(R.id.configPhotoQuality);
            int quality = picQuality.getProgress();
            // Quality has a floor of 10: progress 4 is stored as 10, while 55 is stored as is.
            if (quality < 10) {
                quality = 10;
            }
            settings.setQuality(quality);

            final NumberValueSpinner numberValueSpinner = findViewById(R.id.configPhotosNumberPicker);
            settings.setPhotoCount(numberValueSpinner.getValue());

            final Spinner sizeSelection = findViewById(R.id.configCameraPhotoSize);
            // With nothing selected this is null, and the preview size stays as it is.
            CameraSizeItem selectedItem = (CameraSizeItem) sizeSelection.getSelectedItem();
            if (selectedItem != null) {
                settings.setPreviewSize(selectedItem.getSize());
            }

            // Quality, count and size are saved first, whether or not the size changed; the
            // reconfiguration below runs only after the saved settings hold the new size.
            confManager.saveSettings(settings, this);

            if (sizeChanged) {
                // Both calls run only for a new size; if the first throws, the second is skipped
                // and the catch below logs it.
                SettingsManager.getInstance().saveFaceDest(new AimPreferences(), this);
                confManager.configureCamera(this);
            }
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "store camera conf", true, e);
        }
    }

}
