/*
 * Draws a fill level as a liquid surface with one sine wave inside an outline. The constructor
 * reads every look setting from the layout's styled attributes once. After that only the level and
 * the wave colour can change, and both setters call invalidate so onDraw repaints. onDraw builds
 * the outline and clips to it, except for the no-shape case. It then paints the background and the
 * wave, and last strokes the border outside the clip.
 */
package com.example.library

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.min
import kotlin.math.sin

/**
 * Shows a level from 0 to 100 as a wave filled in [waveColor] over the background colour, inside
 * its shape (circle, square, rect or none) and drawn with its border.
 */
class WaveLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * The constructor and setProcess always keep this within 0 to 100; at 0, onDraw skips the wave
     * entirely.
     */
    private var process: Int
    var waveColor: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    private val waveBackgroundColor: Int
    private val borderColor: Int
    private val borderWidth: Float
    private val shape: Int
    private val shapeCorner: Float
    private val waveAmplitude: Float
    /**
     * Both the wave fill and the border stroke use this paint, so onDraw sets its style and colour
     * before each use.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val a = context.obtainStyledAttributes(attrs, `R$styleable`.WaveLoadingView, defStyleAttr, 0)
        process = a.getInt(`R$styleable`.WaveLoadingView_wl_process, 50).coerceIn(0, 100)
        waveColor = a.getColor(`R$styleable`.WaveLoadingView_wl_waveColor, Color.GREEN)
        waveBackgroundColor = a.getColor(`R$styleable`.WaveLoadingView_wl_waveBackgroundColor, Color.TRANSPARENT)
        // The default is the wave colour as read here. The border colour never changes afterwards,
        // so a later waveColor change leaves the border as it was.
        borderColor = a.getColor(`R$styleable`.WaveLoadingView_wl_borderColor, waveColor)
        borderWidth = a.getDimension(`R$styleable`.WaveLoadingView_wl_borderWidth, 0f)
        shape = a.getInt(`R$styleable`.WaveLoadingView_wl_shape, SHAPE_CIRCLE)
        shapeCorner = a.getDimension(`R$styleable`.WaveLoadingView_wl_shapeCorner, 0f)
        // The default is 4 dp in pixels, e.g. 8 px at density 2.
        waveAmplitude = a.getDimension(`R$styleable`.WaveLoadingView_wl_waveAmplitude, 4 * resources.displayMetrics.density)
        a.recycle()
    }

    /** Sets the level, 0 to 100. */
    fun setProcess(percent: Int) {
        process = percent.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // A stroke is centred on its path, so insetting the outline by half its width keeps the
        // whole border inside the view.
        val inset = borderWidth / 2
        val outline = Path()
        when (shape) {
            SHAPE_CIRCLE -> outline.addCircle(w / 2, h / 2, min(w, h) / 2 - inset, Path.Direction.CW)
            SHAPE_SQUARE -> {
                val side = min(w, h)
                val left = (w - side) / 2
                val top = (h - side) / 2
                // The largest centred square, e.g. a 300×200 view gives a 200 px square starting
                // 50 px from the left.
                outline.addRoundRect(left + inset, top + inset, left + side - inset, top + side - inset, shapeCorner, shapeCorner, Path.Direction.CW)
            }
            else -> outline.addRoundRect(inset, inset, w - inset, h - inset, shapeCorner, shapeCorner, Path.Direction.CW)
        }
        canvas.save()
        // Any shape value other than circle or square gets the rounded rectangle; for SHAPE_NONE
        // that outline is built but neither clips nor gets a border.
        if (shape != SHAPE_NONE) canvas.clipPath(outline)
        canvas.drawColor(waveBackgroundColor)
        if (process > 0) {
            // The surface sits at the level; the wave's height shrinks to nothing at 100 %.
            val level = h * (100 - process) / 100f
            // Level is the surface's y from the top, e.g. height 200 at 30 % gives 140. Capping
            // the amplitude by it keeps the crests inside the view.
            val amplitude = min(waveAmplitude, level)
            val wave = Path()
            wave.moveTo(0f, level)
            var x = 0f
            while (x <= w) {
                // One full sine period spans the width, sampled every 2 px. It starts and ends on
                // the level, and positive sine values dip below it because y grows downward.
                wave.lineTo(x, level + amplitude * sin(2 * Math.PI * x / w).toFloat())
                x += 2f
            }
            // Closing along the bottom edge turns the curve into a filled region under the
            // surface.
            wave.lineTo(w, h)
            wave.lineTo(0f, h)
            wave.close()
            paint.style = Paint.Style.FILL
            paint.color = waveColor
            canvas.drawPath(wave, paint)
        }
        // The clip is dropped before the border, so the stroke isn't cut in half by the outline it
        // traces.
        canvas.restore()
        if (borderWidth > 0 && shape != SHAPE_NONE) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            paint.color = borderColor
            canvas.drawPath(outline, paint)
        }
    }

    private companion object {
        const val SHAPE_CIRCLE = 0
        const val SHAPE_SQUARE = 1
        const val SHAPE_NONE = 3
    }
}
