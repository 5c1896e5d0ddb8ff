package com.solvilia.dpstips.native_.folioview;

import com.solvilia.dpstips.native_.content.ContentFactory;
import com.solvilia.dpstips.native_.content.MediaPlaybackManager;
import com.solvilia.dpstips.native_.content.RendererFactory;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.folioview.controller.ViewControllerFactory;
import com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector;
import com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureListener;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.image.BitmapPool;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.OperationFactory;
import com.solvilia.dpstips.native_.pdf.PdfManager;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.DpsActivity;
import com.solvilia.dpstips.native_.utils.StorageUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to inject members into {@link FolioActivity
 * FolioActivities}, including the members of its {@link DpsActivity}
 * supertype.
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity>
    implements MembersInjector<FolioActivity>, Provider<FolioActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<NavigationController> _navigationController;
  private Binding<ContentFactory> _contentFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FolioViewModel> _viewModel;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<PdfManager> _pdfManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewGestureListener> _gestureListener;
  private Binding<DpsActivity> supertype;

  public FolioActivity$$InjectAdapter() {
    // The first key is for providing instances and the second is for members injection. false
    // marks the binding as not a singleton, so each get() builds a new activity.
    super("com.solvilia.dpstips.native_.folioview.FolioActivity", "members/com.solvilia.dpstips.native_.folioview.FolioActivity", false, FolioActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies (includes all injected constructors
   * and all fields and methods annotated with {@literal @}{@link
   * Inject}). This method is guaranteed to be called before any call is
   * made to {@link #get()}.  References to other bindings (for example
   * {@link Provider Providers} or {@link dagger.MembersInjector MembersInjectors})
   * should be acquired during {@code attach}, but actual objects should
   * be retreived during {@link #get()} and {@link #injectMembers(Object)}.
   * This method is invoked on each existing binding when new bindings are
   * installed into an Injector, allowing JIT bindings to be created.
   *
   * @param linker used to request required bindings.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified type names given as strings. Each must match the key under which
    // the graph binds that type, or linking fails.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.DeviceUtils", FolioActivity.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.NavigationController", FolioActivity.class);
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.solvilia.dpstips.native_.content.ContentFactory", FolioActivity.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader", FolioActivity.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.ViewControllerFactory", FolioActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", FolioActivity.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.solvilia.dpstips.native_.library.operation.OperationFactory", FolioActivity.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", FolioActivity.class);
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.model.FolioViewModel", FolioActivity.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.solvilia.dpstips.native_.content.RendererFactory", FolioActivity.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.solvilia.dpstips.native_.image.BitmapFactory", FolioActivity.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.solvilia.dpstips.native_.image.BitmapPool", FolioActivity.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.solvilia.dpstips.native_.pdf.PdfManager", FolioActivity.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.solvilia.dpstips.native_.content.MediaPlaybackManager", FolioActivity.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.PersistenceManager", FolioActivity.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", FolioActivity.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.StorageUtils", FolioActivity.class);
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector", FolioActivity.class);
    _gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureListener", FolioActivity.class);
    // A members-only binding for the superclass. The false flag lets DpsActivity have no
    // injectable members of its own.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.solvilia.dpstips.native_.utils.DpsActivity", FolioActivity.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection. This method is guaranteed to be called before any object
   * returned from {@link Linker#requestBinding(String, Object)} has {@link #attach(Linker)}
   * called on it.
   *
   * @param getBindings the set used to request dependencies
   * @param injectMembersBindings the set used to request injected members.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because this
    // binding only fills fields and has no injectable constructor arguments.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of {@code FolioActivity}.
   */
  @Override
  public FolioActivity get() {
    // Uses the public no-arg constructor and then fills the fields.
    FolioActivity result = new FolioActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}{@link Inject} annotated fields in the given
   * instance, recursively inherting into superclasses.
   *
   * @param object to have members injected.
   *
   * @throws RuntimeException if any errors are encountered while applying
   *     this binding.
   */
  @Override
  public void injectMembers(FolioActivity object) {
    // Direct assignment requires the @Inject fields to stay non-private and the adapter to stay in
    // the same package as FolioActivity.
    object._deviceUtils = _deviceUtils.get();
    object._navigationController = _navigationController.get();
    object._contentFactory = _contentFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._controllerFactory = _controllerFactory.get();
    object._libraryModel = _libraryModel.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._viewModel = _viewModel.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._bitmapPool = _bitmapPool.get();
    object._pdfManager = _pdfManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._persistenceManager = _persistenceManager.get();
    object._threadUtils = _threadUtils.get();
    object._storageUtils = _storageUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    // The superclass members are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
