// Stands in for the host framework's Kotlin extensions: a short toast from a (dialog) fragment.
package valmelor.mobile.framework.extensions

import android.app.Fragment
import android.widget.Toast

fun Fragment.toast(text: CharSequence) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
