/*
 * Operation that makes sure a folio's preview image for one orientation is on local disk and
 * records its path. doWork asks DistributionService for the preview URL and looks that URL up in
 * ImageLoader's disc cache. Only when the cached file is missing does it download the image
 * synchronously on the operation's thread. A null bitmap becomes a FileNotFoundException, which
 * Operation.run records as a failure. postConstruct needs the injected fields, so the superclass's
 * signals and manager registration exist before the folio becomes owner.
 */
package com.solvilia.dpstips.native_.library.operation;

import android.graphics.Bitmap;
import android.os.Process;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * This operation loads an image from a url into an underlying span of
 * bytes, such as memory or file cache.
 * 
 */
public class LoadPreview extends Operation<Void> {
    @Inject LibraryModel _libraryModel;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject DistributionService _distributionService;
    private String _previewImageURL;
    private Folio _folio;
    private Orientation _orientation;
    @Inject ImageLoader _imageloader;

    protected LoadPreview(Folio folio, Orientation orientation, int displayWidth, int displayHeight) {
        super(false);
        _folio = folio;
        _orientation = orientation;

        // Gives the field a value before injection; the injector later replaces it.
        _imageloader = ImageLoader.getInstance();
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // triggerCompletion calls _owner.operationComplete, so an owner must be set before the
        // operation finishes.
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        String previewImageURL = _distributionService.getLibraryPreviewURL(_folio, _orientation);
        File previewFile = _imageloader.getDiscCache().get(previewImageURL);
        if(!previewFile.exists()) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", Process.myTid(), _folio.getId());
            Bitmap bitmap = _imageloader.loadImageSync(previewImageURL);
            // A null result from the synchronous load is the only failure signal here. Throwing
            // lets Operation.run set FAILED and keep the exception for getThrowable.
            if(null == bitmap) {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", Process.myTid(), _folio.getId());
                throw new FileNotFoundException(_folio.getId()+" download failed.");
            }
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", Process.myTid(), _folio.getId());
        }

        // Stores the cache file's absolute path in both the cache-hit and the download case.
        // getPreviewImagePath returns null until this line runs.
        _previewImageURL =  previewFile.getAbsolutePath();

    }

    public String getPreviewImagePath() {
        return _previewImageURL;
    }
}
