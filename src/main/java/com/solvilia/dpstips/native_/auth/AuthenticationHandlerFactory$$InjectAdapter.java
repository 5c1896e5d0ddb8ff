/*
 * Dagger binding that builds an AuthenticationHandlerFactory through its no-argument constructor
 * and then fills its LibraryModel field. attach must run before get or injectMembers, because the
 * LibraryModel binding stays null until the linker resolves it. The dependency is reported as a
 * members-injection one, since it is set on a field after construction rather than passed to the
 * constructor.
 */
package com.solvilia.dpstips.native_.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding} implementation for
 * {@link com.solvilia.dpstips.native_.auth.AuthenticationHandlerFactory}.
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
  private Binding<com.solvilia.dpstips.native_.library.model.LibraryModel> _libraryModel;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.auth.AuthenticationHandlerFactory", "members/com.solvilia.dpstips.native_.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<com.solvilia.dpstips.native_.library.model.LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", AuthenticationHandlerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    // Writes the package-private field directly, so this adapter must stay in the same package as
    // the class.
    object._libraryModel = _libraryModel.get();
  }
}
