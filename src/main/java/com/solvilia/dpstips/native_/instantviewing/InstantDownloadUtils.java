package com.solvilia.dpstips.native_.instantviewing;

import android.net.Uri;

import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.AudioOverlay;
import com.solvilia.dpstips.native_.foliomodel.ButtonOverlay;
import com.solvilia.dpstips.native_.foliomodel.HyperlinkOverlay;
import com.solvilia.dpstips.native_.foliomodel.ImageOverlay;
import com.solvilia.dpstips.native_.foliomodel.ImagePanOverlay;
import com.solvilia.dpstips.native_.foliomodel.ImageSequenceOverlay;
import com.solvilia.dpstips.native_.foliomodel.MultiStateOverlay;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.ScrollableFrameOverlay;
import com.solvilia.dpstips.native_.foliomodel.VideoOverlay;
import com.solvilia.dpstips.native_.foliomodel.WebviewOverlay;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Walks an overlay tree and downloads each "file" scheme asset, adding each returned size to one
 * shared byte counter.
 */
public class InstantDownloadUtils
{
	/**
	 * Starting byte count used by initBackgroundDownload when assetSize does not exceed
	 * defaultSize.
	 */
	public final long BLOCKSIZE = 30000;
	
    @Inject
    InstantViewingUtils _instantViewingUtils;

    @Inject
    StreamFactory _streamFactory;

    @Inject
    FileUtils _fileUtils;

    @Inject
    FolioXmlReader _folioXmlReader;

    @Inject
    SignalFactory _signalFactory;

    private long _bytesDownloaded;
	private long _previousBlock;
	
	public InstantDownloadUtils()
	{
	    _bytesDownloaded = 0;
		_previousBlock = 0;
	}
	
	/**
	 * this sets up things to initialize background download.
	 * resets the progress, starting from defaultSize if assetSize is larger, else from BLOCKSIZE
	 * @param defaultSize - starting size used when assetSize is larger
	 * @param assetSize - size compared against defaultSize
	 */
	public void initBackgroundDownload(long defaultSize, long assetSize)
	{	    
	    // Example with defaultSize 50000: assetSize 80000 starts at 50000, while assetSize 20000
	    // or exactly 50000 starts at BLOCKSIZE (30000).
	    long newSize = (assetSize > defaultSize) ? defaultSize : BLOCKSIZE;

	    resetProgress(newSize);
	}

	/**
	 * sets the bytes downloaded, resets the previous block to 0
	 * @param newSize - new bytes downloaded
	 */
	public void resetProgress(long newSize)
	{
	    _bytesDownloaded = newSize;
	    // Every reset also clears the previous block, so callers must set it again after each
	    // reset.
	    _previousBlock = 0;
	}

	/**
	 * increments bytes downloaded
	 * @param increment - increment
	 */
	public void incBytesDownloaded(long increment)
	{
	    // This adds to the same counter that handleOverlayAssetUri adds to, so sizes counted there
	    // must not be added here again.
	    _bytesDownloaded += increment;
	}

	public long getBytesDownloaded()
	{
	    return _bytesDownloaded;
	}

	/**
	 * sets the previous block
	 * @param block the previous block
	 */
	public void setPreviousBlock(long block)
	{
	    _previousBlock = block;
	}

	public long getPreviousBlock()
	{
	    return _previousBlock;
	}

