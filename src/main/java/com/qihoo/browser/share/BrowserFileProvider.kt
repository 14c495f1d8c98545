/*
 * Supplies PathProvider with six path entries as one flat array read in triples of type, name and
 * path. Two entries share the external-path type: one under a subfolder and one at ".".
 */
package com.qihoo.browser.share

import sharex.PathProvider

class BrowserFileProvider : PathProvider() {
    companion object {

    }

    /**
     * 路径配置，每三项一组：类型、名称、路径
     */
    override fun getPaths(): Array<String> {
        return arrayOf(
                "files-path", "files", "share-files/",
                "cache-path", "cache", "share-cache/",
                "external-path", "external", "360Browser/external/",
                "external-path", "browser_files", ".",
                "external-files-path", "external-files", "ext-files/",
                "external-cache-path", "external-cache", "ext-cache/"
        )
    }


}
