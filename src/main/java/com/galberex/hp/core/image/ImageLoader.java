/*
 * Sets up and drives Fresco image loading. initialize must run once before any load method,
 * passing Fresco a pipeline config that is built lazily and cached in a static field. That config
 * sets a bitmap memory cache of a quarter of the heap and two disk caches. The load methods either
 * show a local file, fetching it first through VolleyRequest when it is absent, or attach a new
 * DraweeController to a SimpleDraweeView. The controller is built either from a plain Uri with the
 * shared logging listener or from an ImageRequest with resize and decode options.
 */
package com.galberex.hp.core.image;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.http.VolleyRequest;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;

public class ImageLoader {
    private static final int maxMemory = (int) Runtime.getRuntime().maxMemory();
    /**
     * A quarter of the maximum heap, in bytes; with a 256 MiB heap this is 64 MiB.
     */
    public static final int memoryCacheSize = maxMemory / 4;
    private static ImagePipelineConfig imagePipelineConfig;

    public static void initialize(Context context){
        Fresco.initialize(context, getConfig(context));
    }

    public static ImagePipelineConfig getConfig(Context context){
        // Built only once; the Context from the first call is the one captured, and later Contexts
        // are ignored.
        if(imagePipelineConfig == null){
            imagePipelineConfig = buildConfig(context);
        }
        return imagePipelineConfig;
    }

    private static ImagePipelineConfig buildConfig(Context context){
        // Caps both the cache and its eviction queue at memoryCacheSize bytes, while entry counts
        // and single-entry size are left at Integer.MAX_VALUE.
        final MemoryCacheParams memoryCacheParams = new MemoryCacheParams(memoryCacheSize, Integer.MAX_VALUE,memoryCacheSize, Integer.MAX_VALUE, Integer.MAX_VALUE);
        // The supplier returns the same params object on every call, so the limits never change
        // after the build.
        Supplier<MemoryCacheParams> bitmapCacheParamsSupplier = new Supplier<MemoryCacheParams>() {
            @Override
            public MemoryCacheParams get() {
                return memoryCacheParams;
            }
        };

        // cache size limits are in bytes
        DiskCacheConfig smallCacheconfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(context.getApplicationContext().getCacheDir())
                .setBaseDirectoryName("EXAMPLE_APP/imagepipeline_cache")
                .setMaxCacheSize(52428800L)
                .setMaxCacheSizeOnLowDiskSpace(10485760L)
                .setMaxCacheSizeOnVeryLowDiskSpace(5242880L)
                .build();

        // Main disk cache on external storage: 50 MiB normally, 30 MiB on low disk space, 10 MiB
        // on very low. The small-image cache above lives in the app cache directory with 50, 10
        // and 5 MiB.
        DiskCacheConfig config = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(Environment.getExternalStorageDirectory().getAbsoluteFile())
                .setBaseDirectoryName("EXAMPLE_APP/imagepipeline_cache")
                .setMaxCacheSize(52428800L)
                .setMaxCacheSizeOnLowDiskSpace(31457280L)
                .setMaxCacheSizeOnVeryLowDiskSpace(10485760L)
                .build();

        ImagePipelineConfig imagePipelineConfig = ImagePipelineConfig.newBuilder(context)
                .setBitmapMemoryCacheParamsSupplier(bitmapCacheParamsSupplier)
                .setMainDiskCacheConfig(config)      //全图缓存设置路径，大小，名字
                .setSmallImageDiskCacheConfig(smallCacheconfig)   //小图缓存配置
                .build();
        return imagePipelineConfig;

    }

    public static void loadImageFile(final SimpleDraweeView view, String url, final String filePath){
        // A file already at filePath is shown directly, with no network request.
        if(new File(filePath).exists()){
            view.setImageURI(Uri.parse("file://" + filePath));
        }else {
            // The no-argument TimeoutCallback arms no timer, so the view changes only when
            // onStatus is called, and then to the same file URI whatever the status value.
            VolleyRequest.loadBitmap(url, filePath, new TimeoutCallback(){
                @Override
                public void onStatus(boolean succeed) {
                    view.setImageURI(Uri.parse("file://" + filePath));
                }
            });
        }
    }

    public static void loadUri(SimpleDraweeView mHeaderImg, String url) {
        DraweeController controller = ImageController.createController(Uri.parse(url));
        mHeaderImg.setController(controller);
    }

    public static void loadResized(SimpleDraweeView draweeView, String url, int width, int height){

        // Decodes to about width by height, with 10000 ms passed as the minimum decode interval.
        ImageRequest imageRequest =
                ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                        .setResizeOptions(new ResizeOptions(width,height))
                        .setImageDecodeOptions(
                                ImageDecodeOptions.newBuilder()
                                        .setMinDecodeIntervalMs(10000)
                                        .build()
                        )
                        .build();
        // Passing the view's old controller lets Fresco reuse it instead of building a fresh one;
        // animations start on their own.
        DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                .setOldController(draweeView.getController()).setAutoPlayAnimations(true).build();
        draweeView.setController(controller);

    }
    public static void loadProgressive(SimpleDraweeView draweeView, String url, int width, int height){

        // Auto-rotates, takes last-frame previews from getDecodeOptions, allows a full fetch, and
        // switches progressive rendering off so partial scans are not shown.
        ImageRequest imageRequest =
                ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                        .setAutoRotateEnabled(true)
                        .setImageDecodeOptions(getDecodeOptions())
                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                        .setProgressiveRenderingEnabled(false)
                        .setResizeOptions(new ResizeOptions(width, height))
                        .build();
        DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                .setOldController(draweeView.getController())
                .build();
        draweeView.setController(controller);
    }

    /**
     * A new options object is built on each call. It uses the last frame as the preview.
     */
    public static ImageDecodeOptions getDecodeOptions(){
       return ImageDecodeOptions.newBuilder().
                setUseLastFrameForPreview(true).
                build();

    }


}
