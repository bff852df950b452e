/*
 * Shows a dialog of grid-size buttons, highlights the one matching the "selected_layout" argument,
 * and passes a tap to a listener before dismissing itself. The buttons are wired once in
 * onViewCreated. Their visibility is worked out there and again on each configuration change, from
 * orientation, screen size and the optional "stream_mode" argument. The caller must set the
 * listener; without it a tap only dismisses the dialog. Two buttons map to Double and two to Sex,
 * so a portrait and landscape pair share one value and are highlighted together.
 */
package net.rendadex.mobile.ui.player

import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import net.rendadex.mobile.R
import net.rendadex.mobile.util.extensions.argument
import net.rendadex.mobile.util.extensions.bindColor
import net.rendadex.mobile.util.extensions.isLandscape
import net.rendadex.mobile.util.extensions.isLargeScreen
import net.rendadex.mobile.util.extensions.isPortrait
import net.rendadex.mobile.util.extensions.requireView

class GridLayoutPickerDialog : DialogFragment() {
    private var gridLayoutSelectionListener: ((GridLayout) -> Unit)? = null
    private val cloudBlue: Int by bindColor(R.color.cloud_blue)
    /**
     * Layout to highlight, looked up by the argument extension under the key "selected_layout".
     */
    private val selectedLayout: GridLayout by argument("selected_layout")

    fun setGridLayoutSelectionListener(listener: (GridLayout) -> Unit) {
        gridLayoutSelectionListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.grid_layout_picker_dialog, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog property is read here, so this fragment is expected to be shown as a dialog
        // rather than embedded as a plain fragment.
        dialog.setTitle(getString(R.string.grid_layout_dialog_title))

        configureButton(requireView().findViewById<ImageButton>(R.id.grid_button_1x1), GridLayout.Single)
        configureButton(requireView().findViewById<ImageButton>(R.id.grid_button_1x2), GridLayout.Double)
        configureButton(requireView().findViewById<ImageButton>(R.id.grid_button_2x1), GridLayout.Double)
        configureButton(requireView().findViewById<ImageButton>(R.id.grid_button_2x2), GridLayout.Quad)
        configureButton(requireView().findViewById<ImageButton>(R.id.grid_button_2x3), GridLayout.Sex)
        configureButton(requireView().findViewById<ImageButton>(R.id.grid_button_3x2), GridLayout.Sex)
        configureButton(requireView().findViewById<ImageButton>(R.id.grid_button_3x3), GridLayout.Non)

        // Runs after wiring, so every button has its listener and highlight whether it is shown or
        // not.
        configureVisibleButtons()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // If the activity handles the configuration change itself, the fragment is not recreated,
        // so the orientation-dependent buttons must be recomputed here.
        configureVisibleButtons()
    }

    private fun configureButton(button: ImageButton, layout: GridLayout) {
        button.setOnClickListener({ onLayoutSelected(layout) })
        // Only matching buttons get the highlight, and the others keep the background from the
        // layout.
        if (selectedLayout == layout)
            button.setBackgroundColor(cloudBlue)
    }

    /**
     * The 1x1 and 2x2 buttons are never hidden. Portrait on a small screen outside search shows
     * 1x1, 1x2, 2x2 and 2x3. Landscape shows 1x1, 2x1, 2x2 and 3x2. A large screen drops the
     * six-cell pair and adds 3x3. Search mode hides the six-cell and nine-cell buttons.
     */
    private fun configureVisibleButtons() {
        // A missing argument, or one that is not a StreamMode, gives null, which counts as not
        // search.
        val streamMode = arguments?.get("stream_mode") as? StreamMode
        val isSearch = streamMode == StreamMode.StreamModeSearch

        requireView().findViewById<ImageButton>(R.id.grid_button_1x2).visibility =
                if (isPortrait) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.grid_button_2x1).visibility =
                if (isLandscape) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.grid_button_2x3).visibility =
                if (isPortrait && !isLargeScreen && !isSearch) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.grid_button_3x2).visibility =
                if (isLandscape && !isLargeScreen && !isSearch) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.grid_button_3x3).visibility =
                if (isLargeScreen && !isSearch) View.VISIBLE else View.GONE
    }

    /**
     * Dismisses even when no listener was set.
     */
    private fun onLayoutSelected(layout: GridLayout) {
        gridLayoutSelectionListener?.invoke(layout)
        dismiss()
    }
}
