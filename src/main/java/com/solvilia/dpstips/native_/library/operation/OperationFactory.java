/*
 * Builds each kind of library operation and wires it into the application object graph. Every
 * create method runs the same sequence: construct the operation with its arguments, assign the
 * caller's id where the type takes one, inject its fields from _applicationGraph, and then call
 * postConstruct. Folio and section operations get their target through a setter after
 * postConstruct. The no-id overloads pass a null id through to the full version. The factory needs
 * its own _applicationGraph injected before any create method is called; otherwise the inject
 * calls fail.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.FolioPart;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.model.Section;
import com.solvilia.dpstips.native_.purchasing.PurchasingActivity;
import com.solvilia.dpstips.native_.purchasing.PurchasingService;
import com.solvilia.dpstips.native_.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One factory per object graph, so all operations are injected from the same shared application
 * graph.
 */
@Singleton
public class OperationFactory
{
    @Inject
    public OperationFactory()
    {
    }
    
    /**
     * Produces an update operation bound to the given library model; the id may be null, as the
     * one-argument overload below passes.
     */
    public LibraryUpdate createUpdate(String id, LibraryModel libraryModel)
    {
        LibraryUpdate update = new LibraryUpdate(libraryModel);
        update.setId(id);
        // Injection comes before postConstruct, so the operation's injected fields are already set
        // when its post-construction step runs.
        _applicationGraph.inject(update);
        // Returns only after post-construction, so callers always receive a fully initialised
        // operation.
        update.postConstruct();
        return update;
    }
    
        
    /**
     * Same sequence as createUpdate, with the product id handed to the GetFolioInfo constructor.
     */
    public GetFolioInfo createGetFolioInfo(String id, String productId, LibraryModel libraryModel)
    {
        GetFolioInfo getFolio = new GetFolioInfo(libraryModel, productId);
        getFolio.setId(id);
        _applicationGraph.inject(getFolio);
        getFolio.postConstruct();
        return getFolio;
    }

    
    /**
     * Convenience overload: delegates with a null id.
     */
    public LibraryUpdate createUpdate(LibraryModel libraryModel)
    {
        return createUpdate(null, libraryModel);
    }
    
    public SignIn createSignIn(String id, String username, String password, String editionName)
    {
        SignIn signIn = new SignIn(username, password, editionName);
        signIn.setId(id);
        _applicationGraph.inject(signIn);
        signIn.postConstruct();
        return signIn;
    }
    
    public SignIn createSignIn(String username, String password, String editionName)
    {
        return createSignIn(null, username, password, editionName);
    }
    
    public SignOut createSignOut(String id)
    {
        SignOut signOut = new SignOut();
        signOut.setId(id);
        _applicationGraph.inject(signOut);
        signOut.postConstruct();
        return signOut;
    }
    
    public SignOut createSignOut()
    {
        return createSignOut(null);
    }
    
    /**
     * No setId call here, so a Subscribe keeps whatever id its constructor leaves. The callback is
     * passed straight through to the operation.
     */
    public Subscribe createSubscribe(LibraryModel libraryModel, String publicationId, PurchasingService.PurchaseResponse callback)
    {
        Subscribe subscribe = new Subscribe(libraryModel, publicationId, callback);
        _applicationGraph.inject(subscribe);
        subscribe.postConstruct();
        return subscribe;
    }
    
    /**
     * The folio is attached only after injection and postConstruct. Keep this order if the steps
     * are rearranged, since postConstruct runs with no folio set yet.
     */
    public FolioDownload createFolioDownload(String id, Folio folio)
    {
        FolioDownload folioDownload = new FolioDownload();
        folioDownload.setId(id);
        _applicationGraph.inject(folioDownload);
        folioDownload.postConstruct();
        // Same late-binding step as createFolioUpdate and createFolioArchive below.
        folioDownload.setFolio(folio);
        return folioDownload;
    }
    
    public FolioDownload createFolioDownload(Folio folio)
    {
        return createFolioDownload(null, folio);
    }
    
