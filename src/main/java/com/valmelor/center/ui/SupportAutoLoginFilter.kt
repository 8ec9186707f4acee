/*
 * RxJava mapping function that reads the "auto" column of the cursor's current row and yields true
 * only for the exact string "true".
 */
package com.valmelor.center.ui

import android.database.Cursor
import android.text.TextUtils

import io.reactivex.functions.Function

object SupportAutoLoginFilter : Function<Cursor, Boolean> {

    override fun apply(cursor: Cursor): Boolean {
        val auto = cursor.getString(cursor.getColumnIndexOrThrow("auto"))
        return !TextUtils.isEmpty(auto) && auto == "true"
    }
}
