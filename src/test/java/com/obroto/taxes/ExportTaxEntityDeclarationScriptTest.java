/*
 * Integration tests for the tax declaration export script. Each test inserts rows into the custom
 * tables over plain JDBC, then runs the script with a context of name=value parameters. It then
 * checks three things: the CSV files written under a temporary data folder, the export marks left
 * in the declaration tables, and the counters and report the job leaves in the context. The
 * database is shared by all tests and survives between them, so every test depends on the
 * truncation done before it.
 */
package com.obroto.taxes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meveo.service.script.Script;
import org.meveo.service.script.ScriptJobRunner;

/** Runs each export job through the platform's job runner on the PostgreSQL database that start-db.sh starts. */
class ExportTaxEntityDeclarationScriptTest {

    /**
     * Start of a multi-row insert; taxLine builds each value tuple in this 15-column order.
     */
    private static final String TAX_LINE_COLUMNS = "insert into ct_taxes_locales (annee, num_trimestre, type_taxe, code_insee, num_departement, code_declaration, invoice_number, "
            + "type_piece, invoice_date, pod, conso, start_date, end_date, taux_taxe, montant_taxe) values ";

    /**
     * First line expected in every transfer-order CSV, before the single data row.
     */
    private static final String TRANSFER_HEADER = "TAXE_A_REVERSER;IBAN_CLASSIQUE;IBAN_AUTOMATISE;LIBELE_MOTIF_VIREMENT;BENEFICIAIRE_VIREMENT";

    /**
     * JUnit makes a fresh folder for each test; clearTables passes it to the script as chroot.dir.
     */
    @TempDir
    Path chroot;

    @BeforeEach
    void clearTables() throws Exception {
        // ParamBeanFactory reads this property, so files land in this test's folder rather than
        // the default "data".
        System.setProperty("chroot.dir", chroot.toString());
        // All five tables are emptied in one statement, so each test starts without rows left over
        // from an earlier one.
        sql("truncate ct_declaration_commune, ct_declaration_departement, ct_declaration_beneficiaire_commune, ct_taxes_locales, cust_cei");
    }

    @Test
    void communeExportWritesEachUnblockedCommuneOnce() throws Exception {
        // 75056 is explicitly unblocked, 69123 has no flag, 13055 is blocked, and 33063 was
        // already sent. Line F2 is TDCFE, so it must stay out of the TCCFE file for 75056.
        sql("insert into cust_cei values ('ce_communal_data', '75056', '{\"blocage\":[{\"boolean\":false}]}'), ('ce_communal_data', '69123', '{}'), "
                + "('ce_communal_data', '13055', '{\"blocage\":[{\"boolean\":true}]}'), ('ce_communal_data', '33063', '{}')",
            "insert into ct_declaration_commune (annee, num_trimestre, code_insee, type_taxe, sent) values (2026, 1, '75056', 'TCCFE', null), "
                + "(2026, 1, '69123', 'TCCFE', null), (2026, 1, '13055', 'TCCFE', null), (2026, 1, '33063', 'TCCFE', true)",
            TAX_LINE_COLUMNS + taxLine("TCCFE", "75056", 75, "F1") + ", " + taxLine("TDCFE", "75056", 75, "F2") + ", " + taxLine("TCCFE", "69123", 69, "F3") + ", "
                + taxLine("TCCFE", "13055", 13, "F4") + ", " + taxLine("TCCFE", "33063", 33, "F5"));

        Map<String, Object> context = run("target_tax_entity=ct_declaration_commune", "annee=2026", "num_trimestre=1");

        // Only the two eligible communes get a file, named type_INSEE_T<quarter>_<year>.
        assertEquals(List.of("TCCFE_69123_T1_2026.csv", "TCCFE_75056_T1_2026.csv"), files("tccfe/commune"));
        assertEquals(List.of(header("N_FACTURE"), row("F1", "TCCFE", "75056", 75)), csv("tccfe/commune", "TCCFE_75056_T1_2026.csv"));
        assertEquals(List.of(header("N_FACTURE"), row("F3", "TCCFE", "69123", 69)), csv("tccfe/commune", "TCCFE_69123_T1_2026.csv"));
        assertEquals("TCCFE_75056_T1_2026.csv", value("select exported_file from ct_declaration_commune where code_insee = '75056' and date_export is not null"));
        assertEquals("TCCFE_69123_T1_2026.csv", value("select exported_file from ct_declaration_commune where code_insee = '69123' and date_export is not null"));
        // The blocked commune and the already sent one keep both marks null.
        assertEquals(2L, value("select count(*) from ct_declaration_commune where date_export is null and exported_file is null and code_insee in ('13055', '33063')"));
        // The count of written files ends up in the OK counter.
        assertEquals(2L, context.get(Script.JOB_RESULT_NB_OK));
        // Fails if the script leaves any writer open on a file under the data folder.
        assertEquals(List.of(), openFilesUnder(chroot));
    }

