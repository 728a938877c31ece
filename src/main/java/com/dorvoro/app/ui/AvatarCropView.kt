package com.dorvoro.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.dorvoro.app.R
import com.dorvoro.app.util.AvatarCrop

/**
 * The square crop window of the avatar editor: the picture pans under a drag and zooms under a
 * pinch, the round avatar is outlined over it, and [cropSquare] gives the framed square in image
 * pixels. The geometry is [AvatarCrop]'s.
 */
class AvatarCropView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val dp = resources.displayMetrics.density
    private var bitmap: Bitmap? = null
    private var crop: AvatarCrop? = null
    private var onChanged: ((Float) -> Unit)? = null
    private val drawMatrix = Matrix()
    private val picturePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shade = Paint().apply { color = Color.argb(140, 0, 0, 0) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * dp
    }
    private val outside = Path()

    /** The deepest zoom the picture allows; 1 until a picture is shown and laid out. */
    val maxZoom: Float get() = crop?.maxZoom ?: 1f

    private val drag = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(first: MotionEvent?, e: MotionEvent, dx: Float, dy: Float): Boolean {
            crop?.pan(-dx, -dy) ?: return false
            invalidate()
            return true
        }
    })

    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val c = crop ?: return false
            c.zoomTo(c.zoom * detector.scaleFactor, detector.focusX, detector.focusY)
            onChanged?.invoke(c.zoom)
            invalidate()
            return true
        }
    })

    init {
        contentDescription = context.getString(R.string.avatar_crop_area)
    }

    /** [listener] hears the zoom each time a pinch changes it. */
    fun setOnChanged(listener: (Float) -> Unit) {
        onChanged = listener
    }

    /** Shows [picture] centred, its shorter side filling the window. */
    fun show(picture: Bitmap) {
        bitmap = picture
        rebuild()
    }

    /** Zooms about the window's centre, as the slider asks. */
    fun zoomTo(zoom: Float) {
        crop?.zoomTo(zoom) ?: return
        invalidate()
    }

    /** The framed square in image pixels; null until a picture is shown and laid out. */
    fun cropSquare(): AvatarCrop.Square? = crop?.crop()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The crop window is the whole view, so the view is square: as wide as it may be, no
        // taller than the parent allows.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val side = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) width
        else minOf(width, MeasureSpec.getSize(heightMeasureSpec))
        setMeasuredDimension(side, side)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuild()
    }

    private fun rebuild() {
        val picture = bitmap
        val side = minOf(width, height)
        crop = if (picture != null && side > 0) AvatarCrop(picture.width, picture.height, side.toFloat()) else null
        outside.reset()
        outside.fillType = Path.FillType.EVEN_ODD
        outside.addRect(0f, 0f, side.toFloat(), side.toFloat(), Path.Direction.CW)
        outside.addCircle(side / 2f, side / 2f, side / 2f, Path.Direction.CW)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event; the pinch wins while two fingers are down.
        pinch.onTouchEvent(event)
        if (!pinch.isInProgress) drag.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        return crop != null
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val picture = bitmap ?: return
        val c = crop ?: return
        drawMatrix.setScale(c.scale, c.scale)
        drawMatrix.postTranslate(c.x, c.y)
        canvas.drawBitmap(picture, drawMatrix, picturePaint)
        // The corners outside the round avatar are shaded, and the circle is outlined.
        canvas.drawPath(outside, shade)
        val radius = minOf(width, height) / 2f
        canvas.drawCircle(radius, radius, radius - ring.strokeWidth / 2, ring)
    }
}
