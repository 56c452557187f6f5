/*
 * Tracks request holders through weak references, together with one shared login tag. add takes
 * the first non-empty holder tag while none is set. remove drops the holder and any cleared
 * references, and it resets the tag once the list is empty. reLoginFailed marks each live holder
 * and empties the list. All three methods lock on this object.
 */
package com.jallevel.foundation.network.retrofit

import java.lang.ref.WeakReference

object ReLoginCenter {
    var tag: String? = null
    /**
     * Weak references let registered holders be garbage-collected; remove prunes the cleared ones.
     */
    private val holderList: MutableList<WeakReference<HttpServicesHolder<*, *>>> = ArrayList()

    @Synchronized
    fun add(holder: HttpServicesHolder<*, *>) {
        if (tag == null) {
            val tag = holder.tag
            if (tag != null && tag.isNotEmpty()) {
                ReLoginCenter.tag = holder.tag
            }
        }
        holderList.add(WeakReference(holder))
    }

    @Synchronized
    fun remove(holder: HttpServicesHolder<*, *>) {
        var tmp: WeakReference<HttpServicesHolder<*, *>>? = null
        val emptyList: MutableList<WeakReference<HttpServicesHolder<*, *>>> = ArrayList()
        for (p in holderList) {
            if (p.get() == holder) {
                tmp = p
            }
            if (p.get() == null) {
                emptyList.add(p)
            }
        }
        holderList.removeAll(emptyList)
        // Only the last matching reference is removed, so a holder added twice keeps one entry.
        tmp?.let { holderList.remove(it) }
        if (holderList.isEmpty()) {
            tag = null
        }
    }

    @Synchronized
    fun reLoginFailed() {
        tag = null
        for (holder in holderList) {
            val p = holder.get()
            if (p != null) {
                // With this flag set, ReLoginCenterHandler fails or empties the holder's next
                // request instead of logging in again.
                p.reLoginFlag = true
            }
        }
        holderList.clear()
    }
}
