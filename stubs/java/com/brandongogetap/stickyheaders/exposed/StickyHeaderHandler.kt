// Stand-in for StickyHeaderHandler of the sticky-headers list library
// (com.brandongogetap.stickyheaders), which no registry here serves. Written from the app's callers.
package com.brandongogetap.stickyheaders.exposed

/**
 * Gives [com.brandongogetap.stickyheaders.StickyLayoutManager] the list's items in adapter order;
 * the ones that are [StickyHeader]s start a section.
 */
interface StickyHeaderHandler {
    fun getAdapterData(): List<*>
}
