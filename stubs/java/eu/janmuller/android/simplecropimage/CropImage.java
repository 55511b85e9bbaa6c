package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for simple-crop-image's CropImage (the library is not served here): without asking the
 * user, it turns the image at "image-path" by "rotation_in_degrees", crops its centre to
 * aspectX:aspectY (0:0 keeps it whole), scales it to outputX x outputY when given, writes it back
 * as JPEG at "compress_quality" and returns RESULT_OK with "image-path".
 */
public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String path = in.getStringExtra("image-path");
        // read through a stream: decodeFile's own close needs java.io opened to Robolectric
        Bitmap image = null;
        try (InputStream file = new FileInputStream(path)) {
            image = BitmapFactory.decodeStream(file);
        } catch (IOException ignored) {
        }
        if (image == null) {
            finish();
            return;
        }
        Matrix rotation = new Matrix();
        rotation.postRotate(in.getFloatExtra("rotation_in_degrees", 0f));
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), rotation, true);

        int w = image.getWidth();
        int h = image.getHeight();
        int aspectX = in.getIntExtra("aspectX", 0);
        int aspectY = in.getIntExtra("aspectY", 0);
        if (aspectX > 0 && aspectY > 0) {
            if (w * aspectY > h * aspectX) {
                w = h * aspectX / aspectY;
            } else {
                h = w * aspectY / aspectX;
            }
        }
        image = Bitmap.createBitmap(image, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);
        int outputX = in.getIntExtra("outputX", 0);
        int outputY = in.getIntExtra("outputY", 0);
        if (in.getBooleanExtra("scale", false) && outputX > 0 && outputY > 0) {
            image = Bitmap.createScaledBitmap(image, outputX, outputY, true);
        }

        try (OutputStream out = new FileOutputStream(path)) {
            image.compress(Bitmap.CompressFormat.JPEG, in.getIntExtra("compress_quality", 90), out);
        } catch (IOException e) {
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("image-path", path));
        finish();
    }
}