	/**
	 * handles assets in downloading during background download
	 * @param folio - for the content dir
	 * @param overlay - the overlay
	 * @return whether or not the block was successfully downloaded
	 */
	public boolean handleOverlays(final Folio folio, final Overlay overlay)
	{
	    //for returning the status of an overlay
	    boolean blockStatus = true;
	    // Only the first matching instanceof branch runs. An overlay type that extends one checked
	    // earlier takes that earlier branch.
	    boolean status;

		//image overlays, including pdf thumbnails
        if(overlay instanceof ImageOverlay)
        {
            status = handleImageOverlay(folio, (ImageOverlay)overlay);

            // Same as blockStatus && status: one failed branch makes the whole call false.
            blockStatus = status ? blockStatus : false;
        }
        //audio overlays, with play/pause images
        else if(overlay instanceof AudioOverlay)
        {
            status = handleAudioOverlay(folio, (AudioOverlay)overlay);

            blockStatus = status ? blockStatus : false;
        }
        //video overlay
        else if(overlay instanceof VideoOverlay)
        {
            status = handleVideoOverlay(folio, (VideoOverlay)overlay);

            blockStatus = status ? blockStatus : false;
        }
        //button overlays
        else if(overlay instanceof ButtonOverlay)
        {
            status = handleButtonOverlay(folio, (ButtonOverlay)overlay);

            blockStatus = status ? blockStatus : false;
        }
		//hyperlink overlays, with up and down state assets
        else if(overlay instanceof HyperlinkOverlay)
        {
            status = handleHyperlinkOverlay(folio, (HyperlinkOverlay)overlay);

            blockStatus = status ? blockStatus : false;
        }
        //webview overlays
        else if(overlay instanceof WebviewOverlay)
        {
            status = handleWebviewOverlay(folio, (WebviewOverlay)overlay);

            blockStatus = status ? blockStatus : false;
        }
		//multistate overlays, children of every state
        else if(overlay instanceof MultiStateOverlay)
        {
            status = handleMultiStateOverlay(folio, (MultiStateOverlay)overlay);

            blockStatus = status ? blockStatus : false;
        }
		//scrollableframe overlays, children of both orientations
        else if(overlay instanceof ScrollableFrameOverlay)
        {
            status = handleScrollableFrameOverlay(folio, (ScrollableFrameOverlay)overlay);

            blockStatus = status ? blockStatus : false;
        }
        //image pan overlays, image assets of both orientations
        else if(overlay instanceof ImagePanOverlay)
        {
            status = handleImagePanOverlay(folio, (ImagePanOverlay)overlay);

            blockStatus = status ? blockStatus : false;
        }
        //image sequences, assets of both orientations
        else if(overlay instanceof ImageSequenceOverlay)
        {
            status = handleImageSequenceOverlay(folio, (ImageSequenceOverlay)overlay);

            blockStatus = status ? blockStatus : false;
        }

		// An overlay matching no branch counts as success, and nothing is downloaded for it.
		return blockStatus;
	}

	/**
	 * handles image overlays -- just pass the overlay to handleAssets along with the images (one or both orientations)
	 * @param folio - needed for contentDir
	 * @param overlay - the overlay to get handled
	 */
	private boolean handleImageOverlay(Folio folio, ImageOverlay overlay)
	{
	    boolean status;
	
		status = handleAssets(
		        folio,
		        overlay.portraitAsset,
		        overlay.portraitPdfThumbnail,
		        overlay.landscapeAsset,
		        overlay.landscapePdfThumbnail
            );

	    return status;
	}

	/**
	 * handles audio overlays -- calls handleOverlayAssetUri for the audio file, and handle assets for the buttons if needed
	 * @param folio - needed for contentDir in other handles
	 * @param overlay - the overlay in question
	 */
	private boolean handleAudioOverlay(Folio folio, AudioOverlay overlay)
	{
	    boolean status;

		//first handle the sound file
		status = handleOverlayAssetUri(folio, overlay.uri);

		//then the play and pause images
		status &= handleAssets(folio, overlay.portraitPlayAssets);

		status &= handleAssets(folio, overlay.portraitPauseAssets);

		status &= handleAssets(folio, overlay.landscapePlayAssets);

		status &= handleAssets(folio, overlay.landscapePauseAssets);

		return status;
	}

	/**
	 * handles video overlays, only file uris are downloaded
	 * @param folio - for contentDir etc
	 * @param overlay - the overlay in question
	 */
	private boolean handleVideoOverlay(Folio folio, VideoOverlay overlay)
	{
	    boolean status;

	    status = handleOverlayAssetUri(folio, overlay.uri);

	    return status;
	}

	/**
	 * handles button overlays, sends each state to the assetUris method for downloading
	 * @param folio - for the contentDir etc
	 * @param overlay - the overlay in question
	 */
	private boolean handleButtonOverlay(Folio folio, ButtonOverlay overlay)
	{
	    boolean status;

		status = handleAssets(
		        folio,
		        overlay.portraitDisabledAsset,
                overlay.portraitDownAsset,
                overlay.portraitNormalAsset,
                overlay.portraitSelectedAsset,
                overlay.landscapeDisabledAsset,
                overlay.landscapeDownAsset,
                overlay.landscapeNormalAsset,
                overlay.landscapeSelectedAsset
            );

		return status;
	}

	/**
	 * handles hyperlink overlays, the uri and the up and down state assets
	 * @param folio - for the contentDir, etc
	 * @param overlay - the overlay in question
	 */
	private boolean handleHyperlinkOverlay(Folio folio, HyperlinkOverlay overlay)
	{
	    boolean status;

		//first handle the assetUri file
		status = handleOverlayAssetUri(folio, overlay.uri);

		//now try to get the states
		status &= handleOverlayAssetUri(folio, overlay.downStateAssetUri);

		status &= handleOverlayAssetUri(folio, overlay.upStateAssetUri);

		return status;
	}

	/**
	 * handle web overlays -- just passes through the overlay for further processing
	 * @param folio - for directories etc
	 * @param overlay - the overlay in question
	 */
	private boolean handleWebviewOverlay(Folio folio, WebviewOverlay overlay)
	{
	    boolean status;

	    status = handleOverlayAssetUri(folio, overlay.uri);

	    return status;
	}

