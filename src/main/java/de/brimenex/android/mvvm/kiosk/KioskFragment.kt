/*
 * Shows the kiosk as a ViewPager2 of issues, with a region button, a date label and left and right
 * buttons to step through issues. Its state lives in an activity-scoped view model. onCreateView
 * inflates the binding, sets the adapter and observes the region name, issue list and selected
 * position, all tied to the view lifecycle. Each page change updates the date label and enables or
 * disables the arrow buttons. onPause stores the current page in the view model, and onResume
 * records screen and event analytics.
 */
package de.brimenex.android.mvvm.kiosk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.obnomex.mvvm.utils.InjectorUtils
import com.obnomex.p4p.model.PdfDocument
import com.obnomex.p4p.model.PdfGroup
import de.brimenex.android.GA
import de.brimenex.android.R
import de.brimenex.android.RHPFragment
import de.brimenex.android.c1sdk.C1
import de.brimenex.android.databinding.KioskFragmentBinding

class KioskFragment : RHPFragment() {

    internal lateinit var binding: KioskFragmentBinding;
    /**
     * The view model is scoped to the activity, so other fragments of that activity share the same
     * instance and it outlives this fragment's view.
     */
    private val viewModel: KioskFragmentViewModel by activityViewModels(
            factoryProducer = { InjectorUtils.provideKioskViewModelFactory(requireActivity()) })

    internal lateinit var adapter: MainDocsAdapter;

    /**
     * The activity-scoped view model; named apart from the delegated property's own getter.
     */
    @JvmName("getKioskViewModel")
    fun getViewModel(): KioskFragmentViewModel = viewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        binding = KioskFragmentBinding.inflate(inflater, container, false)
        viewModel.getSelectedGroupName().observe(viewLifecycleOwner, RegionNameObserver(this))
        binding.kioskRegionBtn.setOnClickListener(RegionsButtonClickListener(this))

        // Using childFragmentManager and this fragment's lifecycle ties the page fragments to this
        // fragment and not to the activity.
        adapter = MainDocsAdapter(childFragmentManager, lifecycle)
        binding.kioskMainViewPager.adapter = adapter
        binding.kioskMainViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                binding.kioskMainDateBtn.text = viewModel.getIssueDate(position);
                navigationContainerSetup(position)
            }
        })

        viewModel.getIssues().observe(viewLifecycleOwner, AdapterContentObserver(this))
        viewModel.getSelectedPosition().observe(viewLifecycleOwner, PositionObserver(this))
        // The left button gets 0 and the right button gets 1; the listener uses this to tell them
        // apart.
        binding.kioskMainLeftButton.setOnClickListener(IssueNavClickListener(0, this))
        binding.kioskMainRightButton.setOnClickListener(IssueNavClickListener(1, this))
        return binding.root
    }

    override fun onPause() {
        super.onPause()
        // Reading binding is valid here because onPause runs before onDestroyView.
        viewModel.setSelectedPosition(binding.kioskMainViewPager.currentItem)
    }

    override fun onResume() {
        super.onResume()
        // When the group name is already known, the screen view is tracked at once. Otherwise it
        // is tracked each time the selected group emits, while the view lives.
        if (null != viewModel.getSelectedGroupName().value) {
            GA.trackScreenView("Kiosk:" + viewModel.getSelectedGroupName().value!!, "Kiosk");
        } else {
            viewModel.getSelectedGroup().observe(viewLifecycleOwner, object : Observer<PdfGroup> {
                override fun onChanged(t: PdfGroup) {
                    GA.trackScreenView("Kiosk:" + t!!.getName(), "Kiosk");
                }
            });
        }
        C1.get().trackEvent("NA_Kiosk", C1.C1DocType.Ressort, null)
        if (isTablet) {
            mainActivity?.selectNavBtn(this);
        }
    }

    internal fun navigationContainerSetup(position: Int) {
        // For example, with 5 issues, position 0 disables left and position 4 disables right,
        // while position 2 enables both.
        if (0 == position) {
            binding.kioskMainLeftButton.isActivated = false
            binding.kioskMainLeftButton.isEnabled = false
        } else {
            binding.kioskMainLeftButton.isActivated = true
            binding.kioskMainLeftButton.isEnabled = true
        }
        // The last index is size minus one. While there is no issue list yet, the position is
        // compared with 0, so page 0 disables the right button too.
        if (position == ((viewModel.getIssues().value as List<PdfDocument>?)?.size?.minus(1) ?: 0)) {
            binding.kioskMainRightButton.isActivated = false
            binding.kioskMainRightButton.isEnabled = false
        } else {
            binding.kioskMainRightButton.isActivated = true
            binding.kioskMainRightButton.isEnabled = true
        }
    }

    override fun getFragmentNameResId(): Int = R.string.kiosk

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
