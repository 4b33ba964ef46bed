/*
 * Center-crops an image to the target size, then shrinks it to a tenth of each side and blurs it
 * with the RenderScript intrinsic blur, returning the small blurred bitmap rather than one at
 * outWidth by outHeight. transform runs CenterCrop first and then blur, which creates and releases
 * its own RenderScript context on every call. The cache key, equals and hashCode all use one fixed
 * string, so every instance has the same cache identity whatever Context it holds.
 */
package app.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.security.MessageDigest;

public class BlurTransformation extends CenterCrop {
    /**
     * Used only to create the RenderScript context in blur.
     */
    private Context context;

    public BlurTransformation(Context context) {
        this.context = context;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected Bitmap transform(@NonNull BitmapPool pool,
                                  @NonNull Bitmap toTransform,
                                  int outWidth,
                                  int outHeight) {
        // Cropping first means only the visible region is blurred. For example, a 400x300 target
        // gives a 40x30 result. The int cast truncates, so a side under 10 pixels becomes 0, which
        // Bitmap.createScaledBitmap rejects.
        Bitmap bitmap= super.transform(pool, toTransform, outWidth, outHeight);
        // Blur a downscaled copy (10% of the target size)
        return blur(context, bitmap,25, (int) (outWidth *0.1), (int) (outHeight*0.1));
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Bitmap blur(Context context, Bitmap image, float radius, int width, int height) {
        // Filtering is off, so scaling uses nearest-neighbour sampling; the blur that follows
        // smooths the blockiness.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        // A second bitmap of the scaled size receives the script output, because the intrinsic
        // reads one allocation and writes another.
        Bitmap outputBitmap = Bitmap.createBitmap(scaledBitmap);
        RenderScript renderScript = RenderScript.create(context);
        // U8_4 matches the four bytes per pixel of ARGB bitmaps. The radius of 25 passed from
        // transform is the largest value ScriptIntrinsicBlur accepts.
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation inputAllocation = Allocation.createFromBitmap(renderScript, scaledBitmap);
        Allocation outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap);
        // setRadius needs API 17; below it this step is skipped and the intrinsic keeps its
        // default radius.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            blurScript.setRadius(radius);
        }
        blurScript.setInput(inputAllocation);
        blurScript.forEach(outputAllocation);
        // The result must be copied back before the allocations are destroyed, since a destroyed
        // allocation can no longer be read.
        outputAllocation.copyTo(outputBitmap);
        // Every native object made in this call is released here, because a fresh RenderScript
        // context is built on each call.
        inputAllocation.destroy();
        outputAllocation.destroy();
        blurScript.destroy();
        renderScript.destroy();
        return outputBitmap;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key holds no per-instance data, so every instance writes the same bytes to the disk
        // cache key.
        messageDigest.update("app.blur.BlurTransformation.25".getBytes());
    }

    // CenterCrop counts every CenterCrop equal: keep blurred bitmaps apart from plain crops.
    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation;
    }

    @Override
    public int hashCode() {
        return "app.blur.BlurTransformation.25".hashCode();
    }
}
