/*
 * Gives an image button a pressed look without a separate pressed image. If its background is a
 * plain bitmap, it replaces it with a state list that shows a copy darkened by 67 per RGB channel
 * while pressed and enabled, or while activated, and the original otherwise. The wrapping runs
 * from every constructor and after setBackgroundResource, so backgrounds from XML and from code
 * both get the effect.
 */
package com.melnovo.aplug.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.annotation.RequiresApi;

@SuppressLint("AppCompatCustomView")
public class ClickImageButton extends ImageButton {
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ClickImageButton(Context context) {
        super(context);
        // Running this in each constructor wraps a background given through XML attributes when
        // the button is created.
        updateBackground();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ClickImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBackground();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ClickImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateBackground();
    }

    /**
     * 更新视图的背景图为状态选择图<br/>
     * 背景图是ripple图片时保持不变<br/>
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void updateBackground() {
        // Only a BitmapDrawable background is wrapped, because createStateDrawable darkens its
        // bitmap. A ripple, any other drawable or no background is kept as it is.
        if (getBackground() instanceof BitmapDrawable) {
            // After this, the background is a StateListDrawable, so a later updateBackground call
            // leaves it alone until a new bitmap background is set.
            setBackgroundDrawable(createStateDrawable());
        }
    }

    /**
     * 创建一个含有内置状态图片的可变图片对象<br/>
     * 此对象会设置为视图的背景<br/>
     *
     * @return 状态选择图
     * @see #updateBackground()
     * @see #toPressedDrawable(Bitmap)
     */
    private StateListDrawable createStateDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The same bitmap background serves as the normal state and, through the cast, as the
        // source for the darkened copy.
        Drawable normalDrawable = getBackground();
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getBackground();
        Bitmap bitmap = bitmapDrawable.getBitmap();
        Drawable pressDrawable = toPressedDrawable(bitmap);
        // 此处一定是 state_pressed 在最前面！
        // 否则当视图有 state_activated 时，就算点击效果也只会是 state_activated 而不是 state_pressed
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressDrawable);
        // An activated view shows the darkened image even when it is not pressed.
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, pressDrawable);
        // An empty state set matches any state, so it must be added last, as the fallback.
        stateListDrawable.addState(new int[]{}, normalDrawable);
        return stateListDrawable;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        // Wrapping runs again after the new resource is applied, so a bitmap resource gets its
        // pressed state too.
        updateBackground();
    }

    /**
     * 将传入的图片调暗，RGB各通道减去67，详细见如下方法体<br/>
     *
     * @param bm 将要调暗的图片
     * @return 调暗后的图片
     */
    private Drawable toPressedDrawable(Bitmap bm) {
        // A new ARGB_8888 bitmap of the same size receives the filtered copy, and the source
        // bitmap is left unchanged.
        Bitmap darkened = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix cMatrix = new ColorMatrix();
        // 调暗的变换矩阵
        float[] array = new float[]{1, 0, 0, 0, -67, 0, 1, 0,
                0, -67, 0, 0, 1, 0, -67, 0, 0, 0, 1, 0};
        // 设置图像变换矩阵
        cMatrix.set(array);
        // 颜色处理（给画笔设置变化矩阵）
        Paint paint = new Paint();
        // 用矩阵控制图像的处理结果
        paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        Canvas canvas = new Canvas(darkened);
        // 真正的绘制新Bitmap的方法
        canvas.drawBitmap(bm, 0, 0, paint);
        // Alpha passes through the matrix unchanged. For example, a pixel with RGB 200,100,50
        // becomes 133,33,0, because results below 0 are clamped.
        return new BitmapDrawable(darkened);
    }
}
