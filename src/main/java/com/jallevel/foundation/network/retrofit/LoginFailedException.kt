package com.jallevel.foundation.network.retrofit

/**
 * A re-login failed, so the request could not be sent again.
 */
class LoginFailedException(message: String) : Exception(message)