	/**
	 * handles multistate overlays, runs the method for all the children overlays
	 * @param folio - for contentDir etc
	 * @param overlay - the overlay in question
	 */
	private boolean handleMultiStateOverlay(Folio folio, MultiStateOverlay overlay)
	{
	    boolean status = true;

		//get all the states and send their children off
		List<MultiStateOverlay.State> overlaysList = new ArrayList<MultiStateOverlay.State>();

		// An overlay with no states returns true. The state values are copied to a list before
		// iterating.
		if(!overlay.states.isEmpty())
		{
			overlaysList.addAll(overlay.states.values());

			for(MultiStateOverlay.State state : overlaysList)
			{
				if(!state.portraitChildren.isEmpty())
				{
					for(Overlay child : state.portraitChildren)
					{
					    // handleOverlays is called before status is checked, so every child is
					    // downloaded even after one fails; nested containers recurse.
					    status = handleOverlays(folio, child) ? status : false;
					}
				}
				
				if(!state.landscapeChildren.isEmpty())
				{
					for(Overlay child : state.landscapeChildren)
					{
					    status = handleOverlays(folio, child) ? status : false;
					}
				}
			}
		}
		
		return status;
	}

	/**
	 * handles scrollableframe overlays, runs the method to download children overlays
	 * @param folio - for contentDir
	 * @param overlay - the overlay in question
	 */
	private boolean handleScrollableFrameOverlay(Folio folio, ScrollableFrameOverlay overlay)
	{
	    boolean status = true;

		if(!overlay.portraitChildren.isEmpty())
		{
			for(Overlay child : overlay.portraitChildren)
			{
		         // Same rule as for multistate children: every child is handled, and any failure
		         // makes the result false.
		         status = handleOverlays(folio, child) ? status : false;
			}
		}

		if(!overlay.landscapeChildren.isEmpty())
		{
			for(Overlay child : overlay.landscapeChildren)
			{
			    status = handleOverlays(folio, child) ? status : false;
			}
		}

		return status;
	}

	/**
	 * handles image pan overlays, send them to handleAssets for downloading
	 * @param folio - for contentDir etc
	 * @param overlay - the overlay in question
	 */
	private boolean handleImagePanOverlay(Folio folio, ImagePanOverlay overlay)
	{
	    boolean status;

	    status = handleAssets(folio, overlay.portraitAsset, overlay.landscapeAsset);

	    return status;
	}

    /**
     * handles image sequence overlays, the assets of both orientations
     * @param folio - for the contentDir
     * @param overlay - the overlay in question
     */
    private boolean handleImageSequenceOverlay(Folio folio, ImageSequenceOverlay overlay)
    {
	    boolean status = true;

        // The single & keeps both orientations downloading even when the first one fails.
        status = handleAssets(folio, overlay.portraitAssets) & status;

        status = handleAssets(folio, overlay.landscapeAssets) & status;

        return status;
    }

	/**
	 * this handles a single or multiple assets in an overlay, general method for more specific methods, downloads each asset
	 * @param folio - need the content dir
	 * @param assets - list of assets
	 */
	private boolean handleAssets(Folio folio, Asset... assets)
	{
        boolean status = true;

		if(assets != null)
		{
			for(Asset asset : assets)
			{
				if(asset != null)
				{
					status &= handleOverlayAssetUri(folio, asset.uri);
				}
			}
		}

		return status;
	}

    /**
     * List counterpart of the varargs overload, with the same null and empty rules.
     */
    private boolean handleAssets(Folio folio, List<Asset> assets)
    {
        boolean status = true;

        if(assets != null)
        {
            for(Asset asset : assets)
            {
                if(asset != null)
                {
                    status &= handleOverlayAssetUri(folio, asset.uri);
                }
            }
        }

        return status;
    }

	/**
	 * handles the download of a single file asset, adding its size to the bytes downloaded
	 * @param folio - need content dir
	 * @param assetUri - the overlay assetUri file
	 * @return false if the download failed
	 */
	private boolean handleOverlayAssetUri(Folio folio, Uri assetUri)
	{
	    boolean status = true;

	    // A null uri or a uri without a scheme counts as success and downloads nothing.
	    if(assetUri != null && assetUri.getScheme() != null)

	    {
	        // The scheme compare ignores case, so "FILE" also downloads; any other scheme is
	        // treated as success and skipped.
	        if(assetUri.getScheme().toLowerCase().contentEquals("file"))
	        {
	            long size = _instantViewingUtils.backgroundDownloadAsset(folio, assetUri.getPath());

	            // A negative size means failure and adds nothing to the count. A size of zero
	            // counts as success.
	            if(size < 0)
	            {
	                status = false;
	            }
	            else
	            {
	                _bytesDownloaded += size;
	            }
	        }
	    }

	    return status;
	}
}
