/*
 * Wires LibraryUpdate's seven injected fields through the Dagger linker, then passes the object to
 * the Operation members binding so that inherited fields are filled too. The linker first calls
 * attach, which resolves each key to a Binding. It then reads getDependencies to learn what must
 * be linked, and only after that calls injectMembers, which reads each Binding with get(). The
 * adapter never creates a LibraryUpdate: the object is built with its own constructor, and only
 * its members are injected here.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.model.FolioFactory;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory;
import com.solvilia.dpstips.native_.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding of {@link LibraryUpdate} members.
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate>
{
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<RenditionUtils> _renditionUtils;
    private Binding<DistributionService> _distributionService;
    private Binding<FolioFactory> _folioFactory;
    private Binding<SettingsService> _settingsService;
    /**
     * Members binding for the Operation superclass, used to inject the fields LibraryUpdate
     * inherits.
     */
    private Binding<Operation> supertype;

    public LibraryUpdate$$InjectAdapter() {
        // Registers only a members key, since the provide key is null. The binding is marked as
        // not a singleton, with LibraryUpdate as the type that requires it.
        super(null, "members/com.solvilia.dpstips.native_.library.operation.LibraryUpdate", false, LibraryUpdate.class);
    }

    @Override
    public void attach( Linker linker)
    {
        // Each key is the fully qualified type name of the field, so it must match the key under
        // which a module binds that type; LibraryUpdate is passed as the requesting type.
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.PersistenceManager", LibraryUpdate.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.solvilia.dpstips.native_.entitlement.EntitlementService", LibraryUpdate.class);
        _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.RenditionUtils", LibraryUpdate.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("com.solvilia.dpstips.native_.distribution.DistributionService", LibraryUpdate.class);
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.solvilia.dpstips.native_.model.FolioFactory", LibraryUpdate.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", LibraryUpdate.class);
        // Uses the members/ key form because it asks for Operation's field injection, not for an
        // Operation instance.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.Operation", LibraryUpdate.class, false, true);
    }

    @Override
    public void getDependencies( Set<Binding<?>> getBindings,  Set<Binding<?>> injectMembersBindings)
    {
        // All eight bindings go into the members set and none into the get set, because this
        // adapter only injects fields and never constructs an object.
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_renditionUtils);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers( LibraryUpdate object)
    {
        object._persistenceManager = _persistenceManager.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._entitlementService = _entitlementService.get();
        object._renditionUtils = _renditionUtils.get();
        object._distributionService = _distributionService.get();
        object._folioFactory = _folioFactory.get();
        object._settingsService = _settingsService.get();
        // Superclass fields are injected after this class's own fields, and both steps finish
        // before injectMembers returns.
        supertype.injectMembers(object);
    }

}
