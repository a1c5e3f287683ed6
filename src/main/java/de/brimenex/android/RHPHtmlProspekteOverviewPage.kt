/*
 * Adds nothing to RHPHtmlPage and passes null as its first constructor argument.
 */
package de.brimenex.android

class RHPHtmlProspekteOverviewPage(
        pageIdx:Int, pageDisplayedId: String,
        pageTitle: String, type: String, path: String) : RHPHtmlPage(null,pageIdx,pageDisplayedId,pageTitle,type,path) {
}
