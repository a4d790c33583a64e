/*
 * Renders PDF pages as a custom View over a PdfEngine, in two layouts. The vertical layout stacks
 * pages with gaps and scrolls them by scrollPx and scrollPy. The horizontal layout shows one page
 * at a time, panned by panX and panY. Page bitmaps are rendered on demand from onDraw, in a
 * main-thread scope that exists only while the view is attached, and at most six are kept.
 * Annotations and selections are stored as page fractions: px turns them into pixels at draw time,
 * and hitPage turns touches back into fractions. Every position change goes through moved. Touches
 * do nothing until open has been called.
 */
package com.fenmelia.reader.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.OverScroller
import com.fenmelia.reader.data.AnnoType
import com.fenmelia.reader.data.AnnotationRecord
import com.fenmelia.reader.data.ColorMode
import com.fenmelia.reader.data.LayoutMode
import com.fenmelia.reader.data.ReaderSettings
import com.fenmelia.reader.data.RectN
import com.fenmelia.reader.engine.PageGeometry
import com.fenmelia.reader.engine.PdfEngine
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** A rectangle in display points as fractions of the page, the form annotations store. */
internal fun RectF.toPageFraction(geo: PageGeometry) =
    RectN(left / geo.displayWidth, top / geo.displayHeight, right / geo.displayWidth, bottom / geo.displayHeight)

/**
 * Draws the pages of a [PdfEngine] with the annotations, the selection and the search mark on
 * top, in vertical scrolling or horizontal paging. Touch scrolls, pages, zooms, selects text and
 * runs the ink, eraser and text box tools; every move is reported through [onPosition].
 */
@SuppressLint("ViewConstructor")
class PdfReaderView(context: Context) : View(context) {
    // Null until open; while null, touches are not consumed and no page is rendered.
    private var engine: PdfEngine? = null
    private var geometries: List<PageGeometry> = emptyList()
    private val density = resources.displayMetrics.density
    // The gap is 8 dp in pixels, placed above the first page, between pages and after the last.
    private val gap = 8 * density

    var layoutMode = LayoutMode.VERTICAL
        private set
    // Multiplies the view width in vertical mode and the fitted page size in horizontal mode, and
    // is always kept within MIN_ZOOM to MAX_ZOOM.
    var zoom = 1f
        private set
    var settings = ReaderSettings()
        set(value) {
            // An equal value returns early, so the colour filter is rebuilt and the view redrawn
            // only on a real change.
            if (field == value) return
            field = value
            pagePaint.colorFilter = colorFilter(value)
            invalidate()
        }
    var annotations: List<AnnotationRecord> = emptyList()
        set(value) {
            field = value
            invalidate()
        }
    var tool = ReaderTool.NONE
    var penColor = 0xFFE53935.toInt()
    /** Ink width as a fraction of the page width. */
    var penWidth = 0.004f

    // Called from moved with the current page, offset within it, zoom and layout.
    var onPosition: (ReaderPosition) -> Unit = {}
    var onSelection: (SelectionInfo?) -> Unit = {}
    // Receives the page, the stroke's padded bounds as page fractions, and the stroke JSON in the
    // shape ink parses back.
    var onInk: (page: Int, bounds: RectN, extra: String) -> Unit = { _, _, _ -> }
    var onErase: (AnnotationRecord) -> Unit = {}
    var onTextBox: (TextBoxTarget) -> Unit = {}
    var onCenterTap: () -> Unit = {}

    private var searchMark: SearchMark? = null
    private var selection: TextSelection? = null

    // Vertical mode: the pages' tops and heights in content pixels, and the scroll of the viewport.
    private var tops = FloatArray(0)
    private var heights = FloatArray(0)
    // The total strip height, including the gap after the last page.
    private var contentHeight = 0f
    private var scrollPx = 0f
    private var scrollPy = 0f
    // Horizontal mode: the page shown and how far it is panned from the centre.
    private var page = 0
    private var panX = 0f
    private var panY = 0f
    // Horizontal drag the pan could not absorb, summed over one gesture. Its sign picks the next
    // page (positive) or the previous one.
    private var swipe = 0f
    // A position to restore once the view has a size. positionSnapshot returns it unchanged
    // meanwhile, and any move clears it.
    private var pending: ReaderPosition? = null

