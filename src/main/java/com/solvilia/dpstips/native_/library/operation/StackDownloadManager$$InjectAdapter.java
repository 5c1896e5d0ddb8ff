/*
 * Builds StackDownloadManager objects and fills their injected fields. attach looks up seven
 * dependency bindings through the Linker. getDependencies reports Context as needed for
 * construction and the other six as needed for field injection. get constructs the manager with
 * the Context and then runs injectMembers to assign the six fields. attach has to run before get
 * or injectMembers, because until then every binding field is null.
 */
package com.solvilia.dpstips.native_.library.operation;

import android.content.Context;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.library.FolioOpenController;
import com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider;
import com.solvilia.dpstips.native_.utils.NotificationHelper;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<StackDownloadManager>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Owning the dependency links between {@code StackDownloadManager} and its
 *     dependencies.</li>
 * <li>Being a {@code Provider<StackDownloadManager>} to allow injecting
 *     {@code Provider<StackDownloadManager>} instead of {@code StackDownloadManager}</li>
 * <li>Being a {@code MembersInjector<StackDownloadManager>} so we can inject members
 *     into {@code StackDownloadManager} subclasses</li>
 * </ul>
 */
public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager> implements MembersInjector<StackDownloadManager>, Provider<StackDownloadManager> {
  /**
   * The only binding that the constructor uses; the other six feed the injected fields of the
   * manager.
   */
  private Binding<Context> contextBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FolioOpenController> folioOpenControllerBinding;
  private Binding<NotificationHelper> notificationHelperBinding;
  private Binding<FolioPreviewProvider> folioPreviewProviderBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;

  public StackDownloadManager$$InjectAdapter() {
    // The arguments are the provider key, the members-injection key, a false singleton flag (each
    // get builds a new instance), and the class that requires the binding.
    super("com.solvilia.dpstips.native_.library.operation.StackDownloadManager", "members/com.solvilia.dpstips.native_.library.operation.StackDownloadManager", false, StackDownloadManager.class);
  }

  /**
   * Each lookup uses the dependency's fully qualified name as its key. StackDownloadManager.class
   * is passed as the requester so that a missing binding is reported against it. The casts are
   * unchecked.
   */
  @Override public void attach(Linker linker) {
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", StackDownloadManager.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
    folioOpenControllerBinding = (Binding<FolioOpenController>) linker.requestBinding("com.solvilia.dpstips.native_.library.FolioOpenController", StackDownloadManager.class);
    notificationHelperBinding = (Binding<NotificationHelper>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NotificationHelper", StackDownloadManager.class);
    folioPreviewProviderBinding = (Binding<FolioPreviewProvider>) linker.requestBinding("com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider", StackDownloadManager.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.solvilia.dpstips.native_.image.BitmapFactory", StackDownloadManager.class);

    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.solvilia.dpstips.native_.configuration.SettingsService", StackDownloadManager.class);

  }

  /**
   * Context goes into the get-bindings set because it is needed to construct the object. The rest
   * go into the members set because they are only assigned after construction.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(contextBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(folioOpenControllerBinding);
    injectMembersBindings.add(notificationHelperBinding);
    injectMembersBindings.add(folioPreviewProviderBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);

  }

  /**
   * The constructor also asks the application graph to inject it, so these fields are assigned
   * once there and again by injectMembers.
   */
  @Override public StackDownloadManager get() {
    StackDownloadManager result = new StackDownloadManager(contextBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Assigns the package-visible fields directly from their bindings; the Context is not touched
   * here because it only goes to the constructor.
   */
  @Override public void injectMembers(StackDownloadManager object) {
    object._executor = executorBinding.get();
    object._folioOpenController = folioOpenControllerBinding.get();
    object._notificationHelper = notificationHelperBinding.get();
    object._folioPreviewProvider = folioPreviewProviderBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();

    object._settingsService = settingsServiceBinding.get();
  }
}
