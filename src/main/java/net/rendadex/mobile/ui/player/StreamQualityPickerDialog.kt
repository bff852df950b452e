/*
 * Offers Low, Med and High stream quality as buttons, highlights the one named by the
 * "current_stream_quality" argument, and passes a tap to the listener before dismissing.
 * Everything is wired once in onViewCreated, and unlike the grid picker, nothing is recomputed on
 * a configuration change. The Med button is hidden unless the "stream_mode" argument is
 * StreamModeLive.
 */
package net.rendadex.mobile.ui.player

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import net.rendadex.mobile.R
import net.rendadex.mobile.util.extensions.bindColor

class StreamQualityPickerDialog : DialogFragment() {
    private var streamQualitySelectedListener: ((StreamQuality) -> Unit)? = null
    private val cloudBlue: Int by bindColor(R.color.cloud_blue)

    fun setStreamQualitySelectionListener(listener: (StreamQuality) -> Unit) {
        streamQualitySelectedListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.stream_quality_picker_dialog, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog property is read here, so this fragment is expected to be shown as a dialog.
        dialog.setTitle(getString(R.string.stream_quality_dialog_title))
        view.findViewById<Button>(R.id.stream_button_low).setOnClickListener({ onStreamQualityOptionSelected(StreamQuality.Low)})
        view.findViewById<Button>(R.id.stream_button_med).setOnClickListener({ onStreamQualityOptionSelected(StreamQuality.Med)})
        view.findViewById<Button>(R.id.stream_button_high).setOnClickListener({ onStreamQualityOptionSelected(StreamQuality.High)})
        // A missing argument, or one that is not a StreamQuality, leaves every button
        // unhighlighted.
        val currentStreamQuality = arguments?.get("current_stream_quality") as? StreamQuality
        if (currentStreamQuality == StreamQuality.Low) {
            view.findViewById<Button>(R.id.stream_button_low).setBackgroundColor(cloudBlue)
        } else if (currentStreamQuality == StreamQuality.Med) {
            view.findViewById<Button>(R.id.stream_button_med).setBackgroundColor(cloudBlue)
        } else if (currentStreamQuality == StreamQuality.High) {
            view.findViewById<Button>(R.id.stream_button_high).setBackgroundColor(cloudBlue)
        }
        val streamMode = arguments?.get("stream_mode") as? StreamMode
        // A missing stream_mode gives null, which is not live, so Med is hidden then as well, even
        // if it is the highlighted one.
        if (streamMode != StreamMode.StreamModeLive){
            val medButton = view.findViewById<Button>(R.id.stream_button_med)
            medButton.visibility = View.GONE
        }
    }

    /**
     * Dismisses whether or not a listener was set.
     */
    private fun onStreamQualityOptionSelected(stream: StreamQuality) {
        streamQualitySelectedListener?.invoke(stream)
        dismiss()
    }
}
