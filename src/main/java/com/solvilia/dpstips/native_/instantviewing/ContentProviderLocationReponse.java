/*
 * Holds whether content is instant-viewable and where its folio lives, and derives an asset base
 * each time the folio location is set. The asset base stays null until setFolioLocation is called.
 */
package com.solvilia.dpstips.native_.instantviewing;

public class ContentProviderLocationReponse
{
    private String _assetBase;

    private boolean _isInstantViewable;

    private String _folioLocation;


	public ContentProviderLocationReponse()
	{
	    _isInstantViewable = false;
	}

	public void setInstantViewable(boolean isInstantViewable)
	{
	    _isInstantViewable = isInstantViewable;
	}

	public boolean getInstantViewable()
	{
	    return _isInstantViewable;
	}
	
	public void setFolioLocation(String folioLocation)
	{
	    _folioLocation = folioLocation;

	    calcAssetBase();
	}

	public String getAssetBase()
	{
	    return _assetBase;
	}
	
	/**
	 * the asset base is the folio location without its last path segment
	 */
	private void calcAssetBase()
	{
	    // Example: "a/b/c.xml" splits into [a, b, c.xml], so len is 3. The loop keeps i = 0 and 1
	    // and yields "a/b". A location with no "/" yields "". A null location throws at split.
	    String[] tmp = _folioLocation.split("/");
	    
        String assetBase = "";
        int len = tmp.length;
        
        for(int i = 0; i < len - 1; i++)
        {
            assetBase += tmp[i];
            
            //no separator after the last kept segment
            if((i != len - 2) && (i < len - 2)) 
            {
                assetBase += "/";
            }
        }
	    
	    _assetBase = assetBase;
	}
}
