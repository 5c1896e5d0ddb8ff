/*
 * Builds ContentFactory instances for a Dagger 1 object graph by calling its no-argument
 * constructor and then filling its seven injected fields. The linker first calls attach, which
 * resolves one binding per field type by key string. getDependencies then reports those bindings
 * as members-injection dependencies, and get and injectMembers read values from them. Calling get
 * or injectMembers before attach would dereference null binding fields.
 */
package com.solvilia.dpstips.native_.content;

import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.pdf.PdfManager;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@linkplain ContentFactory }.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory>
    implements MembersInjector<ContentFactory>, Provider<ContentFactory>
{
    private Binding<RendererFactory> _rendererFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<PdfManager> _pdfManager;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<SignalFactory> _signalFactory;
    private Binding<ActivityLifecycleService> _activityLifecycleService;

    public ContentFactory$$InjectAdapter()
    {
        // The first key provides instances and the second injects members. True marks the binding
        // as a singleton, matching the @Singleton on ContentFactory, and the class is recorded as
        // the requester.
        super("com.solvilia.dpstips.native_.content.ContentFactory", "members/com.solvilia.dpstips.native_.content.ContentFactory", true, ContentFactory.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Each key is the fully qualified name of the field's type. Passing ContentFactory.class
        // as the requester lets a missing binding be traced back to this class.
        _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.solvilia.dpstips.native_.content.RendererFactory", ContentFactory.class);
        _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils", ContentFactory.class);
        _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.solvilia.dpstips.native_.image.BitmapFactory", ContentFactory.class);
        _pdfManager = (Binding<PdfManager>)linker.requestBinding("com.solvilia.dpstips.native_.pdf.PdfManager", ContentFactory.class);
        _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.solvilia.dpstips.native_.folioview.model.FolioViewModel", ContentFactory.class);
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", ContentFactory.class);
        _activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding("com.solvilia.dpstips.native_.utils.ActivityLifecycleService", ContentFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All seven bindings go into the members set and none into the get set, because the
        // constructor takes no arguments and every dependency arrives by field injection.
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_pdfManager);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_activityLifecycleService);
    }

    /**
     * Returns a fully injected instance of ContentFactory.
     * @return a fully injected instance of ContentFactory.
     */
    @Override
    public ContentFactory get()
    {
        // Construction and injection are kept apart so that injectMembers can also fill an
        // instance created elsewhere.
        ContentFactory result = new ContentFactory();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the {@code @Inject} annotated fields in the given instance.
     *
     * @param object The instance to inject
     */
    @Override
    public void injectMembers(ContentFactory object)
    {
        // Each assignment writes straight into a package-private field of ContentFactory, which
        // works only because this adapter is in the same package.
        object._rendererFactory = _rendererFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._pdfManager = _pdfManager.get();
        object._folioViewModel = _folioViewModel.get();
        object._signalFactory = _signalFactory.get();
        object._activityLifecycleService = _activityLifecycleService.get();
    }
}
