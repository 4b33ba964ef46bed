/*
 * Center-crops an image to the requested size, then paints it into an equally sized ARGB_8888
 * bitmap clipped to a rounded rectangle. The constructor converts the corner radius from the given
 * units to pixels once, using the system display density. That pixel value also forms the disk
 * cache key.
 */
package app.blur;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class RoundedCornersTransformation extends BitmapTransformation {

    /**
     * Radius in pixels. For example, 8 at a density of 2.0 gives 16.0f.
     */
    private final float cornerRadius;

    public RoundedCornersTransformation(int pixels) {
        cornerRadius = pixels* Resources.getSystem().getDisplayMetrics().density;
    }

    protected Bitmap transform(@NonNull BitmapPool pool,
                                          @NonNull Bitmap toTransform,
                                          int outWidth,
                                          int outHeight) {
        // Rounding is applied to the already-cropped bitmap, so the corners land on the final
        // outWidth by outHeight edges.
        final Bitmap bitmap = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        return roundCorners(pool, bitmap);
    }


    private Bitmap roundCorners(BitmapPool pool, Bitmap source) {
        if (source != null) {
            // A pooled bitmap of the same size is reused when one is available; otherwise a new
            // one is allocated.
            Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            // With CLAMP, the shader maps source pixels 1:1 from the origin. Pixels outside the
            // rounded rectangle are never drawn and stay transparent in a cleared bitmap.
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // Anti-aliasing smooths the curved corner edges.
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0.0F, 0.0F, source.getWidth(), source.getHeight());
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
            return result;
        } else {
            // A null source gives a null result.
            return null;
        }
    }

    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The radius is part of the key, so bitmaps rounded with different radii are cached
        // separately.
        messageDigest.update(("app.blur.RoundedCornersTransformation." + cornerRadius).getBytes());
    }
}
