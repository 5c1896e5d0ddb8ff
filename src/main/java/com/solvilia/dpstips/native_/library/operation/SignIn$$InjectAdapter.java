/*
 * Fills the injected members of a SignIn for Dagger. attach looks up bindings for the
 * AuthenticationProvider, the LibraryModel and the members of Operation, and getDependencies
 * reports all three. injectMembers sets the two fields and then lets the Operation binding fill
 * the inherited ones. The adapter offers no get method, so SignIn objects come from their own
 * constructor with user arguments and are only filled in here.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code javax.inject.Provider}-binding for {@link SignIn}.
 */
public final class SignIn$$InjectAdapter extends Binding<SignIn> implements MembersInjector<SignIn> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<Operation> supertype;

  public SignIn$$InjectAdapter() {
    // A null provide key registers SignIn for member injection only, so the graph cannot construct
    // it; false marks the binding as not a singleton.
    super(null, "members/com.solvilia.dpstips.native_.library.operation.SignIn", false, SignIn.class);
  }

  /**
   * Acquires references to all of this implementation's dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.solvilia.dpstips.native_.auth.AuthenticationProvider", SignIn.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.solvilia.dpstips.native_.library.model.LibraryModel", SignIn.class);
    // The false, true flags let the superclass binding resolve even if Operation declares no
    // injected members.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.solvilia.dpstips.native_.library.operation.Operation", SignIn.class, false, true);
  }

  /**
   * Appends this implementation's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects dependencies into the fields and methods of {@code object}.
   */
  @Override public void injectMembers(SignIn object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    // SignIn.postConstruct reads _libraryModel, so this injection has to run before that call.
    supertype.injectMembers(object);
  }
}