    @Test
    void communeSelectorExportsOnlyThatCommune() throws Exception {
        sql("insert into cust_cei values ('ce_communal_data', '75056', '{}'), ('ce_communal_data', '69123', '{}')",
            "insert into ct_declaration_commune (annee, num_trimestre, code_insee, type_taxe) values (2026, 1, '75056', 'TCCFE'), (2026, 1, '69123', 'TCCFE')",
            TAX_LINE_COLUMNS + taxLine("TCCFE", "75056", 75, "F1") + ", " + taxLine("TCCFE", "69123", 69, "F2"));

        // code_insee narrows the run to one commune, even though 75056 is also eligible.
        run("target_tax_entity=ct_declaration_commune", "annee=2026", "num_trimestre=1", "code_insee=69123");

        assertEquals(List.of("TCCFE_69123_T1_2026.csv"), files("tccfe/commune"));
        // The commune outside the selector is left unmarked.
        assertNull(value("select date_export from ct_declaration_commune where code_insee = '75056'"));
    }

    @Test
    void departementExportWritesEachUnblockedDepartementAndNamesItsFile() throws Exception {
        // Departement 13 is blocked, so it must get no file and no mark.
        sql("insert into cust_cei values ('ce_departmental_data', '75', '{}'), ('ce_departmental_data', '69', '{}'), "
                + "('ce_departmental_data', '13', '{\"blocage\":[{\"boolean\":true}]}')",
            "insert into ct_declaration_departement (annee, num_trimestre, num_departement, type_taxe) values (2026, 1, '75', 'TDCFE'), "
                + "(2026, 1, '69', 'TDCFE'), (2026, 1, '13', 'TDCFE')",
            TAX_LINE_COLUMNS + taxLine("TDCFE", "75056", 75, "F1") + ", " + taxLine("TCCFE", "75056", 75, "F2") + ", " + taxLine("TDCFE", "69123", 69, "F3") + ", "
                + taxLine("TDCFE", "13055", 13, "F4"));

        run("target_tax_entity=ct_declaration_departement", "annee=2026", "num_trimestre=1");

        // Departement files are named after num_departement rather than the INSEE code, and they
        // sit directly under tdcfe.
        assertEquals(List.of("TDCFE_69_T1_2026.csv", "TDCFE_75_T1_2026.csv"), files("tdcfe"));
        // F2 is a TCCFE line of the same commune, so only the TDCFE line appears.
        assertEquals(List.of(header("N_FACTURE"), row("F1", "TDCFE", "75056", 75)), csv("tdcfe", "TDCFE_75_T1_2026.csv"));
        assertEquals(List.of(header("N_FACTURE"), row("F3", "TDCFE", "69123", 69)), csv("tdcfe", "TDCFE_69_T1_2026.csv"));
        assertEquals("TDCFE_75_T1_2026.csv", value("select exported_file from ct_declaration_departement where num_departement = '75'"));
        assertEquals("TDCFE_69_T1_2026.csv", value("select exported_file from ct_declaration_departement where num_departement = '69'"));
        assertNull(value("select date_export from ct_declaration_departement where num_departement = '13'"));
    }

    @Test
    void departementTransferWritesTheTransferOrders() throws Exception {
        // The transfer reads its amount, IBANs and labels from the declaration row itself; no tax
        // lines are inserted.
        sql("insert into ct_declaration_departement (id, annee, num_trimestre, num_departement, type_taxe, taxe_a_reverser, iban_classique, iban_auto, nom_structure, "
                + "libelle, exported_file) values (7, 2026, 1, '75', 'TDCFE', 100.5, 'FR76A', 'FR76B', 'Paris', 'Dept 75', 'TDCFE_75_T1_2026.csv')");

        run("target_tax_entity=ct_declaration_departement_virement", "annee=2026", "num_trimestre=1");

        // The name is checked only by prefix: quarter and year run together (1 and 2026 give
        // 12026), followed by a part the test does not fix.
        String file = onlyFile("tdcfe/virement", "VIREMENT_TDCFE_12026_");
        // The motive joins id 7, tax type, the company name, T, quarter and year with commas, and
        // the beneficiary joins nom_structure and libelle.
        assertEquals(List.of(TRANSFER_HEADER,
            "100.5;FR76A;FR76B;7,TDCFE,SAMPLE ENERGY CO,T,1,2026;Paris,Dept 75"), csv("tdcfe/virement", file));
        // The transfer file name is stored in directdebit_file on the row that gets an export
        // date.
        assertEquals(file, value("select directdebit_file from ct_declaration_departement where date_export is not null"));
        // exported_file keeps the name from the earlier declaration export.
        assertEquals("TDCFE_75_T1_2026.csv", value("select exported_file from ct_declaration_departement"));
    }

