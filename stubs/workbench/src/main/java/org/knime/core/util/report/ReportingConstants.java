// Stand-in for the host workbench; not the host's code.
package org.knime.core.util.report;

import java.util.Locale;

/**
 * Constants of workflow reports.
 */
public final class ReportingConstants {

    private ReportingConstants() {
    }

    /** Formats a report can be written in; the extension is the lower-case name. */
    public enum RptOutputFormat {
        /** HTML */
        HTML,
        /** PDF */
        PDF,
        /** Word */
        DOC,
        /** Word (XML) */
        DOCX,
        /** Excel */
        XLS,
        /** Excel (XML) */
        XLSX,
        /** PowerPoint */
        PPT,
        /** PowerPoint (XML) */
        PPTX,
        /** OpenDocument text */
        ODT,
        /** OpenDocument spreadsheet */
        ODS,
        /** OpenDocument presentation */
        ODP,
        /** PostScript */
        PS,
        /** comma separated values */
        CSV;

        /** @return the file extension, e.g. "pdf" */
        public String getExtension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
