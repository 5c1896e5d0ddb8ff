/*
 * Connects BaseFolioDownload instances to Dagger's object graph and fills their injected fields.
 * attach asks the Linker for one binding per dependency, keyed by the field type's fully qualified
 * name, plus a members binding for the Operation supertype. getDependencies reports all of these
 * as members-injection dependencies so the graph can link them before use. injectMembers then
 * copies an instance from each binding into the matching field and finally hands the object to the
 * supertype binding so fields declared on Operation are filled too. attach must run before
 * injectMembers, because every binding field is null until then.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.instantviewing.InstantDownloadUtils;
import com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils;
import com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider;
import com.solvilia.dpstips.native_.logging.LoggingService;
import com.solvilia.dpstips.native_.utils.AlertUtils;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.NotificationHelper;
import com.solvilia.dpstips.native_.utils.StorageUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<BaseFolioDownload>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting annotated fields declared on {@code BaseFolioDownload}
 *     and its supertypes.
 * </ul>
 * @see BaseFolioDownload
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload>
    implements MembersInjector<BaseFolioDownload> {
  /**
   * Each field holds the binding for the same-named injected field on BaseFolioDownload; attach is
   * what sets them.
   */
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<DownloadManager> _downloadManager;
  private Binding<DistributionService> _distributionService;
  private Binding<NotificationHelper> _notificationHelper;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<TrackerService> _trackerService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<AlertUtils> _alertUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<InstantDownloadUtils> _instantDownloadUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StorageUtils> _storageUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<FolioPreviewProvider> _folioPreviewProvider;
  /**
   * Members binding for Operation, so the supertype's own injected fields are filled through
   * Operation's adapter rather than here.
   */
  private Binding<Operation> supertype;

  /**
   * The null provide key and the members/ prefixed key make this a members-only binding: it fills
   * fields of an existing object and never constructs one; false marks it as not a singleton.
   */
  public BaseFolioDownload$$InjectAdapter() {
    super(null, "members/com.solvilia.dpstips.native_.library.operation.BaseFolioDownload", false, BaseFolioDownload.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // BaseFolioDownload.class is passed with each request as the object that requires the binding.
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.library.operation.PersistenceUtils", BaseFolioDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.solvilia.dpstips.native_.library.operation.OperationFactory", BaseFolioDownload.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.solvilia.dpstips.native_.library.operation.DownloadManager", BaseFolioDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.solvilia.dpstips.native_.distribution.DistributionService", BaseFolioDownload.class);
    _notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NotificationHelper", BaseFolioDownload.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.solvilia.dpstips.native_.image.BitmapFactory", BaseFolioDownload.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.solvilia.dpstips.native_.analytics.TrackerService", BaseFolioDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NetworkUtils", BaseFolioDownload.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.AlertUtils", BaseFolioDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils", BaseFolioDownload.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils", BaseFolioDownload.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", BaseFolioDownload.class);
    _instantDownloadUtils = (Binding<InstantDownloadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.instantviewing.InstantDownloadUtils", BaseFolioDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.solvilia.dpstips.native_.utils.factories.StreamFactory", BaseFolioDownload.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.StorageUtils", BaseFolioDownload.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.solvilia.dpstips.native_.logging.LoggingService", BaseFolioDownload.class);
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
    // The members/ prefix asks for a members injector rather than a provider, so Operation's
    // fields are injected without creating an Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.Operation", BaseFolioDownload.class, false, true);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because this
    // adapter only injects fields and has no constructor dependencies.
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_notificationHelper);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_instantDownloadUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_folioPreviewProvider);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance's
   * class and its supertypes.
   */
  @Override
  public void injectMembers(BaseFolioDownload object) {
    // Each get() returns whatever the bound provider supplies, so whether two downloads share an
    // instance depends on how the module scopes that type, not on this adapter.
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._downloadManager = _downloadManager.get();
    object._distributionService = _distributionService.get();
    object._notificationHelper = _notificationHelper.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._trackerService = _trackerService.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._alertUtils = _alertUtils.get();
    object._fileUtils = _fileUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._settingsService = _settingsService.get();
    object._instantDownloadUtils = _instantDownloadUtils.get();
    object._streamFactory = _streamFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._storageUtils = _storageUtils.get();
    object._loggingService = _loggingService.get();
    object._folioPreviewProvider = _folioPreviewProvider.get();
    // Runs after this class's own fields are set; without it any injected fields declared on
    // Operation would stay null.
    supertype.injectMembers(object);
  }

}
