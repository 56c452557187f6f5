/*
 * Contract that lets a view receive its presenter, of type T.
 */
package com.jallevel.foundation.base.view;

public interface BaseView<T> {
    void setPresenter(T presenter);
}
