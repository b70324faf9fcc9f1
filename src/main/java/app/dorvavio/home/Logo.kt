package app.dorvavio.home

import java.util.Base64

/**
 * Dorvavio Home's mark, carried inline so a page needs nothing else to show it: the
 * browser tab's icon ([dataUri]) and the picture before a page's heading ([img]).
 */
object Logo {
    /** The mark: a compass, Chief's 🧭, in the pages' accent colour. */
    private const val SVG = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 64 64'>" +
        "<circle cx='32' cy='32' r='29' fill='#fbf7f0' stroke='#c2410c' stroke-width='5'/>" +
        "<path d='M32 10 40 32 32 54 24 32Z' fill='#c2410c'/>" +
        "<path d='M32 32 40 32 32 54 24 32Z' fill='#22201c'/>" +
        "<circle cx='32' cy='32' r='4' fill='#fbf7f0'/></svg>"

    /** The mark as a `data:` URI, for `<link rel=icon href=…>` or an `<img src=…>`. */
    val dataUri: String = "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(SVG.toByteArray())

    /** An `<img>` of the mark, sized to sit before a heading's text. */
    val img: String = "<img src=\"$dataUri\" alt=\"\" width=28 height=28 style=\"vertical-align:-4px;margin-right:10px\">"
}
