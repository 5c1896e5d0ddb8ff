package com.solvilia.dpstips.native_.folioview.view;

import com.solvilia.dpstips.native_.utils.AlertUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A {@code Binding<ArticleInfoView>} implementation which injects the dependencies
 * of {@code ArticleInfoView}'s {@code @Inject}-annotated members.
 */
public final class ArticleInfoView$$InjectAdapter extends Binding<ArticleInfoView> implements MembersInjector<ArticleInfoView> {
  /**
   * Null until attach runs; attach must come before injectMembers.
   */
  private Binding<ScheduledExecutorService> _executor;
  private Binding<AlertUtils> _alertUtils;

  public ArticleInfoView$$InjectAdapter() {
    // A members-only binding: no provide key and not a singleton.
    super(null, "members/com.solvilia.dpstips.native_.folioview.view.ArticleInfoView", false, ArticleInfoView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified type names that the linker resolves against the graph.
    _executor = (Binding<ScheduledExecutorService>)linker.requestBinding("java.util.concurrent.ScheduledExecutorService", ArticleInfoView.class);
    _alertUtils = (Binding<AlertUtils>)linker.requestBinding("com.solvilia.dpstips.native_.utils.AlertUtils", ArticleInfoView.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graphs.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectDependencies, Set<Binding<?>> memberDependencies) {
    // Only member dependencies are listed, because the view is built by its own constructors and
    // not by injection.
    memberDependencies.add(_executor);
    memberDependencies.add(_alertUtils);
  }

  /**
   * Injects any {@code @Inject}-annotated fields in the given instance,
   * satisfying their dependencies.
   */
  @Override
  public void injectMembers(ArticleInfoView object) {
    object._executor = _executor.get();
    object._alertUtils = _alertUtils.get();
  }

}
