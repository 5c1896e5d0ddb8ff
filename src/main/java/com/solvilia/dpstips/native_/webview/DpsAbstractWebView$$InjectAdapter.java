/*
 * Dagger members-injection adapter that fills six injected fields of an existing
 * DpsAbstractWebView, as requested by that view's constructor through the application graph. The
 * linker first calls attach, which resolves one binding per dependency type by its fully qualified
 * class name. getDependencies then reports those bindings so the graph can validate and link them.
 * injectMembers finally reads an instance from each binding into the matching field, so attach
 * must run before either of the other two methods.
 */
package com.solvilia.dpstips.native_.webview;

import com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector;
import com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureListener;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView>  {

    private Binding<SignalFactory> _signalFactory;
    private Binding<FolioViewGestureDetector> _centralGestureDetector;
    private Binding<FolioViewGestureListener> _centralGestureListener;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<WebViewUtils> _webViewUtils;


    public DpsAbstractWebView$$InjectAdapter() {
        // A null provide key with only a members key means this binding fills fields of an
        // instance created elsewhere and never constructs one, which suits an abstract class;
        // false marks it as not a singleton.
        super(null, "members/com.solvilia.dpstips.native_.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the dependency's class name, and DpsAbstractWebView is recorded as the
        // requester so a missing binding can be traced back to it.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", DpsAbstractWebView.class);
        _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class);
        _centralGestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.NetworkUtils", DpsAbstractWebView.class);
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.web.WebViewUtils", DpsAbstractWebView.class);

    }

    @Override
    public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> injectableMembers) {
        // All six go into injectableMembers and none into injectables, because they feed fields
        // rather than constructor arguments.
        injectableMembers.add(_signalFactory);
        injectableMembers.add(_centralGestureDetector);
        injectableMembers.add(_centralGestureListener);
        injectableMembers.add(_backgroundExecutor);
        injectableMembers.add(_networkUtils);
        injectableMembers.add(_webViewUtils);

    }

    @Override
    public void injectMembers(DpsAbstractWebView object) {
        // These direct assignments work only because the target fields are protected or
        // package-private and this adapter shares their package.
        object._signalFactory = _signalFactory.get();
        object._centralGestureDetector = _centralGestureDetector.get();
        object._centralGestureListener = _centralGestureListener.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._webViewUtils = _webViewUtils.get();

    }

}
