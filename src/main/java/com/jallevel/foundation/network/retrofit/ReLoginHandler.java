package com.jallevel.foundation.network.retrofit;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/**
 * 重新登陆网络接口
 */
public interface ReLoginHandler {

    /**
     * 获取判断验证信息是否有问题的方法
     *
     * @param holder 网络访问
     * @param <T1>   实体对象
     * @param <T2>   返回对象
     * @return 返回
     */
    <T1, T2> Function<T2, ObservableSource<T2>> getFunction(HttpServicesHolder<T1, T2> holder);
}
