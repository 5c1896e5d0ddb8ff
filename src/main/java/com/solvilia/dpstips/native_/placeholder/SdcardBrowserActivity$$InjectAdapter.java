package com.solvilia.dpstips.native_.placeholder;

import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.library.FolioOpenController;
import com.solvilia.dpstips.native_.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding and a MembersInjector for the {@link SdcardBrowserActivity} type.
 */
public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity>
    implements Provider<SdcardBrowserActivity>, MembersInjector<SdcardBrowserActivity>
{
    private Binding<TrackerService> _trackerService;
    private Binding<FolioOpenController> _folioOpenController;
    private Binding<DpsActivity> supertype;

    /**
     * Creates a new binding to {@link SdcardBrowserActivity},
     * injecting its dependencies.
     */
    public SdcardBrowserActivity$$InjectAdapter()
    {
        // Keys for providing and for members-injecting the activity. The false argument marks the
        // binding as not a singleton, so get() builds a new instance each time.
        super("com.solvilia.dpstips.native_.placeholder.SdcardBrowserActivity", "members/com.solvilia.dpstips.native_.placeholder.SdcardBrowserActivity", false, SdcardBrowserActivity.class);
    }

    /**
     * Links this binding with its dependencies.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // These keys must match the keys that the dependency bindings register, or linking cannot
        // resolve them.
        _trackerService = (Binding<com.solvilia.dpstips.native_.analytics.TrackerService>) linker.requestBinding("com.solvilia.dpstips.native_.analytics.TrackerService", SdcardBrowserActivity.class);
        _folioOpenController = (Binding<com.solvilia.dpstips.native_.library.FolioOpenController>) linker.requestBinding("com.solvilia.dpstips.native_.library.FolioOpenController", SdcardBrowserActivity.class);
        // The "members/" key requests only DpsActivity's field injection, which injectMembers runs
        // after setting this class's own fields.
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.solvilia.dpstips.native_.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
    }

    /**
     * Returns a new, injected instance.
     */
    @Override
    public SdcardBrowserActivity get()
    {
        // The constructor also injects through the application graph before injectMembers runs.
        SdcardBrowserActivity result = new SdcardBrowserActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@literal @Inject} annotated fields in the given instance, satisfying their
     * dependencies.
     *
     * @param object the instance to be injected.
     */
    @Override
    public void injectMembers(SdcardBrowserActivity object)
    {
        object._trackerService = _trackerService.get();
        object._folioOpenController = _folioOpenController.get();
        supertype.injectMembers(object);
    }

    /**
     * Adds dependencies of this binding to the given set.
     *
     * @param getBindings Set<Binding<?>> to add to.
     *
     * @param injectMembersBindings Set<Binding<?>> to add to.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Dependencies come in only through field injection, so every one goes in the members set
        // and none in the get set.
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_folioOpenController);
        injectMembersBindings.add(supertype);
    }
}
