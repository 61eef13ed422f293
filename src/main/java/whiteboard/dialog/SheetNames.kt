package whiteboard.dialog

import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior

// The library names the whiteboard sheets call: a0 executes the pending transactions, u0 is the
// sheet's state, R0 sets its peek height.
internal fun FragmentManager.a0() = executePendingTransactions()

internal fun BottomSheetBehavior<*>.u0(): Int = state

internal fun BottomSheetBehavior<*>.R0(peekHeight: Int) = setPeekHeight(peekHeight)