    @Test
    void beneficiaryExportHoldsOnlyThatBeneficiarysCommunes() throws Exception {
        sql("insert into cust_cei values ('ce_communal_data', '75056', '{}'), ('ce_communal_data', '92012', '{}'), ('ce_communal_data', '69123', '{}')",
            "insert into ct_declaration_beneficiaire_commune (annee, num_trimestre, code_insee, type_taxe, siren_collec_benef) values (2026, 1, '75056', 'TCCFE', '111'), "
                + "(2026, 1, '92012', 'TCCFE', '111'), (2026, 1, '69123', 'TCCFE', '222')",
            TAX_LINE_COLUMNS + taxLine("TCCFE", "75056", 75, "D1") + ", " + taxLine("TCCFE", "92012", 92, "D2") + ", " + taxLine("TCCFE", "69123", 69, "D3"));

        // siren_collec_benef picks the beneficiary; the commune of siren 222 must be left out.
        run("target_tax_entity=ct_declaration_beneficiaire_commune", "annee=2026", "num_trimestre=1", "siren_collec_benef=111");

        // The beneficiary file name carries the quarter without the T prefix.
        assertEquals(List.of("TCCFE_BENEF_111_1_2026.csv"), files("tccfe/benef"));
        // This file's first column is headed ID_DECLARATION, and it holds one row per commune of
        // the beneficiary.
        assertEquals(List.of(header("ID_DECLARATION"), row("D1", "TCCFE", "75056", 75), row("D2", "TCCFE", "92012", 92)),
            csv("tccfe/benef", "TCCFE_BENEF_111_1_2026.csv"));
        // Both communes of beneficiary 111 are marked with the same file.
        assertEquals(2L, value("select count(*) from ct_declaration_beneficiaire_commune where siren_collec_benef = '111' and date_export is not null "
                + "and exported_file = 'TCCFE_BENEF_111_1_2026.csv'"));
    }

    @Test
    void departementTransferThatCannotBeWrittenIsAFailureAndMarksNothing() throws Exception {
        // This row has no id and no IBANs; only the amount is set.
        sql("insert into ct_declaration_departement (annee, num_trimestre, num_departement, taxe_a_reverser) values (2026, 1, '75', 100.5)");
        Files.createDirectories(chroot.resolve("taxes/tdcfe/virement"));
        // A plain file takes the place of the folder fichier_csv, so the transfer file cannot be
        // created under it.
        Files.createFile(chroot.resolve("taxes/tdcfe/virement/fichier_csv"));

        Map<String, Object> context = run("target_tax_entity=ct_declaration_departement_virement", "annee=2026", "num_trimestre=1");

        assertEquals(1L, context.get(Script.JOB_RESULT_NB_KO));
        // coalesce is null only when both date_export and directdebit_file stayed null.
        assertNull(value("select coalesce(date_export::text, directdebit_file) from ct_declaration_departement"));
    }

    @Test
    void beneficiaryTransferWritesTheTransferOrders() throws Exception {
        sql("insert into ct_declaration_beneficiaire_commune (id, annee, num_trimestre, type_taxe, taxe_a_reverser, iban_classique, iban_auto, nom_structure, libelle) "
                + "values (3, 2026, 1, 'TCCFE', 55, 'FR1', 'FR2', 'Benef', 'Lib')");

        run("target_tax_entity=ct_declaration_beneficiaire_commune_virement", "annee=2026", "num_trimestre=1");

        String file = onlyFile("tccfe/benef/virement", "VIREMENT_TCCFE_BENEF_12026_");
        assertEquals(List.of(TRANSFER_HEADER,
            "55;FR1;FR2;3,TCCFE,SAMPLE ENERGY CO,T,1,2026;Benef,Lib"), csv("tccfe/benef/virement", file));
        assertEquals(file, value("select exported_file from ct_declaration_beneficiaire_commune where directdebit_file = exported_file and date_export is not null"));
    }

    @Test
    void missingYearAndQuarterAreReported() throws Exception {
        sql("insert into ct_declaration_commune (annee, num_trimestre, code_insee, type_taxe) values (2026, 1, '75056', 'TCCFE')");

        // annee and num_trimestre are left out.
        Map<String, Object> context = run("target_tax_entity=ct_declaration_commune");

        String report = (String) context.get(Script.JOB_RESULT_REPORT);
        // Both missing parameters must be reported, so the check does not stop at the first one.
        assertTrue(report.contains("'annee' est obligatoire") && report.contains("'num_trimestre' est obligatoire"), report);
        assertEquals(1L, context.get(Script.JOB_RESULT_NB_KO));
        // Nothing is written, not even the taxes folder.
        assertFalse(Files.exists(chroot.resolve("taxes")));
    }

