/*
 * Applies a pager position without animation, then updates the date button text and the navigation
 * controls to match that position.
 */
package de.brimenex.android.mvvm.kiosk

internal class PositionApplyRunnable(
    private val observer: PositionObserver,
    private val position: Int
) : Runnable {
    override fun run() {
        observer.fragment.binding.kioskMainViewPager.setCurrentItem(position, false)
        observer.fragment.binding.kioskMainDateBtn.text = observer.fragment.getViewModel().getIssueDate(position)
        observer.fragment.navigationContainerSetup(position)
    }
}
