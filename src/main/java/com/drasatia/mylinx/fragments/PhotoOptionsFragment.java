package com.drasatia.mylinx.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.drasatia.mylinx.R;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

/**
 * Photo option fragment.
 */

public class PhotoOptionsFragment extends DialogFragment {

    /**
     * A local context.
     */
    private Context mContext;

    /**
     * The photo name base.
     */
    private String mPhotoNameBase;

    /**
     * The full size photo path.
     */
    private String mFullSizePhotoPath;

    /**
     * The callback listener.
     */
    private PhotoOptionListener mCallback;

    /**
     * Photo option listener interface.
     */
    public interface PhotoOptionListener {

        /**
         * Called when the photo is captured/selected and ready for processing.
         * <p>
         *  @param uri the uri of the photo selected or taken.
         */
        void onPhotoReady(final Uri uri);
    }

    /**
     * Static instance getter.
     * <p>
     *  @return a new instance of the fragment.
     */
    static PhotoOptionsFragment newInstance() {
        return new PhotoOptionsFragment();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            mContext = context;
            // The assignment and the cast share one try, so the context is stored before the cast
            // can fail; the catch rethrows with the listener name in the message.
            mCallback = (PhotoOptionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PhotoOptionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.AppTheme));

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.fragment_photo_options, null);
        // Returning null here leaves the framework to build its own dialog instead of this one.
        if (dialogView == null) {
            return null;
        }

        TextView tv = dialogView.findViewById(R.id.choose_photo);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dispatchChoosePictureIntent();
            }
        });
        
        // The dialog has no buttons; it closes from onActivityResult after the picker returns, or
        // by the user dismissing it.
        return builder.setTitle(R.string.common_photo_options_send_photo)
                .setView(dialogView)
                .create();
    }

    /**
     * Create and return an image file.
     *
     * @return the file of the photo taken.
     * @throws IOException if any.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        // The path is built from a timestamp with seconds resolution, so two calls in the same
        // second give the same name, for example JPEG_20240101_120000.jpg.
        mPhotoNameBase =  mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) +
                "//" + imageFileName;
        File image = new File(mPhotoNameBase + ".jpg");

        // Both fields are set as side effects so later steps can find the file without the return
        // value.
        mFullSizePhotoPath = image.getAbsolutePath();
        return image;
    }

    // Constants
    static final int REQUEST_CHOOSE_PHOTO = 1;

    /**
     * Start the choose a photo activity.
     */
    private void dispatchChoosePictureIntent() {
        Intent chooseImageIntent = new Intent();
        chooseImageIntent.setType("image/*");
        chooseImageIntent.setAction(Intent.ACTION_GET_CONTENT);
        // Started from the fragment so the result comes back to this fragment's onActivityResult
        // with REQUEST_CHOOSE_PHOTO.
        startActivityForResult(
                Intent.createChooser(chooseImageIntent, "Select Picture"),
                REQUEST_CHOOSE_PHOTO);
    }

    /**
     * Add a picture to the gallery.
     *
     * @param fullPhotoPath the photo path.
     */
    private void galleryAddPic(String fullPhotoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(fullPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);
    }

    /**
     * Process the result from the operation.
     *
     * @param requestCode the request code. This is one of {@link #REQUEST_CHOOSE_PHOTO}.
     * @param resultCode the result code whether the operation was canceled or completed successfully.
     * @param data the data from the operation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_PHOTO) {
                // A result of RESULT_OK with this request code is expected to carry the chosen
                // image's uri in the intent data.
                mCallback.onPhotoReady(data.getData());
            }
        }

        // Runs for every result, including cancel and other request codes, so the dialog always
        // closes once the picker returns.
        dismiss();
    }

    /**
     * Delete the file.
     *
     * @param fileWithFullPath the full path of the file to be deleted.
     */
    private void deleteFile(String fileWithFullPath) {
        File imageFile = new File(fileWithFullPath);
        if (!imageFile.delete()) {
            Timber.d("delete file: " + fileWithFullPath + " failed");
        }
    }

    /**
     * Resize the bitmap image to a new file.
     *
     * @param fullPathToImage the full path of the image to resize.
     * @param newPathForImage the full path to save the new image.
     * @param pixels the desired image size.
     * @param quality the desired image quality.
     * @return a new bitmap of the resized image.
     */
    public static Bitmap resizeBitMapImage(String fullPathToImage, String newPathForImage, int pixels, int quality) {
        // Uses the same value for width and height, so pixels bounds a square target.
        Bitmap bitmap = resizeBitMapImage(fullPathToImage, pixels, pixels);

        if (null != bitmap) {
            FileOutputStream out = null;
            try {
                // The file stream is wrapped so writes are instrumented by Sentry; it is still
                // closed in the finally block.
                out = SentryFileOutputStream.Factory.create(new FileOutputStream(newPathForImage), newPathForImage);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (null != out)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The bitmap is returned even when writing the file failed, and null only when decoding
        // failed.
        return bitmap;
    }

    /**
     * Resize a bitmap image to the desired height and width.
     *
     * @param fullPathToImage the full path of the image to resize.
     * @param requiredWidth the desired image width.
     * @param requiredHeight the desired image height.
     * @return a new bitmap of the resized image.
     */
    public static Bitmap resizeBitMapImage(String fullPathToImage, int requiredWidth, int requiredHeight) {
        Bitmap bitmap = null;
        try {
            //Decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds only outWidth and outHeight are filled; no pixel memory is
            // allocated.
            BitmapFactory.decodeFile(fullPathToImage, options);

            // Find the correct scale value. It should be the power of 2.
            int scale = 0;
            // Scales along the side that differs most from its target.
            Boolean scaleByHeight = Math.abs(options.outHeight - requiredHeight) >= Math.abs(options.outWidth - requiredWidth);
            // Small images keep scale 0, which the decoder treats as no subsampling.
            if(options.outHeight * options.outWidth * 2 >= 1638){
                // ratios use integer division
                scale = (int) Math.pow(2, (int) Math.floor(Math.log(scaleByHeight
                        ? (double) (options.outHeight / requiredHeight)
                        : options.outWidth / requiredWidth) / Math.log(2)));
            }

            //Decode with inSampleSize
            options.inJustDecodeBounds = false;
            // A 128 byte scratch buffer is supplied for decoding.
            options.inTempStorage = new byte[128];
            // Retries with twice the sample size after each exception; a scale of 0 doubled stays
            // 0, so that case repeats the same attempt.
            while(true){
                try {
                    options.inSampleSize = scale;
                    bitmap =  BitmapFactory.decodeFile(fullPathToImage, options);
                    break;
                } catch(Exception e) {
                    // For example a scale of 2 becomes 4, quartering the decoded pixel count.
                    scale *= (double)2;
                }
            }

        } catch (Exception e) {
            Timber.e(e, "resizeBitMapImage: failed");
        }
        return bitmap;
    }
}