    @Test
    void unknownTargetTaxEntityIsAnError() throws Exception {
        // A target name the script does not know must count as one failure.
        Map<String, Object> context = run("target_tax_entity=ct_declaration_inconnue", "annee=2026", "num_trimestre=1");

        assertEquals(1L, context.get(Script.JOB_RESULT_NB_KO));
    }

    /**
     * Each parameter is split on every '=' and only the first two parts are kept, so text after a
     * second '=' is dropped, and a parameter without '=' throws.
     */
    private static Map<String, Object> run(String... params) throws Exception {
        Map<String, Object> context = new HashMap<>();
        for (String param : params) {
            context.put(param.split("=")[0], param.split("=")[1]);
        }
        // The runner writes the job's results into this same map, which is then returned.
        ScriptJobRunner.run(ExportTaxEntityDeclarationScript.class.getName(), context);
        return context;
    }

    /**
     * The same value fills code_declaration and invoice_number, so the expected first CSV column
     * is that value whichever of the two the export writes.
     */
    private static String taxLine(String type, String insee, int dept, String invoiceAndDeclaration) {
        return "(2026, 1, '" + type + "', '" + insee + "', " + dept + ", '" + invoiceAndDeclaration + "', '" + invoiceAndDeclaration
                + "', 'FACTURE', '2026-02-01', 'PRM', 100.5, '2026-01-01', '2026-03-31', 0.5, 50.25)";
    }

    private static String row(String first, String type, String insee, int dept) {
        // The expected CSV line for a taxLine tuple, in header order, with ISO dates turned to
        // day/month/year (2026-02-01 becomes 01/02/2026).
        return first + ";FACTURE;01/02/2026;PRM;" + insee + ";100.5;01/01/2026;31/03/2026;0.5;" + type + ";50.25;" + dept;
    }

    private static String header(String first) {
        return first + ";TYPE_PIECE;DATE_FACTURE;PRM;INSEE_COMMUNE;CONSO;DATE_DEBUT_CONSO;DATE_FIN_CONSO;TAUX_TAXE;TYPE_TAXE;MONTANT_TAXE;N_DEPARTEMENT";
    }

    private List<String> files(String subDir) {
        // Lists only names ending in .csv. File.list gives null when the folder is missing, hence
        // the assertion.
        String[] names = chroot.resolve("taxes/" + subDir + "/fichier_csv").toFile().list((dir, name) -> name.endsWith(".csv"));
        assertNotNull(names, "no folder " + subDir);
        // Sorting makes the result independent of directory listing order.
        return List.of(names).stream().sorted().toList();
    }

    private String onlyFile(String subDir, String prefix) {
        List<String> names = files(subDir);
        assertEquals(1, names.size(), names.toString());
        assertTrue(names.get(0).startsWith(prefix), names.get(0));
        return names.get(0);
    }

    private List<String> csv(String subDir, String fileName) throws Exception {
        // Files are read as UTF-8 and split into lines without their line endings.
        return Files.readAllLines(chroot.resolve("taxes/" + subDir + "/fichier_csv").resolve(fileName));
    }

    /** The files that this process still holds open under the folder (Linux). */
    private static List<Path> openFilesUnder(Path folder) throws Exception {
        // Each entry is a symbolic link from one of this process's descriptors to what it has
        // open.
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            return descriptors.flatMap(fd -> {
                try {
                    return Stream.of(Files.readSymbolicLink(fd));
                } catch (Exception closedMeanwhile) {
                    return Stream.empty();
                }
            }).filter(file -> file.startsWith(folder)).toList();
        }
    }

    private static Connection connect() throws Exception {
        // Uses the same settings as the runner, so the test and the script see one database.
        return DriverManager.getConnection(ScriptJobRunner.DB_URL, ScriptJobRunner.DB_USER, ScriptJobRunner.DB_PASSWORD);
    }

    private static void sql(String... statements) throws Exception {
        // With JDBC's default auto-commit, each statement is committed before the script runs.
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private static Object value(String query) throws Exception {
        try (Connection connection = connect(); ResultSet result = connection.createStatement().executeQuery(query)) {
            // Returns the first column of the first row, or null when there is no row. assertNull
            // therefore also passes on a missing row. count(*) comes back as a Long, hence 2L.
            return result.next() ? result.getObject(1) : null;
        }
    }
}
