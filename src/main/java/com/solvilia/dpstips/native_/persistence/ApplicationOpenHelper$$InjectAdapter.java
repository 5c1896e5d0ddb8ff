/*
 * Dagger binding for ApplicationOpenHelper. attach looks up bindings by key for Context,
 * UpgradeHelper and the injectable members of OrmLiteSqliteOpenHelper. get builds the helper from
 * the Context and then fills its injected fields.
 */
package com.solvilia.dpstips.native_.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper>
    implements Provider<ApplicationOpenHelper>, MembersInjector<ApplicationOpenHelper> {
  private Binding<Context> contextBinding;
  private Binding<UpgradeHelper> _upgradeHelperBinding;
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  public ApplicationOpenHelper$$InjectAdapter() {
    // The arguments are the provide key, the members key, true for a singleton binding (matching
    // @Singleton), and the class that requires the bindings.
    super("com.solvilia.dpstips.native_.persistence.ApplicationOpenHelper", "members/com.solvilia.dpstips.native_.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
    _upgradeHelperBinding = (Binding<UpgradeHelper>) linker.requestBinding("com.solvilia.dpstips.native_.persistence.UpgradeHelper", ApplicationOpenHelper.class);
    // false lets the supertype have no injectable members, and true marks it as a library binding.
    supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only Context is needed to construct the helper, and the other two bindings are used for
    // member injection.
    getBindings.add(contextBinding);
    injectMembersBindings.add(_upgradeHelperBinding);
    injectMembersBindings.add(supertype);
  }

  @Override public ApplicationOpenHelper get() {
    // The constructor runs before injectMembers, so _upgradeHelper is still null inside the
    // constructor. It is set before get returns, which is what onUpgrade depends on.
    ApplicationOpenHelper result = new ApplicationOpenHelper(contextBinding.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ApplicationOpenHelper object) {
    // The helper's own field is set first, and then the supertype binding injects any inherited
    // members.
    object._upgradeHelper = _upgradeHelperBinding.get();
    supertype.injectMembers(object);
  }

}
