/*
 * Draws a fixed centre marker: a vertical line down from the top and a filled circle near the top,
 * both in the accent colour. The stroke and circle sizes are read once from XML attributes at
 * construction, and are otherwise 5 and 7 pixels. On each draw pass, onDraw sets up the paint
 * again and places both shapes from the view's current width and height.
 */
package welratec.widget.rulerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import welratec.btrackparent.R

class IndicatorView : View {
    /**
     * notch stroke size
     */
    private var strokeWidth = 5f
    /**
     * Circle radius in pixels. It also sets how far down the circle's centre sits.
     */
    private var circleWidth = 7f
    /**
     * paint used to draw the notches
     */
    private val mNotchPaint = Paint()

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    /**
     * Reads the stroke and circle sizes from the given `attrs`.
     *
     * @param attrs AttributeSet which Holds the Attribute of IndicatorView.
     */
    private fun init(attrs: AttributeSet?) {
        // Only views inflated from XML get attrs, so views created in code keep the default sizes.
        if (attrs != null) {
            val attributes = context.theme.obtainStyledAttributes(attrs,
                R.styleable.IndicatorView, 0, 0)
            try {
                // The setter runs only when the attribute is present. Otherwise the field keeps
                // its initial value.
                if (attributes.hasValue(R.styleable.IndicatorView_indicator_stroke_width)) {
                    val strokeSize: Int = attributes.getDimensionPixelSize(
                        R.styleable.IndicatorView_indicator_stroke_width,
                        5
                    )
                    setStrokeWidth(strokeSize.toFloat())
                }
                if (attributes.hasValue(R.styleable.IndicatorView_indicator_circle_width)) {
                    val circleSize: Int = attributes.getDimensionPixelSize(
                        R.styleable.IndicatorView_indicator_circle_width,
                        7
                    )
                    setCircleWidth(circleSize.toFloat())
                }
            } finally {
                // Recycling in finally returns the TypedArray even if reading a dimension throws.
                attributes.recycle()
            }
        }
    }

    private fun setStrokeWidth(strokeWidth: Float) {
        this.strokeWidth = strokeWidth
        invalidate()
    }

    private fun setCircleWidth(circleWidth: Float) {
        this.circleWidth = circleWidth
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // setup notch paint
        mNotchPaint.color = ContextCompat.getColor(context, R.color.colorAccent)
        mNotchPaint.strokeWidth = strokeWidth
        mNotchPaint.style = Paint.Style.FILL_AND_STROKE

        // This is integer division, so a width of 101 gives a centre x of 50.
        val xCenter = width / 2

        // notch height
        val indicatorHeight = height * INDICATOR_HEIGHT_RATIO


        // draw the center indicator
        canvas.drawLine(
            xCenter.toFloat(),
            0f,
            xCenter.toFloat(),
            (indicatorHeight + 60f),
            mNotchPaint
        )


        // The centre is the radius plus 2 px below the top. With radius 7 the centre is at y 9, so
        // the filled circle spans y 2 to 16.
        val cy = 2 + circleWidth
        canvas.drawCircle(xCenter.toFloat(), cy, circleWidth, mNotchPaint)

        canvas.translate(-10f, 0f)
    }

    companion object{
        /**
         * The centre line's length is this fraction of the height plus 60 px. For example, a
         * height of 200 gives 60 + 60 = 120.
         */
        private const val INDICATOR_HEIGHT_RATIO = 0.3f

    }


}
