/*
 * Members-only Dagger binding for ArticleParse. It fills the @Inject fields of instances built
 * elsewhere, and it never constructs one itself. attach resolves five field bindings plus the
 * members binding of the Operation superclass. injectMembers sets this class's fields and then
 * delegates to that superclass binding, so inherited injected fields are filled as well.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.logging.LoggingService;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation which uses
 * {@code @Inject} annotations.
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse> {
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public ArticleParse$$InjectAdapter() {
    // The null provide key means this binding cannot supply instances through a provider, and
    // false marks it as not a singleton.
    super(null, "members/com.solvilia.dpstips.native_.library.operation.ArticleParse", false, ArticleParse.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.solvilia.dpstips.native_.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.PersistenceManager", ArticleParse.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.solvilia.dpstips.native_.logging.LoggingService", ArticleParse.class);
    // Requests Operation by its "members/" key, which covers field injection only, not
    // construction.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.Operation", ArticleParse.class, false, true);
  }

  /**
   * Used internally to collect dependencies at run time.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_loggingService);
    // Listing the superclass binding here makes the linker resolve Operation's dependencies along
    // with this class's own.
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<ArticleParse>}.
   */
  @Override public void injectMembers(ArticleParse object) {
    object._folioXmlReader = _folioXmlReader.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._loggingService = _loggingService.get();
    // Subclass fields are assigned first, then the superclass fields.
    supertype.injectMembers(object);
  }
}
