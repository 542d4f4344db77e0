// Stand-in for the ad SDK's banner view. No ad network is reached: loadAd shows a plain
// placeholder banner (a solid bar with the word "Ad") and reports onAdLoaded to the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdListener adListener;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        invalidate();
        if (adListener != null) {
            // Reported at once and on the caller's thread here, unlike the Google Mobile Ads SDK,
            // which calls onAdLoaded only after an ad arrives from the network.
            adListener.onAdLoaded();
        }
    }

    public void destroy() {
        loaded = false;
        adListener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loaded) {
            return;
        }
        paint.setColor(0xFF3A5F8A);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(getHeight() * 0.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, paint);
    }
}
