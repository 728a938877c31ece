/*
 * Reads an SVG thumbnail with regexes alone, not an XML parser, taking the viewBox width and
 * height, the first points list and the first six-digit hex stroke colour. parse returns null
 * unless both sizes are positive and at least two coordinate pairs survive.
 */
package com.dorvoro.app.data

/**
 * A track thumbnail SVG reduced to its viewBox size, polyline points and
 * stroke colour.
 */
internal data class TrackSketch(
    val width: Float,
    val height: Float,
    val points: List<Pair<Float, Float>>,
    val stroke: Int?,
) {
    companion object {
        /**
         * The viewBox origin values must be present but are discarded; only width and height are
         * captured.
         */
        private val VIEW_BOX = Regex("""viewBox="\s*[-\d.]+\s+[-\d.]+\s+([\d.]+)\s+([\d.]+)\s*"""")
        private val POINTS = Regex("""points="([^"]*)"""")
        private val STROKE = Regex("""stroke="#([0-9a-fA-F]{6})"""")

        /** Null when the SVG is not the sketch shape. */
        fun parse(svg: String): TrackSketch? {
            val size = VIEW_BOX.find(svg) ?: return null
            val w = size.groupValues[1].toFloatOrNull() ?: return null
            val h = size.groupValues[2].toFloatOrNull() ?: return null
            val coords = POINTS.find(svg) ?: return null
            val points =
                coords.groupValues[1]
                    .trim()
                    .split(Regex("\\s+"))
                    .mapNotNull { pair ->
                        val xy = pair.split(',')
                        // Malformed tokens such as "3,4,5" or "a,2" are dropped instead of failing
                        // the whole parse.
                        if (xy.size != 2) {
                            null
                        } else {
                            val x = xy[0].toFloatOrNull()
                            val y = xy[1].toFloatOrNull()
                            if (x == null || y == null) null else x to y
                        }
                    }
            if (points.size < 2 || w <= 0f || h <= 0f) return null
            val stroke =
                STROKE.find(svg)?.groupValues?.get(1)?.toLongOrNull(16)?.let {
                    (0xFF000000L or it).toInt()
                }
            return TrackSketch(w, h, points, stroke)
        }
    }
}
