package com.jallevel.foundation.network.retrofit

/**
 * The device reports no connection, so the request was not sent.
 */
class NetworkNotConnectedException : Exception("Network is not connected")
