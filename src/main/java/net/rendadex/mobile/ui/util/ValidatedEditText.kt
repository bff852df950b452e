/*
 * Edit text whose validator, set through setValidator, runs on the current text whenever the field
 * loses focus and whenever isValid is called.
 */
package net.rendadex.mobile.ui.util

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

class ValidatedEditText : EditText {
  constructor(context: Context) : super(context) { setOnFocusChangeListener { _, hasFocus -> if(!hasFocus) validate(text.toString()) } }
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { setOnFocusChangeListener { _, hasFocus -> if(!hasFocus) validate(text.toString()) } }
  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { setOnFocusChangeListener { _, hasFocus -> if(!hasFocus) validate(text.toString()) }}

  fun isValid() = validate(text.toString())

  fun setValidator(validator: (value: String) -> Boolean) { validate = validator }
  /**
   * Rejects every value until setValidator replaces it, so isValid() returns false by default.
   */
  private var validate: (value: String) -> Boolean = { false }
}
