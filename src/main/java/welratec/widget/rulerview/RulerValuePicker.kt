package welratec.widget.rulerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import welratec.btrackparent.R
import kotlin.math.roundToInt

/**
 * A horizontal ruler of whole values that is dragged sideways; the value under the horizontal
 * centre (where an IndicatorView is laid over it) is the selected one. While dragging, each value
 * that reaches the centre is reported as intermediate; on release the ruler snaps to the nearest
 * value, which becomes currentValue and is reported through onValueChange.
 */
class RulerValuePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var currentValue = DEFAULT_VALUE
        private set

    private var listener: RulerValuePickerListener? = null

    private val density = resources.displayMetrics.density
    /** Distance between two neighbouring values, in px. */
    private val interval = 12 * density
    /** How far the ruler is dragged: the centre shows MIN_VALUE + offset / interval. */
    private var offset = (DEFAULT_VALUE - MIN_VALUE) * interval
    private var lastX = 0f
    private var lastIntermediate = DEFAULT_VALUE

    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.tab_deselect_text_color)
        strokeWidth = 1.5f * density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.tab_deselect_text_color)
        textSize = 12 * density
        textAlign = Paint.Align.CENTER
    }

    fun setValuePickerListener(listener: RulerValuePickerListener?) {
        this.listener = listener
    }

    private fun valueAtCentre(): Int = MIN_VALUE + (offset / interval).roundToInt()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centre = width / 2f
        for (value in MIN_VALUE..MAX_VALUE) {
            val x = centre + (value - MIN_VALUE) * interval - offset
            if (x < -interval || x > width + interval) continue
            // Every fifth value gets a long notch with its number under it.
            val isLong = value % 5 == 0
            val tickHeight = height * if (isLong) 0.45f else 0.25f
            canvas.drawLine(x, 0f, x, tickHeight, tickPaint)
            if (isLong) {
                canvas.drawText(value.toString(), x, tickHeight + textPaint.textSize * 1.2f, textPaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                offset = (offset + lastX - event.x).coerceIn(0f, (MAX_VALUE - MIN_VALUE) * interval)
                lastX = event.x
                val value = valueAtCentre()
                if (value != lastIntermediate) {
                    lastIntermediate = value
                    listener?.onIntermediateValueChange(value)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                currentValue = valueAtCentre()
                lastIntermediate = currentValue
                offset = (currentValue - MIN_VALUE) * interval
                invalidate()
                listener?.onValueChange(currentValue)
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    companion object {
        /** Recording length in seconds: 5 to 60, starting at 10. */
        private const val MIN_VALUE = 5
        private const val MAX_VALUE = 60
        private const val DEFAULT_VALUE = 10
    }
}
