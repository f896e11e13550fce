/*
 * Supplies a single lazily created Fresco listener that only logs: final image size and quality,
 * intermediate images, and load failures with their throwable. Every caller after the first gets
 * the same instance, so the listener holds no per-image state.
 */
package com.galberex.hp.core.image;

import android.graphics.drawable.Animatable;

import com.galberex.hp.util.Logger;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;

public class ImageControllerListener {
    private static String TAG = "GenricControllerListener";

    private static BaseControllerListener<ImageInfo> listener;
    public static  ControllerListener<ImageInfo> createListener(){
        if(listener == null){

            listener = new BaseControllerListener<ImageInfo>(){
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    // A null ImageInfo is skipped, so nothing is logged for a final image that
                    // arrives without info.
                    if(imageInfo != null) {
                        QualityInfo qualityInfo = imageInfo.getQualityInfo();
                        Logger.logDebug(TAG,"--------Final image received! Size " + imageInfo.getWidth() + " x "+ imageInfo.getHeight()+",Quality level " + qualityInfo.getQuality()+ ", good enough: " + qualityInfo.isOfGoodEnoughQuality()+ ", full quality: " + qualityInfo.isOfFullQuality());
                    }
                }

                @Override
                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                    Logger.logDebug(TAG,"------Intermediate image received");
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    Logger.logError(TAG,"-------Error loading " + id);
                    // The id logged above identifies the failing request; the throwable follows as
                    // a separate log entry.
                    Logger.logThrowable(TAG,throwable);
                }
            };
        }
        return listener;
    }
}
