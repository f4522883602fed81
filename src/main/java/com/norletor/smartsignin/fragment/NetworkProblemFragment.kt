/*
 * Shows a no-network screen that switches between a chooser panel and an Ethernet help view by
 * flipping their visibility. The Wi-Fi button opens a Wi-Fi screen through NetUtil. The Ethernet
 * button hides the chooser, shows the Ethernet view and fills its container with a graphic chosen
 * for the detected panel type and board model. A back press while the Ethernet view is visible
 * reverses that swap. The visibility of these two views is the only state the methods share.
 */
package com.norletor.smartsignin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.norletor.commonframework.PanelDetector
import com.norletor.lib.PanelGraphic.BoardModel
import com.norletor.lib.PanelGraphic.PanelGraphic
import com.norletor.smartsignin.R
import com.norletor.smartsignin.activity.MainActivity
import com.norletor.smartsignin.databinding.FragmentNetworkProblemBinding
import com.norletor.smartsignin.utils.TypefaceProvider
import com.norletor.smartsignin.utils.network.NetUtil

class NetworkProblemFragment : Fragment(), MainActivity.OnBackPressed {
    private lateinit var viewBinding: FragmentNetworkProblemBinding
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = FragmentNetworkProblemBinding.inflate(inflater, container, false)
        return viewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewBinding.labelTextView.typeface = TypefaceProvider.getHandwritingTypeface()
        viewBinding.configureNetwork.noConnectionMessage.typeface = TypefaceProvider.getHandwritingTypeface()
        viewBinding.configureNetwork.wifiButton.setOnClickListener {
            // context is null once the fragment is detached, so a late click does nothing.
            context?.let { ctx -> NetUtil.openWifiScreen(ctx) }
        }
        viewBinding.configureNetwork.ethernetButton.setOnClickListener {
            viewBinding.configureNetwork.root.visibility = View.GONE
            viewBinding.ethernetView.visibility = View.VISIBLE
            val panelGraphic = context?.let { PanelGraphic(it) }
            val layoutRes = panelGraphic?.getEthernetLayoutId(
                PanelDetector.getPanelType(context),
                BoardModel.fromInteger(PanelDetector.getCurrentBoardModel(context))
            )
            // Zero is Android's no-resource id. With null or 0, no graphic is inflated and the
            // container keeps whatever it held before.
            val ethernetGraphic = if (layoutRes != null && layoutRes != 0) {
                panelGraphic.inflateEthernetGraphic(layoutRes, null, resources.getString(R.string.ethernet))
            } else null
            if (ethernetGraphic != null) {
                // The graphic from an earlier visit is replaced, not stacked.
                viewBinding.panelContainer.removeAllViews()
                viewBinding.panelContainer.addView(ethernetGraphic)
            }
        }
    }

    override fun onBackPressed(): Boolean {
        // Returns true when it consumed the press by going back to the chooser, and false when the
        // chooser was already showing.
        return if (viewBinding.ethernetView.visibility == View.VISIBLE) {
            viewBinding.ethernetView.visibility = View.GONE
            viewBinding.configureNetwork.root.visibility = View.VISIBLE
            true
        } else
            false
    }
}
