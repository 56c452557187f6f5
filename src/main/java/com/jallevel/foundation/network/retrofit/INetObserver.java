package com.jallevel.foundation.network.retrofit;

import android.app.Dialog;

/**
 * 网络访问必要接口
 */
public interface INetObserver {

    /**
     * 显示加载框
     *
     * @return 返回
     */
    Dialog showLoadingDialog();

    /**
     * 关闭加载框
     */
    void dismissLoadingDialog();

    /**
     * 显示错误信息
     *
     * @param errorMessage 错误信息
     */
    void showErrorMessage(String errorMessage);

}
