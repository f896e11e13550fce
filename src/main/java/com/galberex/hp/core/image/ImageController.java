/*
 * Builds a Fresco DraweeController for a Uri and attaches the one shared logging listener from
 * ImageControllerListener, so every controller reports load progress the same way.
 */
package com.galberex.hp.core.image;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;

public class ImageController {
    private static String TAG = "GenricDraweeController";
    public static DraweeController createController(Uri uri ){
         DraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(ImageControllerListener.createListener()).setUri(uri).build();
        return controller;
    }
}
