/*
 * Extracts the slug from a link's path and rejects values that could step outside a single path
 * segment.
 */
package io.telvato.internal

internal object DeepLinkParser {

    // Takes the first non-empty path segment as the slug. A nested slug can
    // arrive percent-encoded (e.g. `creative%2Fpromo`) and is passed on
    // verbatim; only a traversal guard is applied here.
    fun parse(host: String?, pathSegments: List<String>, queryParams: Map<String, String>): ParsedLink? {
        val slug = pathSegments.firstOrNull { it.isNotEmpty() } ?: return null
        // For example, "..", "a/b" and "a\b" give null, while "x%2Fy" passes because its slash is
        // still encoded.
        if (!isValidSlug(slug)) return null
        return ParsedLink(host, slug, queryParams)
    }

    fun isValidSlug(slug: String): Boolean =
        slug.isNotEmpty() &&
            slug != "." &&
            slug != ".." &&
            !slug.any { it == '/' || it == '\\' }
}
