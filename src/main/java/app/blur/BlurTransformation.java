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

import com.bumptech.glide.load.engine.x.e;
import com.bumptech.glide.load.resource.bitmap.g;

import java.security.MessageDigest;

public class BlurTransformation extends g {
    private Context context;

    public BlurTransformation(Context context) {
        this.context = context;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected Bitmap a(@NonNull e pool,
                                  @NonNull Bitmap toTransform,
                                  int outWidth,
                                  int outHeight) {
        Bitmap bitmap= super.a(pool, toTransform, outWidth, outHeight);
        // Blur a downscaled copy (10% of the target size)
        return blur(context, bitmap,25, (int) (outWidth *0.1), (int) (outHeight*0.1));
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Bitmap blur(Context context, Bitmap image, float radius, int width, int height) {
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(scaledBitmap);
        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation inputAllocation = Allocation.createFromBitmap(renderScript, scaledBitmap);
        Allocation outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap);
        if (Build.VERSION.SDK_INT >= 17) {
            blurScript.setRadius(radius);
        }
        blurScript.setInput(inputAllocation);
        blurScript.forEach(outputAllocation);
        outputAllocation.copyTo(outputBitmap);
        return outputBitmap;
    }

    @Override
    public void a(@NonNull MessageDigest messageDigest) {

    }
}
