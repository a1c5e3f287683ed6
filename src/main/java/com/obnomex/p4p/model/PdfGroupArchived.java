/*
 * Builds an archive view of a PdfGroup: a copy of the group's attributes plus its documents,
 * merged with visibility data by ArchiveModel, sorted with RELEASE_DATE_COMPARATOR and kept as
 * PdfDocumentArchived. The three-argument makeFrom builds the top group and one level of visible,
 * non-empty subgroups. It does so through the four-argument overload, which fills in documents
 * only. The query methods read these lists and treat a null subgroup list as having no subgroups.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PdfGroupArchived extends PdfGroup
{
    /**
     * Set only by makeFrom; an instance built any other way has null lists.
     */
    private List<PdfDocumentArchived> documentsArchived;
    private List<PdfGroupArchived> subGroupsArchived;

    public List<PdfDocumentArchived> getDocumentsArchived()
    {
        return documentsArchived;
    }

    /** @return latest document or null, if no document available */
    public PdfDocumentArchived getLatestDocumentArchived()
    {
        if (documentsArchived.isEmpty()) {
            return null;
        }
        // Returns the element that RELEASE_DATE_COMPARATOR placed first during makeFrom.
        return documentsArchived.get(0);
    }

    public List<PdfGroupArchived> getSubGroupsArchived()
    {
        return subGroupsArchived;
    }

    public boolean hasNonEmptySubGroupsArchived()
    {
        if (subGroupsArchived == null || subGroupsArchived.isEmpty()) {
            return false;
        }

        for (PdfGroupArchived subGroup : subGroupsArchived) {
            // Looks only at the direct subgroups' own documents, not at deeper levels, unlike
            // isEmpty.
            if (subGroup.documentsArchived != null && subGroup.documentsArchived.isEmpty() == false) {
                return true;
            }
        }

        return false;
    }

    public boolean isEmpty()
    {
        if (documentsArchived.isEmpty() == false) {
            return false;
        }

        /* Check subgroups if the this group's documents are empty. */
        if (subGroupsArchived == null) {
            return true;
        }

        for (PdfGroupArchived subGroup : subGroupsArchived) {
            if (subGroup.isEmpty() == false) {
                return false;
            }
        }

        return true;
    }


    public static PdfGroupArchived makeFrom(PdfGroup pdfGroup, ArchiveModel archiveModel, DocAccessFilter docAccessFilter)
    {
        PdfGroupArchived group = new PdfGroupArchived();


        /* Clone attributes of original pdf group */
        group.copy(pdfGroup);

        /* Merge document visibilities with this group and set archived documents. */
        group.documentsArchived = new ArrayList<PdfDocumentArchived>(archiveModel.getDocumentsMergedWithDocVisibility(
                pdfGroup,
                pdfGroup.getDocuments(),
                true,
                docAccessFilter
        ));
        Collections.sort(group.documentsArchived, PdfDocument.RELEASE_DATE_COMPARATOR);

        /* Loop through subgroups and clone them */
        List<PdfGroup> subGroups = pdfGroup.getSubGroups();
        if (subGroups != null) {
            group.subGroupsArchived = new ArrayList<PdfGroupArchived>();
            for (PdfGroup pdfGroupIt : subGroups) {
                // Subgroups that ArchiveModel marks as invisible are skipped before any work is
                // done for them.
                if (archiveModel.isSubGroupVisible(pdfGroupIt) == false) {
                    continue;
                }

                PdfGroupArchived subGroup = PdfGroupArchived.makeFrom(pdfGroupIt, group, archiveModel, docAccessFilter);
                // A child with no documents and a null subgroup list counts as empty and is
                // dropped, so subGroupsArchived holds only children with documents, though the
                // list itself may end up empty.
                if (subGroup.isEmpty() == false) {
                    group.subGroupsArchived.add(subGroup);
                }
            }
        }

        return group;
    }

    /**
     * Builds only one group's documents; subGroupsArchived stays null, so sub-subgroups are not
     * carried into the archive view.
     */
    public static PdfGroupArchived makeFrom(PdfGroup pdfGroup, PdfGroupArchived parentGroup, ArchiveModel archiveModel, DocAccessFilter docAccessFilter)
    {
        PdfGroupArchived group = new PdfGroupArchived();


        /* Clone attributes of original pdf group */
        group.copy(pdfGroup);

        /* Merge document visibilities with this group and set archived documents. */
        group.documentsArchived = new ArrayList<PdfDocumentArchived>(archiveModel.getDocumentsMergedWithDocVisibility(
                pdfGroup,
                pdfGroup.getDocuments(),
                true,
                docAccessFilter
        ));
        Collections.sort(group.documentsArchived, PdfDocument.RELEASE_DATE_COMPARATOR);

        return group;
    }
}
