/*
 * An ImageView that loads a remote image through the Universal Image Loader singleton, which needs
 * to be initialised before any load. setUrl stores the address and passes the view, options and a
 * listener to ImageLoader.displayImage. On success the listener runs the optional Callback on the
 * bitmap and shows the result; on failure it shows the failure bitmap if one is set and notifies
 * the Callback. cancel flags the current listener and cancels the loader task, so a late result is
 * not drawn. The static downloadImage loads a bitmap with no view attached.
 */
package com.evrovan.shifang.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 可直接显示网络图片如需 支持直接显示则 调用ImageLoader 初始化
 */
public class NetWorkImageView extends ImageView {

    /**
     * Only the two-argument setUrl replaces this, so cancel flags the listener from the most
     * recent such call. A listener passed to the three-argument overload is never stored here.
     */
    private NetWorkImageLoadListener listener;
    private String url;
    private boolean square;

    private Callback callback;

    /**
     * Shared by every instance. It caches in memory and on disk and decodes as RGB_565, which uses
     * two bytes per pixel and drops alpha.
     */
    private static final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();


    private Bitmap failedBitmap;
    //获取原始的Bitmap然后进行质量转换或者尺寸转换
    public interface Callback {

        /**
         * 加载完成
         *
         * @param bitmap 原始的图片
         * @return 返回自己处理过的图片
         */
        Bitmap onLoadImageFinished(Bitmap bitmap);

        /**
         * 加载失败
         */
        void onLoadImageFailed();
    }

    public NetWorkImageView(Context context) {
        super(context);
    }

    public NetWorkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetWorkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setUrl(String url) {
        setUrl(url, defaultOptions);
    }

    public void setUrl(String url, DisplayImageOptions options) {
        listener = new NetWorkImageLoadListener();
        setUrl(url, options, listener);
    }

    /**
     * A null url returns before the stored url or the current image is touched.
     */
    public void setUrl(String url, DisplayImageOptions options, NetWorkImageLoadListener listener) {
        if (url == null) {
            return;
        }
        this.url = url;
        ImageLoader.getInstance().displayImage(url, this, options, listener);
    }

    public String getUrl() {
        return url;
    }

    /**
     * The flag is set before the loader task is cancelled, so a completion that still arrives is
     * ignored by onLoadingComplete. Returns this so calls can be chained.
     */
    public NetWorkImageView cancel() {
        if (listener != null) {
            listener.setCancel(true);
        }
        ImageLoader.getInstance().cancelDisplayTask(this);
        return this;
    }

    /**
     * 以宽度为参照 是否设置高度为正方形 默认false
     */
    public void setSquare(boolean square) {
        this.square = square;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When square, the width spec is passed as the height spec too. For example, an exact
        // 200px width measures as 200x200.
        super.onMeasure(widthMeasureSpec, square ? widthMeasureSpec : heightMeasureSpec);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    private static class NetWorkImageLoadListener implements ImageLoadingListener {

        /**
         * Read only in onLoadingComplete; the failure path shows the fallback image even after
         * cancel.
         */
        private boolean cancel;
        private boolean cancelReload;
        private Handler handler;

        public NetWorkImageLoadListener() {
            cancel = false;
            cancelReload = false;
            handler = new Handler();
        }


        public boolean getCancel() {
            return cancel;
        }

        public void setCancel(boolean cancel) {
            this.cancel = cancel;
        }


        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            // The cast assumes the loader was given a NetWorkImageView, which every setUrl
            // overload ensures.
            if (view != null) {
                Bitmap failBitmap = ((NetWorkImageView) view).getFailedBitmap();
                if (failBitmap != null) {
                    ((NetWorkImageView) view).setImageBitmap(failBitmap);
                }
                if (((NetWorkImageView) view).callback != null) {
                    ((NetWorkImageView) view).callback.onLoadImageFailed();
                }
            }
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            if (cancel) {
                return;
            }

            // A view of another type would throw ClassCastException here.
            if (view != null) {
                if (((NetWorkImageView) view).callback != null) {
                    // Whatever the callback returns is displayed, so a null return clears the
                    // image.
                    bitmap = ((NetWorkImageView) view).callback.onLoadImageFinished(bitmap);
                }
                ((NetWorkImageView) view).setImageBitmap(bitmap);
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
        }
    }

    /**
     * 下载图片
     */
    public static void downloadImage(String url, ImageLoadingListener listener) {
        // Uses the shared cached options.
        downloadImage(url, defaultOptions, listener);
    }

    public static void downloadImage(String url, DisplayImageOptions options, ImageLoadingListener listener) {
        // loadImage delivers the bitmap only to the listener and draws it into no view.
        ImageLoader.getInstance().loadImage(url, options, listener);
    }

    public Bitmap getFailedBitmap() {
        return failedBitmap;
    }

    /**
     * Shown by onLoadingFailed only when non-null; otherwise the view keeps whatever the loader
     * left.
     */
    public void setFailedBitmap(Bitmap failedBitmap) {
        this.failedBitmap = failedBitmap;
    }
}
