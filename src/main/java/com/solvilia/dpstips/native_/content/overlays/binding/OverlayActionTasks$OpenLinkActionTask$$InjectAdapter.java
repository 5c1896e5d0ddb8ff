/*
 * Lets the dependency graph fill the six injected fields of OverlayActionTasks.OpenLinkActionTask.
 * attach asks the Linker for one binding per field type, keyed by the fully qualified class name.
 * getDependencies reports those bindings as members-injection dependencies, and injectMembers
 * copies each binding's current value into the matching field. attach has to run before the other
 * two methods, because until then every binding field is null.
 */
package com.solvilia.dpstips.native_.content.overlays.binding;

import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code OpenLinkActionTask members}
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask>
        implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
    /**
     * One binding per injected field of the task; all are assigned in attach and read in
     * getDependencies and injectMembers.
     */
    private Binding<NavigationController> _navigationController;
    private Binding<TrackerService> _trackerService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<FileUtils> _fileUtils;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<ThreadUtils> _threadUtils;

    public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
        // A null provide key and the members/ key mean this binding only injects fields into an
        // existing task and never constructs one; false marks it as not a singleton.
        super(null,
                "members/com.solvilia.dpstips.native_.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false,
                OverlayActionTasks.OpenLinkActionTask.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The task class is passed as the requester of each binding.
        _navigationController = (Binding<NavigationController>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.solvilia.dpstips.native_.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.solvilia.dpstips.native_.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Nothing goes into getBindings, since the task gets no constructor arguments from the
        // graph.
        injectMembersBindings.add(_navigationController);
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
        // The task's constructor calls the application graph's inject on itself and, for a link
        // without a scheme, reads _fileUtils and _folioViewModel right after, so these assignments
        // must be done by then.
        object._navigationController = _navigationController.get();
        object._trackerService = _trackerService.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._fileUtils = _fileUtils.get();
        object._folioViewModel = _folioViewModel.get();
        object._threadUtils = _threadUtils.get();
    }
}
