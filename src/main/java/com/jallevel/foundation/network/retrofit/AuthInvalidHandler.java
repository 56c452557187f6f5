package com.jallevel.foundation.network.retrofit;

import io.reactivex.ObservableSource;

/**
 * 可在发送前处理登录超时的重新登陆接口
 */
public interface AuthInvalidHandler extends ReLoginHandler {

    /**
     * 获取发送请求的Observable，登录超时时先重新登陆
     *
     * @param holder 网络访问
     * @param <T2>   返回对象
     * @return 返回
     */
    <T2> ObservableSource<T2> getAuthTimeOutObservable(HttpServicesHolder<?, T2> holder);
}
