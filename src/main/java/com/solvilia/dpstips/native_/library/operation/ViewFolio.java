/*
 * Opens one folio through the injected FolioOpenController. postConstruct makes that folio the
 * owner after the superclass setup, and doWork simply delegates the open call.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.library.FolioOpenController;
import com.solvilia.dpstips.native_.model.Folio;

import javax.inject.Inject;

public class ViewFolio extends Operation<Void>
{
  protected ViewFolio(Folio folio)
  {
    super(false);
    
    _folio = folio;
  }
  
  @Override
  public void postConstruct()
  {
    super.postConstruct();
    
    setOwner(_folio);
  }
  
  @Override
  protected void doWork() throws Throwable
  {
    _folioOpenController.openFolio(_folio);
  }
  
  @Inject FolioOpenController _folioOpenController;
  
  Folio _folio;
}
