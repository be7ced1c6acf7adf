/*
 * Shows the privacy settings page, which opens the privacy policy web page in a browser and goes
 * back to the settings menu. The back button gets focus and its click handler once the view
 * exists. Back clicks and notifyContainer take the same path, which works only when the parent
 * fragment is a SettingsFragment.
 */
package kr.co.obbelix.udlink.settings.info

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.onboarding.CategoryFragment
import kr.co.obbelix.udlink.settings.menu.SettingsFragment

class PrivacySettingsFragment : CategoryFragment(R.layout.fragment_settings_privacy) {

    companion object {
        fun newInstance(): PrivacySettingsFragment {
            return PrivacySettingsFragment()
        }
    }

    /**
     * Runs after the view is created, so view!! is expected to hold; without a view it throws.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val rootView = view!!
        val btnBack = rootView.findViewById<LinearLayout>(R.id.btnSettingsBack)!!
        // Key navigation starts from the back button.
        btnBack.requestFocus()

        (rootView.findViewById<View>(R.id.btnMorePrivacyPolicy) as TextView).setOnClickListener {
            // With CATEGORY_BROWSABLE, only activities that accept browser links are matched; if
            // none exists, startActivity throws ActivityNotFoundException.
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            browserIntent.data = Uri.parse("http://acme.example/v2/privacy.php")
            startActivity(browserIntent)
        }

        // Under any other parent, the click does nothing.
        view?.findViewById<LinearLayout>(R.id.btnSettingsBack)?.setOnClickListener {
            (parentFragment as? SettingsFragment)?.showMenu()
        }
    }

    /**
     * Container notifications lead back to the menu, just as the back button does.
     */
    override fun notifyContainer() {
        (parentFragment as? SettingsFragment)?.showMenu()
    }

    override fun onReady() {

    }

    override fun bindContainer(ejectType: DiscMode) {}

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