    private var scope: CoroutineScope? = null
    // Access-ordered, so each get in onDraw refreshes a page. Inserting a seventh bitmap drops the
    // least recently used.
    private val bitmaps = object : LinkedHashMap<Int, Bitmap>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Bitmap>?) = size > 6
    }
    // Pages with a render in flight, so repeated draws do not launch duplicates. Cleared on
    // detach, when those jobs are cancelled.
    private val rendering = mutableSetOf<Int>()
    // Keyed by the extra string itself, so annotations with identical JSON share one parse.
    private val inkCache = HashMap<String, Ink>()

    private val pagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val scroller = OverScroller(context)
    private var selecting = false
    // -1 when no tool stroke is in progress. Otherwise it is the page the stroke began on, and
    // every later point is measured against that page.
    private var toolPage = -1
    private val toolPoints = mutableListOf<Pair<Float, Float>>()
    // Ids already passed to onErase during the current touch, so one drag reports each annotation
    // only once.
    private val erased = mutableSetOf<Long>()

    /** Shows [engine]'s pages from the given position. */
    fun open(engine: PdfEngine, geometries: List<PageGeometry>, position: ReaderPosition) {
        this.engine = engine
        this.geometries = geometries
        // Cached bitmaps are dropped because their page indexes belonged to the previous engine.
        bitmaps.clear()
        layoutMode = position.mode
        zoom = position.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        // Stored as pending. If the view has no width yet, onSizeChanged applies it after the
        // first layout.
        pending = position
        if (width > 0) {
            relayout()
            applyPending()
        }
        invalidate()
    }

    fun positionSnapshot(): ReaderPosition? {
        if (engine == null || geometries.isEmpty()) return null
        // While a restore is pending it is returned as is, since tops and the scroll do not
        // reflect it yet.
        pending?.let { return it }
        return ReaderPosition(currentPage(), currentOffset(), zoom, layoutMode)
    }

    fun currentPage(): Int = when {
        geometries.isEmpty() -> 0
        layoutMode == LayoutMode.HORIZONTAL -> page
        else -> {
            // The page that holds the line a quarter down the viewport.
            val y = scrollPy + height / 4f
            // For example, with height 800 and scrollPy 1000, y is 1200, and the last page whose
            // top is at or above 1200 is current. If no top qualifies, the result is 0.
            tops.indices.lastOrNull { tops[it] <= y } ?: 0
        }
    }

    private fun currentOffset(): Float {
        // Horizontal mode always reports 0, and so does vertical mode before the first layout.
        if (layoutMode == LayoutMode.HORIZONTAL || heights.isEmpty()) return 0f
        val p = currentPage()
        // The fraction of the current page already scrolled past: with top 1000, height 1500 and
        // scrollPy 1300, the offset is 0.2.
        return ((scrollPy - tops[p]) / heights[p]).coerceIn(0f, 1f)
    }

    fun setLayout(mode: LayoutMode) {
        if (mode == layoutMode) return
        // Taken from the old layout. The page is then shown from its top in the new one, so the
        // offset within it is not kept.
        val p = currentPage()
        layoutMode = mode
        relayout()
        goToPage(p)
    }

    fun goToPage(index: Int, offset: Float = 0f) {
        if (geometries.isEmpty()) return
        // Out-of-range indexes are clamped, so -1 shows the first page and a large index the last.
        val p = index.coerceIn(0, geometries.lastIndex)
        // Stops a running fling so it cannot carry the view away from the target.
        scroller.forceFinished(true)
        if (layoutMode == LayoutMode.HORIZONTAL) {
            page = p
            panX = 0f
            panY = 0f
        } else if (p < tops.size) {
            scrollPy = tops[p] + offset * heights[p]
            clampScroll()
        }
        moved()
    }

    fun setZoomLevel(value: Float, focusX: Float = width / 2f, focusY: Float = height / 2f) {
        val next = value.coerceIn(MIN_ZOOM, MAX_ZOOM)
        if (next == zoom) return
        val ratio = next / zoom
        zoom = next
        if (layoutMode == LayoutMode.VERTICAL) {
            // Keeps the content point under the focus fixed. With focus 400, scrollPy 600 and
            // ratio 2, the new scroll is (600+400)*2-400 = 1600, and content point 1000, now at
            // 2000, still sits 400 below the top.
            scrollPx = (scrollPx + focusX) * ratio - focusX
            scrollPy = (scrollPy + focusY) * ratio - focusY
            relayout()
        } else {
            // Horizontal mode scales the pan about the page centre, and the focus point is not
            // used.
            panX *= ratio
            panY *= ratio
        }
        clampScroll()
        moved()
    }

    /** Marks a search hit and brings it into view. */
    internal fun showSearchMark(mark: SearchMark?) {
        searchMark = mark
        if (mark != null) {
            val top = mark.rects.minOfOrNull { it.top } ?: 0f
            // In horizontal mode, or for a page not laid out yet, the view just turns to the page.
            if (layoutMode == LayoutMode.HORIZONTAL || mark.pageIndex >= heights.size) {
                goToPage(mark.pageIndex)
            } else {
                // Puts the hit's top edge a third of the way down the viewport. The mark's top is
                // a fraction of the page height.
                scrollPy = tops[mark.pageIndex] + top * heights[mark.pageIndex] - height / 3f
                clampScroll()
                moved()
            }
        }
        invalidate()
    }

    fun clearSelection() {
        if (selection == null) return
        selection = null
        onSelection(null)
        invalidate()
    }

    // —— layout ——

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Read from the old layout before relayout, so a resize or rotation keeps the same page
        // and offset. A pending position takes priority and needs neither.
        val p = if (pending == null) currentPage() else -1
        val offset = currentOffset()
        relayout()
        if (pending != null) applyPending() else goToPage(p, offset)
    }

    private fun applyPending() {
        val position = pending ?: return
        // Cleared before goToPage, whose call to moved would also clear it.
        pending = null
        goToPage(position.pageIndex, position.offset)
    }

    private fun relayout() {
        val pageWidth = width * zoom
        // Each page is as wide as the view times zoom, and its height follows the page's aspect. A
        // view 1000 wide at zoom 1 gives a 612 by 792 page a height of about 1294.
        heights = FloatArray(geometries.size) { pageWidth * geometries[it].displayHeight / geometries[it].displayWidth }
        tops = FloatArray(geometries.size)
        var y = gap
        for (i in geometries.indices) {
            tops[i] = y
            y += heights[i] + gap
        }
        contentHeight = y
    }

    private fun clampScroll() {
        // Both layouts' offsets are clamped every time, whichever layout is active. The vertical
        // limits come from contentHeight and the zoomed width.
        scrollPy = scrollPy.coerceIn(0f, (contentHeight - height).coerceAtLeast(0f))
        scrollPx = scrollPx.coerceIn(0f, (width * zoom - width).coerceAtLeast(0f))
        // Without geometry for the current page, the pan is left as it is.
        val geo = geometries.getOrNull(page) ?: return
        val (w, h) = horizontalSize(geo)
        // The pan may reach half of the page's overflow: a 1600 wide page in a 1000 wide view can
        // pan 300 either way.
        val maxX = ((w - width) / 2).coerceAtLeast(0f)
        val maxY = ((h - height) / 2).coerceAtLeast(0f)
        panX = panX.coerceIn(-maxX, maxX)
        panY = panY.coerceIn(-maxY, maxY)
    }

    private fun horizontalSize(geo: PageGeometry): Pair<Float, Float> {
        // Fits the page by the tighter axis, then applies zoom. A 612 by 792 page in a 1080 by
        // 1920 view scales by min(1.76, 2.42) = 1.76.
        val scale = minOf(width / geo.displayWidth, height / geo.displayHeight) * zoom
        return geo.displayWidth * scale to geo.displayHeight * scale
    }

    /** Where page [index] is drawn, in view pixels. */
    private fun pageRect(index: Int): RectF {
        if (layoutMode == LayoutMode.HORIZONTAL) {
            val (w, h) = horizontalSize(geometries[index])
            // Centred and then shifted by the pan, so a positive panX moves the page left.
            val left = (width - w) / 2 - panX
            val top = (height - h) / 2 - panY
            return RectF(left, top, left + w, top + h)
        }
        val w = width * zoom
        // A page narrower than the view, when zoom is below 1, is centred rather than scrolled.
        val left = if (w < width) (width - w) / 2 else -scrollPx
        val top = tops[index] - scrollPy
        return RectF(left, top, left + w, top + heights[index])
    }

    private fun visiblePages(): List<Int> {
        if (geometries.isEmpty() || width == 0) return emptyList()
        if (layoutMode == LayoutMode.HORIZONTAL) return listOf(page)
        // Pages that overlap the viewport vertically. Every page spans the same columns, so the
        // horizontal scroll plays no part.
        return tops.indices.filter { tops[it] - scrollPy < height && tops[it] + heights[it] - scrollPy > 0 }
    }

    /** The page under a view point and the point as fractions of that page. */
    private fun hitPage(x: Float, y: Float, only: Int = -1): Triple<Int, Float, Float>? {
        val pages = if (only >= 0) listOf(only) else visiblePages()
        for (p in pages) {
            val r = pageRect(p)
            // When only is set, that page is returned even for points outside it. The fractions
            // can then fall below 0 or above 1.
            if (only >= 0 || r.contains(x, y)) return Triple(p, (x - r.left) / r.width(), (y - r.top) / r.height())
        }
        return null
    }

    // Every position change ends here. It clears any pending restore, reports the position and
    // schedules a redraw.
    private fun moved() {
        pending = null
        onPosition(ReaderPosition(currentPage(), currentOffset(), zoom, layoutMode))
        invalidate()
    }

    // —— drawing ——

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new scope for each attachment. Rendering and selection do nothing while no scope
        // exists.
        scope = MainScope()
    }

    override fun onDetachedFromWindow() {
        scope?.cancel()
        scope = null
        // The cancelled jobs never reach their own remove, so clearing here lets a later attach
        // request those pages again.
        rendering.clear()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        fill.color = when (settings.colorMode) {
            ColorMode.DAY -> 0xFFE0E0E0.toInt()
            ColorMode.SEPIA -> 0xFFCDBE9C.toInt()
            ColorMode.NIGHT -> 0xFF101010.toInt()
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fill)
        for (p in visiblePages()) {
            val rect = pageRect(p)
            val bitmap = bitmaps[p]
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, rect, pagePaint)
            } else {
                fill.color = Color.WHITE
                // The blank page uses the bitmaps' colour filter, so in night mode it turns dark
                // like rendered pages.
                fill.colorFilter = pagePaint.colorFilter
                canvas.drawRect(rect, fill)
                fill.colorFilter = null
            }
            // Called for each visible page on every draw. requestRender itself skips pages that
            // are already sharp enough or already rendering.
            requestRender(p, rect, bitmap)
            drawAnnotations(canvas, p, rect)
            searchMark?.takeIf { it.pageIndex == p }?.rects?.forEach { drawFill(canvas, rect, it, 0x66FF9800) }
            selection?.takeIf { it.pageIndex == p }?.rects?.forEach { drawFill(canvas, rect, it, 0x552196F3) }
            if (toolPage == p && toolPoints.isNotEmpty()) drawToolPreview(canvas, rect)
        }
    }

    private fun requestRender(p: Int, rect: RectF, current: Bitmap?) {
        val engine = engine ?: return
        val scope = scope ?: return
        // The target width is the drawn width, clamped to 16 to 2048 pixels.
        val w = rect.width().toInt().coerceIn(16, 2048)
        // A cached bitmap within 15% of the target width is kept. For a target of 1000, a 900 wide
        // bitmap stays and an 840 wide one is rendered again.
        if (current != null && abs(current.width - w) <= w * 0.15f) return
        // add returns false when this page already has a render in flight.
        if (!rendering.add(p)) return
        val h = (w * rect.height() / rect.width()).toInt()
        scope.launch {
            // A null result only clears the in-flight mark, so the page is requested again on the
            // next draw.
            val bitmap = engine.renderPage(p, w, h)
            rendering.remove(p)
            if (bitmap != null) {
                bitmaps[p] = bitmap
                invalidate()
            }
        }
    }

    // Maps a page-fraction rectangle onto the page's pixels: left 0.25 on a page drawn from 100 to
    // 500 lands at 200.
    private fun px(rect: RectF, r: RectN) = RectF(
        rect.left + r.left * rect.width(),
        rect.top + r.top * rect.height(),
        rect.left + r.right * rect.width(),
        rect.top + r.bottom * rect.height(),
    )

    private fun drawFill(canvas: Canvas, page: RectF, r: RectN, argb: Int) {
        fill.color = argb
        canvas.drawRect(px(page, r), fill)
    }

    private fun drawAnnotations(canvas: Canvas, p: Int, page: RectF) {
        for (a in annotations) {
            if (a.pageIndex != p) continue
            val color = a.colorArgb
            stroke.color = color
            stroke.strokeWidth = 2 * density
            when (a.type) {
                // Keeps the stored RGB and sets alpha to 0x55, about a third opaque.
                AnnoType.HIGHLIGHT -> a.rects.forEach { drawFill(canvas, page, it, color and 0x00FFFFFF or 0x55000000) }
                AnnoType.UNDERLINE -> a.rects.forEach { val r = px(page, it); canvas.drawLine(r.left, r.bottom, r.right, r.bottom, stroke) }
                AnnoType.STRIKEOUT -> a.rects.forEach { val r = px(page, it); canvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), stroke) }
                AnnoType.NOTE -> {
                    // A lighter fill with alpha 0x40, plus a 10 dp square just above the first
                    // rect's top right corner.
                    a.rects.forEach { drawFill(canvas, page, it, color and 0x00FFFFFF or 0x40000000) }
                    a.rects.firstOrNull()?.let {
                        val r = px(page, it)
                        fill.color = color
                        canvas.drawRect(r.right, r.top - 10 * density, r.right + 10 * density, r.top, fill)
                    }
                }
                AnnoType.TEXTBOX -> a.rects.firstOrNull()?.let {
                    val r = px(page, it)
                    canvas.drawRect(r, stroke)
                    textPaint.color = color
                    // The text size is 2.2% of the drawn page width, at least 6 pixels, so box
                    // text scales with zoom.
                    textPaint.textSize = (page.width() * 0.022f).coerceAtLeast(6f)
                    canvas.save()
                    // The clip keeps long notes inside the box, and lines past its bottom are cut
                    // off.
                    canvas.clipRect(r)
                    // Baselines step by the text size, with the first one 1.1 lines below the box
                    // top.
                    a.note.lines().forEachIndexed { i, line ->
                        canvas.drawText(line, r.left + 4 * density, r.top + textPaint.textSize * (i + 1.1f), textPaint)
                    }
                    canvas.restore()
                }
                AnnoType.INK -> {
                    val ink = ink(a)
                    // The stored width is a fraction of the page width, drawn at least 1 pixel
                    // wide.
                    stroke.strokeWidth = (ink.width * page.width()).coerceAtLeast(1f)
                    ink.strokes.forEach { canvas.drawPath(path(page, it), stroke) }
                }
                else -> a.rects.forEach { canvas.drawRect(px(page, it), stroke) }
            }
        }
    }

    private fun path(page: RectF, points: List<Pair<Float, Float>>) = Path().apply {
        points.forEachIndexed { i, (x, y) ->
            val px = page.left + x * page.width()
            val py = page.top + y * page.height()
            if (i == 0) moveTo(px, py) else lineTo(px, py)
        }
    }

    private fun drawToolPreview(canvas: Canvas, page: RectF) {
        if (tool == ReaderTool.PEN) {
            stroke.color = penColor
            stroke.strokeWidth = (penWidth * page.width()).coerceAtLeast(1f)
            canvas.drawPath(path(page, toolPoints), stroke)
        } else if (tool == ReaderTool.TEXTBOX && toolPoints.size >= 2) {
            // The box spans the first and last touch points and is normalized, so a drag in any
            // direction works.
            val (a, b) = toolPoints.first() to toolPoints.last()
            stroke.color = 0xFF1E88E5.toInt()
            stroke.strokeWidth = 1.5f * density
            canvas.drawRect(px(page, RectN(a.first, a.second, b.first, b.second).normalized()), stroke)
        }
    }

    /** An INK annotation's strokes and width, in page fractions, parsed once per extra. */
    private class Ink(val strokes: List<List<Pair<Float, Float>>>, val width: Float)

    // Expects the shape finishTool writes: strokes as arrays of [x, y] pairs, plus an optional
    // width. Malformed JSON or a missing strokes array gives no strokes with width 0.003, and that
    // fallback is cached too.
    private fun ink(a: AnnotationRecord): Ink = inkCache.getOrPut(a.extra) {
        runCatching {
            val root = JSONObject(a.extra)
            val strokes = root.getJSONArray("strokes")
            Ink(
                List(strokes.length()) { s ->
                    val points = strokes.getJSONArray(s)
                    List(points.length()) { i ->
                        val point = points.getJSONArray(i)
                        point.getDouble(0).toFloat() to point.getDouble(1).toFloat()
                    }
                },
                root.optDouble("width", 0.003).toFloat(),
            )
        }.getOrDefault(Ink(emptyList(), 0.003f))
    }

    // —— touch ——

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true lets the detector deliver the later scroll, fling and tap callbacks.
        // Forcing the scroller to finish stops a running fling.
        override fun onDown(e: MotionEvent): Boolean {
            scroller.forceFinished(true)
            return true
        }

        // dx and dy are the movement since the previous event, positive when the finger moves left
        // or up.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (selecting) return true
            if (layoutMode == LayoutMode.VERTICAL) {
                scrollPx += dx
                scrollPy += dy
                clampScroll()
            } else {
                // Used to measure how much of dx the pan absorbed. At panX 290 with a limit of
                // 300, a dx of 30 pans 10 and adds 20 to swipe.
                val before = panX
                panX += dx
                panY += dy
                clampScroll()
                // What the page cannot pan any further counts towards a swipe to the next page.
                swipe += dx - (panX - before)
            }
            moved()
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            if (selecting) return true
            if (layoutMode == LayoutMode.HORIZONTAL) {
                // A turn needs a mostly horizontal fling faster than 800 pixels per second, plus
                // some drag the pan could not absorb. A zoomed page therefore pans until its edge
                // before it turns.
                if (abs(vx) > abs(vy) && abs(vx) > 800 && abs(swipe) > 0f) {
                    // Reset here because onTouchEvent runs the detector before its own ACTION_UP
                    // swipe check, so one gesture never turns two pages.
                    swipe = 0f
                    goToPage(page + if (vx < 0) 1 else -1)
                }
                return true
            }
            // The velocity is negated because scrolling moves against the finger. Bounds match
            // clampScroll, and computeScroll steps the fling.
            scroller.fling(
                scrollPx.toInt(), scrollPy.toInt(), -vx.toInt(), -vy.toInt(),
                0, (width * zoom - width).coerceAtLeast(0f).toInt(),
                0, (contentHeight - height).coerceAtLeast(0f).toInt(),
            )
            postInvalidateOnAnimation()
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (selection != null) {
                clearSelection()
                return true
            }
            // Tap zones are thirds of the width. The middle third, or any tap when tap-to-turn is
            // off, is a centre tap; the right third goes forward and the left third back.
            val third = width / 3f
            when {
                !settings.tapToTurn || e.x in third..2 * third -> onCenterTap()
                layoutMode == LayoutMode.HORIZONTAL -> goToPage(page + if (e.x > third) 1 else -1)
                else -> {
                    // Vertical mode scrolls 90% of the view height, leaving a strip of the
                    // previous view visible.
                    scrollPy += (if (e.x > third) 0.9f else -0.9f) * height
                    clampScroll()
                    moved()
                }
            }
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            // Selection starts only when no tool is active.
            if (tool != ReaderTool.NONE) return
            selecting = true
            select(e.x, e.y, extend = false)
        }
    })

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // With zoom locked, pinches are consumed but change nothing.
            if (!settings.zoomLocked) setZoomLevel(zoom * detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    // Called by the framework while drawing. During a vertical fling each step moves the scroll,
    // reports the position, and asks for another frame until the scroller finishes.
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollPx = scroller.currX.toFloat()
            scrollPy = scroller.currY.toFloat()
            clampScroll()
            moved()
            postInvalidateOnAnimation()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a document no touch is consumed, so touches pass to views behind.
        if (engine == null || geometries.isEmpty()) return false
        // Any multi-finger touch goes only to pinch zoom and abandons a tool stroke in progress.
        if (event.pointerCount > 1 || scaler.isInProgress) {
            toolPoints.clear()
            toolPage = -1
            return scaler.onTouchEvent(event)
        }
        // With a tool active, the gesture detector and text selection are bypassed entirely.
        if (tool != ReaderTool.NONE) return toolTouch(event)
        gestures.onTouchEvent(event)
        when (event.actionMasked) {
            // While selecting, each move extends the selection from the long-pressed word.
            MotionEvent.ACTION_MOVE -> if (selecting) select(event.x, event.y, extend = true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                selecting = false
                // A drag past a fifth of the width turns the page even without a fling. On a 1000
                // wide view that takes more than 200 pixels of unabsorbed drag.
                if (layoutMode == LayoutMode.HORIZONTAL && abs(swipe) > width / 5f) goToPage(page + if (swipe > 0) 1 else -1)
                swipe = 0f
            }
        }
        return true
    }

    private fun toolTouch(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            toolPoints.clear()
            erased.clear()
            // The page under the first touch is fixed for the whole stroke. A touch outside every
            // page gives -1, and the rest of that touch is ignored.
            toolPage = hitPage(event.x, event.y)?.first ?: -1
        }
        val hit = if (toolPage >= 0) hitPage(event.x, event.y, toolPage) else null
        if (hit == null) return true
        val (p, fx, fy) = hit
        // Drawn points are clamped onto the page. The eraser uses the unclamped fractions.
        val point = fx.coerceIn(0f, 1f) to fy.coerceIn(0f, 1f)
        // The eraser reports each annotation at most once per drag. Other tools skip a point equal
        // to the previous one.
        when (tool) {
            ReaderTool.ERASER -> annotationAt(p, fx, fy)?.takeIf { erased.add(it.id) }?.let(onErase)
            else -> if (toolPoints.lastOrNull() != point) toolPoints += point
        }
        // A stroke is finished only on ACTION_UP. On ACTION_CANCEL the points stay until the next
        // ACTION_DOWN clears them.
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            finishTool(p)
            toolPoints.clear()
            toolPage = -1
        }
        invalidate()
        return true
    }

    private fun finishTool(p: Int) {
        // A pen stroke needs at least two distinct points, so a single tap draws nothing.
        if (tool == ReaderTool.PEN && toolPoints.size >= 2) {
            val points = JSONArray()
            toolPoints.forEach { (x, y) -> points.put(JSONArray().put(round(x)).put(round(y))) }
            val extra = JSONObject().put("strokes", JSONArray().put(points)).put("width", penWidth.toDouble())
            // Bounds are padded by half the pen width to cover the stroke's thickness. A width of
            // 0.004 adds 0.002 on every side.
            val pad = penWidth / 2
            val bounds = RectN(
                toolPoints.minOf { it.first } - pad, toolPoints.minOf { it.second } - pad,
                toolPoints.maxOf { it.first } + pad, toolPoints.maxOf { it.second } + pad,
            ).normalized()
            onInk(p, bounds, extra.toString())
        } else if (tool == ReaderTool.TEXTBOX && toolPoints.isNotEmpty()) {
            val (a, b) = toolPoints.first() to toolPoints.last()
            var rect = RectN(a.first, a.second, b.first, b.second).normalized()
            // A tap, or a drag too small to write in, gets a box of a default size.
            if (rect.width < 0.05f || rect.height < 0.02f) rect = RectN(a.first, a.second, a.first + 0.4f, a.second + 0.08f).normalized()
            onTextBox(TextBoxTarget(p, rect))
        }
    }

    // Rounds to four decimals: 0.123456 becomes 0.1235.
    private fun round(value: Float) = Math.round(value * 10000) / 10000.0

    /** The topmost annotation at a point of page [p], given as page fractions. */
    internal fun annotationAt(p: Int, fx: Float, fy: Float): AnnotationRecord? {
        // The tolerance is 1.5% of the page along each axis.
        val tolerance = 0.015f
        // lastOrNull picks the latest annotation in the list, which is the one drawn on top.
        return annotations.lastOrNull { a ->
            a.pageIndex == p && if (a.type == AnnoType.INK) {
                // An ink hit lies within the tolerance plus the stroke's own width fraction of any
                // drawn segment.
                val ink = ink(a)
                // Each stroke is drawn as lines between its points (a lone point as itself): a touch on a line counts.
                ink.strokes.any { points ->
                    (points.take(1) + points).zipWithNext().any { (start, end) -> distanceToSegment(fx, fy, start, end) <= tolerance + ink.width }
                }
            } else {
                // Rects are grown by the tolerance on every side before the test.
                a.rects.any { fx in it.left - tolerance..it.right + tolerance && fy in it.top - tolerance..it.bottom + tolerance }
            }
        }
    }

    /** The distance from ([x], [y]) to the segment from [start] to [end]. */
    private fun distanceToSegment(x: Float, y: Float, start: Pair<Float, Float>, end: Pair<Float, Float>): Float {
        // Projects the point onto the segment, with t clamped to 0 to 1 so a point past an end
        // measures to that end. For segment (0,0)–(1,0) and point (2,1), t is 1 and the distance
        // is 1.
        val dx = end.first - start.first
        val dy = end.second - start.second
        val lengthSquared = dx * dx + dy * dy
        // A zero-length segment gives t 0, which is the distance to the single point.
        val t = if (lengthSquared == 0f) 0f else (((x - start.first) * dx + (y - start.second) * dy) / lengthSquared).coerceIn(0f, 1f)
        return hypot(x - (start.first + t * dx), y - (start.second + t * dy))
    }

    // The word range found by the long press. Extensions grow from it in either direction.
    private var anchor: IntRange? = null

    private fun select(x: Float, y: Float, extend: Boolean) {
        val engine = engine ?: return
        val scope = scope ?: return
        val (p, fx, fy) = hitPage(x, y) ?: return
        // Extending stops at the selection's page, so dragging onto another page leaves the
        // selection as it was.
        if (extend && selection?.pageIndex != p) return
        val geo = geometries[p]
        scope.launch {
            // The touch's page fractions are converted to display points for the engine. A
            // negative index means no character is there.
            val index = engine.charIndexAt(p, fx * geo.displayWidth, fy * geo.displayHeight)
            if (index < 0) return@launch
            val range = if (extend) {
                val first = anchor ?: return@launch
                // The union of the anchor word and the touched character: anchor 10..14 and index
                // 3 give 3..14.
                minOf(first.first, index)..maxOf(first.last, index)
            } else {
                engine.wordRangeAt(p, index).also { anchor = it }
            }
            if (range.isEmpty()) return@launch
            val text = engine.pageText(p)
            // range.last is inclusive, so the exclusive end is last + 1, clipped to the text
            // length.
            val end = (range.last + 1).coerceAtMost(text.length)
            val rects = engine.rangeRects(p, range.first, end).map { it.toPageFraction(geo) }
            // The start is clamped to end, so a range beyond the text yields an empty string
            // rather than an exception.
            selection = TextSelection(p, range.first, end, text.substring(range.first.coerceAtMost(end), end), rects)
            onSelection(selection?.info())
            invalidate()
        }
    }

    private fun colorFilter(settings: ReaderSettings): ColorMatrixColorFilter? = when (settings.colorMode) {
        ColorMode.DAY -> null
        // Sepia scales green to 92% and blue to 78% of their values, so white turns a warm cream.
        ColorMode.SEPIA -> ColorMatrixColorFilter(ColorMatrix().apply { setScale(1f, 0.92f, 0.78f, 1f) })
        // Night inverts the page; without invertImages the hues are kept, so pictures keep their
        // colours while white paper turns dark.
        ColorMode.NIGHT -> ColorMatrixColorFilter(
            if (settings.invertImages) {
                // Each colour channel becomes 255 minus itself, and alpha is kept.
                floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f)
            } else {
                // Each channel becomes 255 + c/3 - (the other two)·2/3, clamped. White gives
                // black, while pure red gives (255, 85, 85) and stays red.
                val t = 1f / 3f
                val o = -2f / 3f
                floatArrayOf(t, o, o, 0f, 255f, o, t, o, 0f, 255f, o, o, t, 0f, 255f, 0f, 0f, 0f, 1f, 0f)
            },
        )
    }

    private companion object {
        /**
         * The zoom bounds applied by open and setZoomLevel.
         */
        const val MIN_ZOOM = 0.5f
        const val MAX_ZOOM = 5f
    }
}
