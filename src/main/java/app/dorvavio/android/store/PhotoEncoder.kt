package app.dorvavio.android.store

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.roundToInt

/**
 * Picks the largest rendering, at the highest quality, that fits in 120 000 bytes: long edge
 * capped 1600 → 640, JPEG quality 70 → 40, never upscaled. Returns null if the input can't be
 * read or nothing fits.
 */
object PhotoEncoder {

    /**
     * Holds the accepted JPEG bytes together with the pixel size they were rendered at.
     */
    class Encoded(val jpeg: ByteArray, val width: Int, val height: Int)

    /**
     * Reports true only when a reader yields an image; a null result or any throwable counts as
     * false.
     */
    fun decodes(jpeg: ByteArray): Boolean = try {
        ImageIO.read(ByteArrayInputStream(jpeg)) != null
    } catch (e: Throwable) {
        false
    }

    fun encode(bytes: ByteArray): Encoded? {
        val source = try {
            ImageIO.read(ByteArrayInputStream(bytes))
        } catch (e: Throwable) {
            null
        } ?: return null

        val edges = intArrayOf(1600, 1280, 1024, 800, 640)
        val qualities = intArrayOf(70, 55, 40)
        for (edge in edges) {
            // A 4000×3000 source at edge 1600 gives scale 0.4, so 1600×1200; a smaller source
            // keeps scale 1 and its own size.
            val scale = minOf(1f, edge.toFloat() / maxOf(source.width, source.height))
            // The floor of 1 keeps a very thin image from rounding to a zero-pixel side, which
            // BufferedImage rejects.
            val w = maxOf(1, (source.width * scale).roundToInt())
            val h = maxOf(1, (source.height * scale).roundToInt())
            // Draw onto an opaque RGB surface: JPEG has no alpha channel.
            val rgb = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val g = rgb.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.drawImage(source, 0, 0, w, h, null)
            g.dispose()
            // Every quality is tried at one size before the edge shrinks, so the order runs
            // 1600/70, 1600/55, 1600/40, 1280/70, and the first fit wins.
            for (q in qualities) {
                val jpeg = jpeg(rgb, q / 100f)
                if (jpeg.size <= 120_000) return Encoded(jpeg, w, h)
            }
        }
        return null
    }

    private fun jpeg(image: BufferedImage, quality: Float): ByteArray {
        val out = ByteArrayOutputStream()
        // A new writer is taken per call and disposed after its stream closes, so calls share no
        // writer state.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        ImageIO.createImageOutputStream(out).use { stream ->
            writer.output = stream
            val param = writer.defaultWriteParam
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            param.compressionQuality = quality
            writer.write(null, IIOImage(image, null, null), param)
        }
        writer.dispose()
        return out.toByteArray()
    }
}
