/*
 * Keeps one process-wide Retrofit, OkHttpClient and ReLoginHandler in static fields that init
 * sets, and builds RxJava request chains from HttpServicesHolder sources. init must run before any
 * method that reads sReLoginHandler or the Retrofit instance; before that they are still null. The
 * String-based getObservable adds a network check, 401 mapping, the re-login step and
 * ReLoginCenter tracking. The typed overloads add only the re-login flatMap, an optional lifecycle
 * binding and a switch to the main thread. sendRequest subscribes a BaseHttpObserver and can show
 * a loading dialog, and closing that dialog disposes the request.
 */
package com.jallevel.foundation.network.retrofit;

import android.app.Dialog;
import android.content.DialogInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jallevel.foundation.network.retrofit.format.DateDeserializer;
import com.jallevel.foundation.network.retrofit.format.DateSerializer;
import com.jallevel.foundation.network.retrofit.format.DoubleDefault0Adapter;
import com.jallevel.foundation.network.retrofit.format.FloatDefault0Adapter;
import com.jallevel.foundation.network.retrofit.format.IntegerDefault0Adapter;
import com.jallevel.foundation.network.retrofit.format.LongDefault0Adapter;
import com.jallevel.foundation.network.retrofit.gson.IgnoreStrategy;
import com.trello.rxlifecycle2.LifecycleProvider;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit帮助类 请做为静态方法调用
 */
public class RetrofitHelper {
    /**
     * Only static members are used, so instances are never created.
     */
    private RetrofitHelper() {
    }

    /**
     * Retrofit对象
     */
    private static Retrofit sRetrofit = null;

    /**
     * OkHttpClient
     */
    private static OkHttpClient sClient = null;

    /**
     * 获取重新登陆接口实现
     */
    private static ReLoginHandler sReLoginHandler = null;

    /**
     * 获取格式化对象，返回意味着可以在此基础上继续加一些自定义的格式对象
     *
     * @return 返回GSON格式化对象 已经格式化好特殊字符的对象
     */
    public static GsonBuilder getFormatedGson() {
        // A new builder is made on each call, so callers can add adapters without affecting other
        // Gson instances.
        GsonBuilder builder = new GsonBuilder();
        // IgnoreStrategy is added only as a serialization exclusion, so it does not affect parsing
        // responses.
        builder.addSerializationExclusionStrategy(new IgnoreStrategy());
        // Gson keeps a registered Date adapter ahead of its built-in date handling, so the LONG
        // style acts only as the builder's default format.
        builder.registerTypeAdapter(Date.class, new DateDeserializer())
                .setDateFormat(DateFormat.LONG);                            // 对Date类型进行反序列化

        builder.registerTypeAdapter(Date.class, new DateSerializer())       // 保持序列化前后的时间格式一致
                .setDateFormat(DateFormat.LONG);
        // These four adapters are registered for the boxed classes, so Gson applies them only
        // where a field's declared type is exactly Long, Integer, Double or Float.
        builder.registerTypeAdapter(Long.class, new LongDefault0Adapter());
        builder.registerTypeAdapter(Integer.class, new IntegerDefault0Adapter());
        builder.registerTypeAdapter(Double.class, new DoubleDefault0Adapter());
        builder.registerTypeAdapter(Float.class, new FloatDefault0Adapter());
        return builder;
    }

