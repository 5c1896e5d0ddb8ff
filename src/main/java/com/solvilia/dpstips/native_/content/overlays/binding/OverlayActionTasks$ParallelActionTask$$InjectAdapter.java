/*
 * Fills the one injected field of OverlayActionTasks.ParallelActionTask: attach resolves the
 * BackgroundExecutor binding through the Linker, getDependencies reports it, and injectMembers
 * copies its value into the task.
 */
package com.solvilia.dpstips.native_.content.overlays.binding;

import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code ParallelActionTask members}
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask>
        implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
        // Provides no instance of the task; the members/ key and the non-singleton flag mark a
        // field-only binding.
        super(null,
                "members/com.solvilia.dpstips.native_.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false,
                OverlayActionTasks.ParallelActionTask.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_backgroundExecutor);
    }

    @Override
    public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
        // ParallelActionTask.runActions hands every child task to this executor, so the field must
        // be set before the task runs; the task's own constructor triggers this injection.
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
