package welratec.widget.rulerview

/**
 * Receives the values of a RulerValuePicker: each value passed while dragging, and the value it
 * settles on when released.
 */
interface RulerValuePickerListener {
    fun onValueChange(value: Int)
    fun onIntermediateValueChange(selectedValue: Int)
}
