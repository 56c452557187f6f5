/*
 * Contract for presenters with two calls, start and destroy, that take no arguments.
 */
package com.jallevel.foundation.base.view;

public interface BasePresenter {
    void start();

    void destroy();
}
