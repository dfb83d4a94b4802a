/*
 * Keeps a text report and counters for a processing job. ok and ko each add one to the total and
 * one to their own count. warn adds only to the total, so warnings show up in neither outcome.
 */
package com.obroto.factu;

public class ReportingDto {

    private final StringBuilder reportBuilder = new StringBuilder();
    private long nbItemsToProcess;
    private long nbItemsCorrectlyProcessed;
    private long nbItemsProcessedWithError;

    public void rep(String line) {
        // Each line ends with the platform's line separator, so line endings depend on the host
        // system.
        reportBuilder.append(line).append(System.lineSeparator());
    }

    public void ok() {
        nbItemsToProcess++;
        nbItemsCorrectlyProcessed++;
    }

    public void ko() {
        nbItemsToProcess++;
        nbItemsProcessedWithError++;
    }

    public void warn() {
        nbItemsToProcess++;
    }

    public long getNbItemsToProcess() {
        return nbItemsToProcess;
    }

    public long getNbItemsCorrectlyProcessed() {
        return nbItemsCorrectlyProcessed;
    }

    public long getNbItemsProcessedWithError() {
        return nbItemsProcessedWithError;
    }

    /**
     * Returns the live builder rather than a copy, so text appended through it becomes part of the
     * report.
     */
    public StringBuilder getReportBuilder() {
        return reportBuilder;
    }
}