    /**
     * 初始化网络连接，需要在net配置后(程序初始化后)使用
     *
     * @param baseUrl         基本Url
     * @param formatedGson    gson格式化
     * @param okHttpClient    okhttp 客户端
     * @param reLoginHandler  自动重新登陆逻辑
     */
    public static void init(String baseUrl, OkHttpClient okHttpClient, ReLoginHandler reLoginHandler, Gson formatedGson) {
        // Only a Gson built here is handed to NetUtils. A caller-supplied Gson is used for
        // Retrofit conversion but is not passed to NetUtils by this method.
        if (formatedGson == null) {
            formatedGson = getFormatedGson().create();
            NetUtils.INSTANCE.setRealGson(formatedGson);
        }
        sClient = okHttpClient;
        // Retrofit tries converters in the order they are added. Scalars comes first so that
        // String and primitive bodies are read as plain text, and Gson handles every other type.
        sRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(formatedGson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build();
        sReLoginHandler = reLoginHandler;
        // With no handler given, the fallback re-emits each item unchanged through
        // Observable.just, so the re-login flatMap has no effect.
        if (null == sReLoginHandler) {
            sReLoginHandler = new ReLoginHandler() {
                @Override
                public <T1, T2> Function<T2, ObservableSource<T2>> getFunction(final HttpServicesHolder<T1, T2> holder) {
                    return new Function<T2, ObservableSource<T2>>() {
                        @Override
                        public ObservableSource<T2> apply(T2 t2) throws Exception {
                            return Observable.just(t2);
                        }
                    };
                }
            };
        }
    }

    /**
     * 获取创建好的Retrofit实例
     *
     * @return 返回
     */
    public static Retrofit getRetrofitInstanse() {
        return sRetrofit;
    }

    /**
     * 获取OkHttpClient实例
     *
     * @return 返回
     */
    public static OkHttpClient getClient() {
        return sClient;
    }

    /**
     * 获取Observable对象，可选择是否回调主线程
     *
     * @param lifecycleProvider rxjava生命周期管理
     * @param httpHolder        自定义http访问
     * @param transform         自定义转化逻辑，可通过NetUtils获取默认转化逻辑等
     * @param observeOnMainFlag 是否回调主线程
     * @param <T>               指定返回类型
     * @return 返回Observable, 这个对象可以在其他地方对返回结果进行自定义处理
     */
    public static synchronized <T> Observable<T> getObservable(LifecycleProvider lifecycleProvider, HttpServicesHolder<?, String> httpHolder, ObservableTransformer<String, T> transform, final boolean observeOnMainFlag) {
        // The lifecycle transformer is resolved once here and is applied after the caller's
        // transform.
        ObservableTransformer<T, T> lifecycleComposer = getLifecycleComposer(lifecycleProvider);
        // The result may be null, meaning the state is unknown. Only an explicit false makes the
        // chain fail at once with NetworkNotConnectedException, and the holder's own observable is
        // not requested in that case.
        Boolean isNetworkConnected = NetUtils.INSTANCE.isNetworkConnected(lifecycleProvider);
        Observable<String> httpObservable = null;
        if (null != isNetworkConnected && !isNetworkConnected) {
            httpObservable = Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> e) throws Exception {
                    e.onError(new NetworkNotConnectedException());
                }
            });
        } else if (sReLoginHandler instanceof AuthInvalidHandler) {
            // When the handler is an AuthInvalidHandler, it supplies the source for this holder in
            // place of the holder's own observable. The raw cast makes its result usable as an
            // Observable of String.
            httpObservable = (Observable) ((AuthInvalidHandler) sReLoginHandler).getAuthTimeOutObservable(httpHolder);
        } else {
            httpObservable = httpHolder.getHttpObservable();
        }
        // The holder is registered when the chain is subscribed. It is removed on the first item,
        // an error, completion or disposal.
        // Step order is: request on io, 401 mapping, re-login flatMap, ReLoginCenter removal,
        // caller transform, lifecycle unbinding, then the observeOn thread switch.
        return httpObservable.subscribeOn(Schedulers.io()).onErrorResumeNext(new Function<Throwable, ObservableSource<? extends String>>() {
            @Override
            public ObservableSource<? extends String> apply(final Throwable throwable) throws Exception {
                // A 401 HttpException is turned into the handler's auth-invalid result only when
                // the handler is a ReLoginCenterHandler. That result is emitted as an ordinary
                // item, so it reaches the re-login flatMap instead of the error path.
                if ((sReLoginHandler instanceof ReLoginCenterHandler) && throwable instanceof HttpException) {
                    HttpException exception = (HttpException) throwable;
                    if (exception.code() == 401) {
                        return Observable.just(((ReLoginCenterHandler) sReLoginHandler).getAuthInvalidResult());
                    }
                }
                // Any other error, or a non-401 code, is re-emitted unchanged so that downstream
                // steps see the original throwable.
                return Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> e) throws Exception {
                        e.onError(throwable);
                    }
                });
            }
        }).flatMap(sReLoginHandler.getFunction(httpHolder)).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Removing the holder on error releases its ReLoginCenter entry even when the
                // caller's transform never runs.
                ReLoginCenter.INSTANCE.remove(httpHolder);
            }
        }).doOnNext(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                // The holder is removed on the first item. Later items call remove again for a
                // holder that is already gone.
                ReLoginCenter.INSTANCE.remove(httpHolder);
            }
        }).doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) throws Exception {
                // Registration happens per subscription, so subscribing twice to the returned
                // Observable adds the holder twice.
                ReLoginCenter.INSTANCE.add(httpHolder);
            }
        }).doFinally(new Action() {
            @Override
            public void run() throws Exception {
                // doFinally also covers disposal, for example lifecycle unbinding or a dismissed
                // dialog, where neither onNext nor onError would run.
                ReLoginCenter.INSTANCE.remove(httpHolder);
            }
        }).compose(transform).compose(lifecycleComposer).observeOn(observeOnMainFlag ? AndroidSchedulers.mainThread() : Schedulers.io());
    }


    /**
     * 获取不带重新登陆逻辑的Observable对象，可选择是否回调主线程
     *
     * @param lifecycleProvider rxjava生命周期管理
     * @param httpHolder        自定义http访问
     * @param transform         自定义转化逻辑，可通过NetUtils获取默认转化逻辑等
     * @param observeOnMainFlag 是否回调主线程
     * @param <T>               指定返回类型
     * @return 返回Observable, 这个对象可以在其他地方对返回结果进行自定义处理
     */
    public static synchronized <T> Observable<T> getObservableWithoutReLogin(LifecycleProvider lifecycleProvider, HttpServicesHolder<?, String> httpHolder, ObservableTransformer<String, T> transform, final boolean observeOnMainFlag) {
        // Same network check as getObservable, but without ReLoginCenter tracking, 401 mapping or
        // the handler's flatMap. Errors reach the caller's transform as they are.
        Boolean isNetworkConnected = NetUtils.INSTANCE.isNetworkConnected(lifecycleProvider);
        Observable<String> httpObservable = null;
        if (null != isNetworkConnected && !isNetworkConnected) {
            httpObservable = Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> e) throws Exception {
                    e.onError(new NetworkNotConnectedException());
                }
            });
        } else {
            httpObservable = httpHolder.getHttpObservable();
        }
        ObservableTransformer<T, T> lifecycleComposer = getLifecycleComposer(lifecycleProvider);
        // The caller's transform runs on the io thread because the thread switch comes after it.
        return httpObservable.subscribeOn(Schedulers.io())
                .compose(transform)
                .compose(lifecycleComposer)
                .observeOn(observeOnMainFlag ? AndroidSchedulers.mainThread() : Schedulers.io());
    }

    /**
     * Chooses how long a chain stays subscribed. A fragment ends at DESTROY_VIEW, an activity at
     * STOP, and any other provider, including null, gets a pass-through transformer that never
     * unsubscribes on its own.
     */
    public static <T> ObservableTransformer<T, T> getLifecycleComposer(LifecycleProvider lifecycleProvider) {
        ObservableTransformer<T, T> lifecycleComposer;
        if (lifecycleProvider instanceof RxFragment) {
            // The RxLifecycle transformer is cast to the caller's element type; binding does not
            // depend on that type.
            lifecycleComposer = (ObservableTransformer<T, T>) ((RxFragment) lifecycleProvider).bindUntilEvent(FragmentEvent.DESTROY_VIEW);
        } else if (lifecycleProvider instanceof RxAppCompatActivity) {
            lifecycleComposer = (ObservableTransformer<T, T>) ((RxAppCompatActivity) lifecycleProvider).bindUntilEvent(ActivityEvent.STOP);
        } else {
            // The pass-through transformer returns upstream unchanged, so callers can always call
            // compose without a null check.
            lifecycleComposer = new ObservableTransformer<T, T>() {
                @Override
                public ObservableSource<T> apply(Observable<T> upstream) {
                    return upstream;
                }
            };
        }
        return lifecycleComposer;
    }

    /**
     * 发送请求的方法
     *
     * @param activity 不为空时显示加载框
     * @param observer 观察者
     */
    public static synchronized <T> void sendRequest(INetObserver activity, Observable<T> observable, final BaseHttpObserver<T> observer, boolean isRefresh) {
        // A dialog is shown only when both an observer and an INetObserver are given, because the
        // observer is the one that is told which INetObserver to report to.
        Dialog dialog = null;
        if (null != observer) {
            observer.setRefresh(isRefresh);
            observer.setNetObserver(activity);
            if (null != activity) {
                dialog = activity.showLoadingDialog();
            }
        }
        // With a null observer, isRefresh and the INetObserver have no effect, and no dialog is
        // shown.
        if (null == observer) {
            // Without an observer the request is still sent, but its results and errors are
            // discarded.
            observable.subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
        } else {
            // unsubscribeOn makes the disposal work run on the main thread. doOnDispose then calls
            // observer.cancel whenever the subscription is disposed.
            observable.unsubscribeOn(AndroidSchedulers.mainThread()).doOnDispose(new Action() {
                @Override
                public void run() throws Exception {
                    observer.cancel();
                }
            }).subscribe(observer);
        }
        // The listener is attached after subscribe, so closing the dialog from then on disposes
        // the observer's subscription. Through doOnDispose, this also calls observer.cancel.
        if (null != dialog) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The observer may have no disposable yet, or a disposable that is already
                    // disposed. The null check skips the first case, and disposing twice has no
                    // further effect in RxJava.
                    if (null != observer.getDisposable()) {
                        observer.getDisposable().dispose();
                    }
                }
            });
        }
    }

    /**
     * rxjava中发送请求，rx调用生命周期，地图模式
     *
     * @param activity rxjava生命周期管理
     * @param servicesHolder  自定义http访问
     * @param observer  转化逻辑 {@see BaseHttpObserver}
     */
    public synchronized static <T1, T2> void sendRequest(final RxAppCompatActivity activity, HttpServicesHolder<T1, T2> servicesHolder, final BaseHttpObserver<T2> observer) {
        // Passing null as the INetObserver means no loading dialog is shown for this overload.
        sendRequest(activity, null, servicesHolder, observer);
    }

    /**
     * rxjava中发送请求，rx调用生命周期，地图模式
     *
     * @param activity      rxjava生命周期管理
     * @param servicesHolder  自定义http访问
     * @param observer  转化逻辑 {@see BaseHttpObserver}
     * @param netObserver 不为空，将在发送请求时显示加载对话框，请求结束时，取消加载对话框
     */
    public synchronized static <T1, T2> void sendRequest(final RxAppCompatActivity activity, final INetObserver netObserver, HttpServicesHolder<T1, T2> servicesHolder, final BaseHttpObserver<T2> observer) {
        // isRefresh defaults to false here.
        sendRequest(activity, netObserver, servicesHolder, observer, false);
    }

    /**
     * rxjava中发送请求，rx调用生命周期，地图模式
     *
     * @param activity      rxjava生命周期管理
     * @param servicesHolder  自定义http访问
     * @param observer  转化逻辑 {@see BaseHttpObserver}
     */
    public synchronized static <T1, T2> void sendRequest(final RxFragment activity, final INetObserver netObserver, HttpServicesHolder<T1, T2> servicesHolder, final BaseHttpObserver<T2> observer) {
        // Fragment variant of the overload above, also with isRefresh false.
        sendRequest(activity, netObserver, servicesHolder, observer, false);
    }

    /**
     * rxjava中发送请求，rx调用生命周期，地图模式
     *
     * @param activity      rxjava生命周期管理
     * @param servicesHolder  自定义http访问
     * @param observer      自定义转化逻辑，可通过NetUtils获得初始的转化逻辑
     * @param netObserver INetObserver 设置以后会在加载数据时显示进度条
     * @param isRefresh     是否刷新页面，默认为 false
     */
    public synchronized static <T1, T2> void sendRequest(final RxAppCompatActivity activity, final INetObserver netObserver, HttpServicesHolder<T1, T2> servicesHolder, final BaseHttpObserver<T2> observer, boolean isRefresh) {
        // Typed chain: request on io, re-login flatMap, unbind at activity STOP, then deliver on
        // the main thread. Unlike the String getObservable, there is no network check and no
        // ReLoginCenter tracking.
        Observable<T2> observable = servicesHolder.getHttpObservable().subscribeOn(Schedulers.io()).flatMap(sReLoginHandler.<T1, T2>getFunction(servicesHolder)).compose(activity.<T2>bindUntilEvent(ActivityEvent.STOP)).observeOn(AndroidSchedulers.mainThread());
        sendRequest(netObserver, observable, observer, isRefresh);
    }


    /**
     * rxjava中发送请求，rx调用 地图模式
     *
     * @param servicesHolder  自定义http访问
     * @param observer      自定义转化逻辑，可通过NetUtils获得初始的转化逻辑
     */
    public synchronized static <T1, T2> void sendRequest(HttpServicesHolder<T1, T2> servicesHolder, final BaseHttpObserver<T2> observer) {
        // Without a lifecycle binding, the request runs until it ends or the observer disposes it.
        // There is never a loading dialog.
        Observable<T2> observable = servicesHolder.getHttpObservable().subscribeOn(Schedulers.io()).flatMap(sReLoginHandler.<T1, T2>getFunction(servicesHolder)).observeOn(AndroidSchedulers.mainThread());
        sendRequest(null, observable, observer, false);
    }

    /**
     * rxjava中发送请求，rx调用生命周期，地图模式
     *
     * @param activity      rxjava生命周期管理
     * @param servicesHolder  自定义http访问
     * @param observer      自定义转化逻辑，可通过NetUtils获得初始的转化逻辑
     * @param netObserver INetObserver 设置以后会在加载数据时显示进度条
     * @param isRefresh     是否刷新页面，默认为 false
     */
    public synchronized static <T1, T2> void sendRequest(final RxFragment activity, final INetObserver netObserver, HttpServicesHolder<T1, T2> servicesHolder, final BaseHttpObserver<T2> observer, boolean isRefresh) {
        // Fragment chain: the same steps as the activity version, but unbound at DESTROY_VIEW.
        Observable<T2> observable = servicesHolder.getHttpObservable().subscribeOn(Schedulers.io()).flatMap(sReLoginHandler.<T1, T2>getFunction(servicesHolder)).compose(activity.<T2>bindUntilEvent(FragmentEvent.DESTROY_VIEW)).observeOn(AndroidSchedulers.mainThread());
        sendRequest(netObserver, observable, observer, isRefresh);
    }

    /**
     * rxjava中发送请求，rx调用生命周期，地图模式
     *
     * @param activity      rxjava生命周期管理
     * @param servicesHolder  自定义http访问
     */
    public synchronized static <T1, T2> Observable<T2> getObservable(final RxAppCompatActivity activity, HttpServicesHolder<T1, T2> servicesHolder) {
        // Returns the chain without subscribing, so no request is sent until the caller
        // subscribes.
        Observable<T2> observable = servicesHolder.getHttpObservable().subscribeOn(Schedulers.io()).flatMap(sReLoginHandler.<T1, T2>getFunction(servicesHolder)).compose(activity.<T2>bindUntilEvent(ActivityEvent.STOP)).observeOn(AndroidSchedulers.mainThread());
        return observable;
    }


    /**
     * rxjava中发送请求，rx调用生命周期，地图模式
     *
     * @param activity      rxjava生命周期管理
     * @param servicesHolder  自定义http访问
     */
    public synchronized static <T1, T2> Observable<T2> getObservable(final RxFragment activity, HttpServicesHolder<T1, T2> servicesHolder) {
        // Fragment counterpart of the method above, unbound at DESTROY_VIEW.
        Observable<T2> observable = servicesHolder.getHttpObservable().subscribeOn(Schedulers.io()).flatMap(sReLoginHandler.<T1, T2>getFunction(servicesHolder)).compose(activity.<T2>bindUntilEvent(FragmentEvent.DESTROY_VIEW)).observeOn(AndroidSchedulers.mainThread());
        return observable;
    }

    /**
     * rxjava中发送请求，rx调用 地图模式
     *
     * @param servicesHolder  自定义http访问
     */
    public synchronized static <T1, T2> Observable<T2> getObservable(HttpServicesHolder<T1, T2> servicesHolder) {
        // No lifecycle binding, so the caller must dispose the subscription itself if the request
        // should stop early.
        Observable<T2> observable = servicesHolder.getHttpObservable().subscribeOn(Schedulers.io()).flatMap(sReLoginHandler.<T1, T2>getFunction(servicesHolder)).observeOn(AndroidSchedulers.mainThread());
        return observable;
    }


    /**
     * rxjava中发送请求，rx调用 地图模式
     *
     * @param servicesHolder  自定义http访问
     * @param flatFunction      自定义转化逻辑，可通过NetUtils获得初始的转化逻辑
     */
    public synchronized static <T1, T2, T3> Observable<T3> getObservable(HttpServicesHolder<T1, T2> servicesHolder, Function<T2, ObservableSource<T3>> flatFunction) {
        // flatFunction receives each item only after the re-login function has passed it on. An
        // Observable it returns that emits nothing drops the result, and one that errors fails the
        // chain.
        Observable<T3> observable = servicesHolder.getHttpObservable().subscribeOn(Schedulers.io())
                .flatMap(sReLoginHandler.<T1, T2>getFunction(servicesHolder))
                .flatMap(flatFunction)
                .observeOn(AndroidSchedulers.mainThread());
        return observable;
    }


    /**
     * rxjava中发送请求，rx调用 地图模式
     *
     * @param observer      自定义转化逻辑，可通过NetUtils获得初始的转化逻辑
     * @param netObserver INetObserver 设置以后会在加载数据时显示进度条
     */
    public synchronized static <T> void sendRequest(INetObserver netObserver, Observable<T> observable, final BaseHttpObserver<T> observer) {
        // This overload sets isRefresh to true, unlike the overloads that take a holder, which
        // default to false.
        sendRequest(netObserver, observable, observer, true);
    }

    /**
     * Gives callers the same re-login step that the chains here use, for building their own
     * pipelines. It reads sReLoginHandler, so it needs init to have run.
     */
    public static <T1, T2> Function<T2, ObservableSource<T2>> getsReLoginFunction(HttpServicesHolder<T1, T2> servicesHolder) {
        return sReLoginHandler.getFunction(servicesHolder);
    }
}
