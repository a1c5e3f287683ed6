/*
 * An HTML page that also carries ad name, section, edition and version, and turns them into a
 * tracking map. Empty or null fields are left out, and a page with no ad data returns null instead
 * of an empty map.
 */
package de.brimenex.android;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RHPHtmlAdPage extends RHPHtmlPage
{

    private String adName, adSection, adEdition, adVersion;

    public RHPHtmlAdPage(File pageJson, int id, String title, String caption, String description, String responseId,
                         String adName, String adSection, String adEdition, String adVersion)
    {
        super(pageJson, id, title, caption, description, responseId);
        this.adName = adName;
        this.adSection = adSection;
        this.adEdition = adEdition;
        this.adVersion = adVersion;
    }

    /**
     * Example: only adName "x" set gives a map with the single entry ad_name=x. If all four are
     * empty or null, the method returns null, so callers must check for it.
     */
    public Map<String, String> getTrackingData() {
        Map<String, String> map = new HashMap<>();
        if (adName != null && adName.length() > 0)
            map.put("ad_name", adName);
        if (adSection != null && adSection.length() > 0)
            map.put("ad_ressort", adSection);
        if (adEdition != null && adEdition.length() > 0)
            map.put("ad_edition", adEdition);
        if (adVersion != null && adVersion.length() > 0)
            map.put("ad_version", adVersion);
        return (map.size() == 0) ? null : map;
    }
}
