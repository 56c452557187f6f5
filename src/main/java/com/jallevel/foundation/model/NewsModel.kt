/*
 * Holds one news item's id, title, jump URL and optional serializable extras.
 */
package com.jallevel.foundation.model

import java.io.Serializable

data class NewsModel(var id: String? = null, var title: String? = null, var jumpUrl: String? = null, var extras: Serializable? = null)
