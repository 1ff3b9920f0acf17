// Stand-in for the EasyImage library (not served here): the system's picker or camera, the picture copied to the cache.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {
    private static final int GALLERY_REQUEST_CODE = 9301;
    private static final int CAMERA_REQUEST_CODE = 9302;

    public void openGallery(Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALLERY_REQUEST_CODE);
    }

    public void openCameraForImage(Activity activity) {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST_CODE);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        if (requestCode != GALLERY_REQUEST_CODE && requestCode != CAMERA_REQUEST_CODE) {
            return;
        }
        MediaSource source = requestCode == GALLERY_REQUEST_CODE ? MediaSource.GALLERY : MediaSource.CAMERA_IMAGE;
        if (resultCode != Activity.RESULT_OK) {
            callback.onCanceled(source);
            return;
        }
        File file = new File(activity.getCacheDir(), "EasyImage_" + System.currentTimeMillis());
        try (OutputStream out = new FileOutputStream(file)) {
            // The camera's small bitmap comes from the data extra here, whereas the library has
            // the camera write to a file.
            if (source == MediaSource.CAMERA_IMAGE) {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (Exception e) {
            callback.onImagePickerError(e, source);
            return;
        }
        callback.onMediaFilesPicked(new MediaFile[] {new MediaFile(file)}, source);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Ignored here, so one picture is returned; the library passes it to the picker.
         */
        public Builder allowMultiple(boolean allowMultiple) {
            return this;
        }

        public EasyImage build() {
            return new EasyImage();
        }
    }
}
