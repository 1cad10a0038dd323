// Stand-in for StickyHeader of the sticky-headers list library (com.brandongogetap.stickyheaders),
// which no registry here serves. Written from the app's callers.
package com.brandongogetap.stickyheaders.exposed

/** Marks the list items that [com.brandongogetap.stickyheaders.StickyLayoutManager] pins at the top. */
interface StickyHeader
