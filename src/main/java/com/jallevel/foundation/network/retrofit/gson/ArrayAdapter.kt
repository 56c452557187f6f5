/*
 * Declares an empty class with no members, constructor arguments or behaviour.
 */
package com.jallevel.foundation.network.retrofit.gson

class ArrayAdapter
