/*
 * Dagger member injector for LoadPreview. attach looks up one binding per injected field, plus the
 * members binding of Operation. getDependencies reports all of them as members-injection
 * dependencies. injectMembers fills LoadPreview's four fields and then hands off to the Operation
 * binding for the inherited ones. attach must run before injectMembers, because the binding fields
 * start out null.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@link LoadPreview} for use with
 * {@link dagger.ObjectGraph#inject}.
 */
public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements
    MembersInjector<LoadPreview> {
  private Binding<ImageLoader> _imageloader;
  private Binding<DistributionService> _distributionService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<Operation> supertype;

  public LoadPreview$$InjectAdapter() {
    // The null provide key means this adapter only injects members and never constructs a
    // LoadPreview. The false flag makes it non-singleton.
    super(null, "members/com.solvilia.dpstips.native_.library.operation.LoadPreview", false, LoadPreview.class);
  }

  @Override public void attach(Linker linker) {
    _imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.solvilia.dpstips.native_.distribution.DistributionService", LoadPreview.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", LoadPreview.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils", LoadPreview.class);
    // Requests Operation's members key rather than a provided instance, so the superclass's
    // @Inject fields are filled by Operation$$InjectAdapter.injectMembers.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.Operation", LoadPreview.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_imageloader);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioViewUtils);
    // All five go into the members set and none into getBindings, because this binding provides no
    // instances.
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(LoadPreview object) {
    object._imageloader = _imageloader.get();
    object._distributionService = _distributionService.get();
    object._libraryModel = _libraryModel.get();
    object._folioViewUtils = _folioViewUtils.get();
    // Subclass fields are set first, then the superclass's. This replaces the ImageLoader that the
    // LoadPreview constructor fetched with the injected one.
    supertype.injectMembers(object);
  }
}
