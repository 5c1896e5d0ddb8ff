/*
 * A Dagger binding that builds InstantDownloadUtils and fills its five injected fields. attach
 * first resolves each dependency binding by key through the Linker. getDependencies reports those
 * bindings to the graph. get then constructs an instance and runs injectMembers on it. attach must
 * run before get or injectMembers, because the binding fields stay null until it does.
 */
package com.solvilia.dpstips.native_.instantviewing;

import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class InstantDownloadUtils$$InjectAdapter extends Binding<InstantDownloadUtils> implements MembersInjector<InstantDownloadUtils>, Provider<InstantDownloadUtils> {
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<SignalFactory> _signalFactory;

  public InstantDownloadUtils$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, a false singleton flag and the
    // class requiring the binding. Because the flag is false, every get builds a new instance.
    super("com.solvilia.dpstips.native_.instantviewing.InstantDownloadUtils", "members/com.solvilia.dpstips.native_.instantviewing.InstantDownloadUtils", false, InstantDownloadUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and InstantDownloadUtils.class is
    // recorded as the requester. The cast is unchecked, so a binding of another type would fail
    // only when used.
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils", InstantDownloadUtils.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.solvilia.dpstips.native_.utils.factories.StreamFactory", InstantDownloadUtils.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.FileUtils", InstantDownloadUtils.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader", InstantDownloadUtils.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", InstantDownloadUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The bindings go into injectMembersBindings rather than getBindings because they are filled
    // into fields after construction, not passed to the constructor.
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public InstantDownloadUtils get() {
    InstantDownloadUtils result = new InstantDownloadUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InstantDownloadUtils object) {
    // The adapter shares the target's package, so it can assign these non-private fields directly
    // from each resolved binding.
    object._instantViewingUtils = _instantViewingUtils.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._signalFactory = _signalFactory.get();
  }
}
