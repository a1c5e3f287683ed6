/*
 * Ignores negative positions, such as -1 for an empty list, and applies any other position after a
 * 10 ms delay.
 */
package de.brimenex.android.mvvm.kiosk

import android.os.Handler
import androidx.lifecycle.Observer

internal class PositionObserver(val fragment: KioskFragment) : Observer<Any?> {
    override fun onChanged(position: Any?) {
        if ((position as Int) > -1) {
            Handler().postDelayed(PositionApplyRunnable(this, position), 10)
        }
    }

}
