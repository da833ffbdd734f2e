// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable): the real library decodes
// with its own native .so built for Android's libc, which a JVM host can't load. This one decodes
// the GIF's first frame with the framework's BitmapFactory and shows it still.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Extends BitmapDrawable, so it lacks the library's Animatable playback controls such as start,
 * stop and seekTo.
 */
public class GifDrawable extends BitmapDrawable {

    public GifDrawable(byte[] bytes) throws IOException {
        super(null, decode(bytes));
    }

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, decode(res, id));
    }

    private static Bitmap decode(byte[] bytes) throws IOException {
        if (bytes == null) {
            throw new NullPointerException("Source is null");
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("not a decodable image");
        }
        return bitmap;
    }

    private static Bitmap decode(Resources res, int id) throws IOException {
        try (InputStream in = res.openRawResource(id)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not a decodable image");
            }
            return bitmap;
        }
    }
}
