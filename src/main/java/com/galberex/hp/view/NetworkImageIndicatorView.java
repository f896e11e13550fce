/*
 * Fills the inherited image indicator with network images. Each entry gets its own
 * SimpleDraweeView, which is handed to ImageLoader together with a local file name or path and
 * then appended with addViewItem. The advert variant first empties the advert cache directory,
 * then resolves each advert's path into a full address through ServerConfig, and hides the whole
 * view when there is nothing to show.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.galberex.hp.bean.Adverts;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.image.ImageLoader;
import com.galberex.hp.view.indicator.ImageIndicatorView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.List;

public class NetworkImageIndicatorView extends ImageIndicatorView{

    public NetworkImageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageIndicatorView(Context context) {
        super(context);
    }

    @Override
    public void setupLayoutByImageUrl(List<String> urlList) {
        for(String url:urlList){
            SimpleDraweeView view=new SimpleDraweeView(getContext());
            // The name is cut from the last slash to the end, so it keeps that slash:
            // "a/b/pic.png" gives "/pic.png".
            ImageLoader.loadImageFile(view, url, 
                    url.substring(url.lastIndexOf("/"), url.length()));
            addViewItem(view);
        }
    }

    public void setupLayoutByImageUrl2(List<Adverts> ads) {
        // delete old image files.
        String fileDir = FileUploadUtil.getAdvertCacheDir(); 
        // The cache is emptied before any load starts, so the new images are written into a
        // directory with no files left from an earlier advert list.
        clearDirectory(fileDir);
        if (ads != null && !ads.isEmpty()) {
            for(Adverts ad:ads){
                String url = ServerConfig.getInstance().getAdvertUrl(ad.getUrl());
                SimpleDraweeView view = new SimpleDraweeView(getContext());
                ImageLoader.loadImageFile(view, url, fileDir + "/" + ad.getUrl());
                addViewItem(view);
            }
            // The view is visible only when at least one advert view was added. A null or empty
            // list gives GONE, and the cache has still been emptied.
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }
    
    /**
     * Deletes only the direct entries of the directory and keeps the directory itself. If the path
     * does not exist, nothing happens.
     */
    private void clearDirectory(String path){
        File file=new File(path);
        if(file.exists()){
            File[] files=file.listFiles();
            for (File f:files) {
                f.delete();
            }
        }
    }
}