    public FolioUpdate createFolioUpdate(Folio folio)
    {
        return createFolioUpdate(null, folio);
    }
    
    public FolioUpdate createFolioUpdate(String id, Folio folio)
    {
        FolioUpdate folioUpdate = new FolioUpdate();
        folioUpdate.setId(id);
        _applicationGraph.inject(folioUpdate);
        folioUpdate.postConstruct();
        folioUpdate.setFolio(folio);
        return folioUpdate;
    }
    
    public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity parent)
    {
        return createFolioPurchase(null, folio, parent);
    }
    
    public FolioPurchase createFolioPurchase(String id, Folio folio, PurchasingActivity parent)
    {
        FolioPurchase folioPurchase = new FolioPurchase(folio, parent);
        folioPurchase.setId(id);
        _applicationGraph.inject(folioPurchase);
        folioPurchase.postConstruct();
        return folioPurchase;
    }
    
    /**
     * Like Subscribe, this is built without an id. RegisterReceipt's own postConstruct makes the
     * folio its owner.
     */
    public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt)
    {
        RegisterReceipt register = new RegisterReceipt(folio, receipt);
        _applicationGraph.inject(register);
        register.postConstruct();
        return register;
    }
    
    public FolioArchive createFolioArchive(Folio folio)
    {
        return createFolioArchive(null, folio);
    }
    
    public FolioArchive createFolioArchive(String id, Folio folio)
    {
        FolioArchive folioArchive = new FolioArchive();
        folioArchive.setId(id);
        _applicationGraph.inject(folioArchive);
        folioArchive.postConstruct();
        folioArchive.setFolio(folio);
        return folioArchive;
    }
    
    /**
     * x and y are passed unchanged to the LoadPreview constructor along with the orientation.
     */
    public LoadPreview createLoadPreview(String id, Folio folio, Orientation orientation, int x, int y)
    {
        LoadPreview loadPreview = new LoadPreview(folio, orientation, x, y);
        loadPreview.setId(id);
        _applicationGraph.inject(loadPreview);
        loadPreview.postConstruct();
        return loadPreview;
    }
    
    public ViewFolio createViewFolio(String id, Folio folio)
    {
        ViewFolio folioView = new ViewFolio(folio);
        folioView.setId(id);
        _applicationGraph.inject(folioView);
        folioView.postConstruct();
        return folioView;
    }
    
    /**
     * No id is set for section operations. The section is attached after postConstruct, as with
     * the folio operations.
     */
    public SectionDownload createSectionDownload(Section section)
    {
        SectionDownload download = new SectionDownload();
        _applicationGraph.inject(download);
        download.postConstruct();
        download.setSection(section);
        return download;
    }
    
    public SectionUpdate createSectionUpdate(Section section)
    {
        SectionUpdate update = new SectionUpdate();
        _applicationGraph.inject(update);
        update.postConstruct();
        update.setSection(section);
        return update;
    }
    
    public PartDownload createPartDownload(FolioPart<?> part)
    {
        PartDownload download = new PartDownload(part);
        _applicationGraph.inject(download);
        download.postConstruct();
        return download;
    }
    
    /**
     * startingPage goes directly to the FolioParse constructor; no range check is made here.
     */
    public FolioParse createFolioParse(Folio folio, int startingPage)
    {
        FolioParse parse = new FolioParse(folio, startingPage);
        _applicationGraph.inject(parse);
        parse.postConstruct();
        return parse;
    }
    
    /**
     * processChildren is forwarded unchanged to ArticleParse. No id is assigned.
     */
    public ArticleParse createArticleParse(Article article, boolean processChildren)
    {
        ArticleParse parse = new ArticleParse(article, processChildren);
        _applicationGraph.inject(parse);
        parse.postConstruct();
        return parse;
    }
    
    /**
     * Filled in by OperationFactory$$InjectAdapter.injectMembers. It is null on an instance built
     * with new outside the graph.
     */
    @Inject ObjectGraph _applicationGraph;
}
