/*
 * Exports quarterly tax declaration data from custom tables into semicolon-separated CSV files
 * under the chroot directory, as a job script whose parameters arrive in the context map. The
 * target entity parameter selects one of five modes. The three detail modes look up the tax lines
 * in ct_taxes_locales for each unsent declaration and group them into one file per department, per
 * INSEE code or per quarter. The two transfer modes write a single file of transfer orders taken
 * from the department or beneficiary declaration table. Processed declarations are stamped with
 * the export date and file name. Messages and counts go into a shared ReportingDto, whose totals
 * are copied back into the context at the end of the run.
 */
package com.obroto.taxes;

import com.obroto.factu.ReportingDto;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.meveo.admin.exception.BusinessException;
import org.meveo.admin.util.pagination.PaginationConfiguration;
import org.meveo.commons.utils.ParamBeanFactory;
import org.meveo.service.base.PersistenceService;
import org.meveo.service.custom.CustomTableService;
import org.meveo.service.script.Script;

/**
 * Runs as a job script; besides the two date formatters and the looked-up services it keeps no
 * state between calls, and all per-run data lives in locals of execute.
 */
public class ExportTaxEntityDeclarationScript extends Script {

    private static final long serialVersionUID = 1L;

    /**
     * Job parameter naming the mode; its value is compared against the five declaration codes
     * below.
     */
    protected static final String JOB_PARAM_TARGET_TAX_ENTITY = "target_tax_entity";
    /**
     * Each code is both an accepted mode value and a custom table name; the three detail modes
     * read and stamp their own table, while the two transfer modes read and stamp the department
     * or beneficiary table instead.
     */
    protected static final String CT_DECLARATION_COMMUNE = "ct_declaration_commune";
    protected static final String CT_DECLARATION_DEPARTEMENT = "ct_declaration_departement";
    protected static final String CT_DECLARATION_DEPARTEMENT_VIREMENT = "ct_declaration_departement_virement";
    protected static final String CT_DECLARATION_BENEFICIAIRE_COMMUNE = "ct_declaration_beneficiaire_commune";
    protected static final String CT_DECLARATION_BENEFICIAIRE_COMMUNE_VIREMENT = "ct_declaration_beneficiaire_commune_virement";
    /**
     * Detail table of tax lines, filtered per declaration by quarter, year, tax type and
     * department or INSEE code.
     */
    private static final String CT_TAXES_LOCALES = "ct_taxes_locales";
    /**
     * These names serve both as job parameter keys and as column names in the list filters.
     */
    private static final String NUM_TRIMESTRE = "num_trimestre";
    private static final String ANNEE = "annee";
    private static final String DEPTNO = "num_departement";
    private static final String CODE_INSEE = "code_insee";
    private static final String TYPE_TAXE = "type_taxe";
    /**
     * Columns written back on a declaration once it has been exported.
     */
    private static final String DATE_EXPORT_FIELD = "date_export";
    private static final String EXPORTED_FILE_FIELD = "exported_file";
    private static final String DIRECTDEBIT_FILE = "directdebit_file";
    /**
     * sdf formats invoice and consumption dates in the detail CSV; sdf2 timestamps transfer file
     * names down to the second.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat sdf2 = new SimpleDateFormat("ddMMyyyy_HHmmss");

    /**
     * Both services are looked up from the script container when the script instance is created.
     */
    private CustomTableService customTableService = (CustomTableService) getServiceInterface(CustomTableService.class.getSimpleName());
    private ParamBeanFactory paramBeanFactory = (ParamBeanFactory) getServiceInterface(ParamBeanFactory.class.getSimpleName());

    /**
     * Reads the job parameters, lists the matching declarations, writes the CSV files, stamps the
     * exported declarations and finally publishes the report totals into the context.
     */
    @Override
    public void execute(Map<String, Object> context) throws BusinessException {

        // Collects messages and OK, KO and warning counts from every step; jobReporting reads it
        // back at the end.
        ReportingDto report = new ReportingDto();
        EntityManager entityManager = customTableService.getEntityManager();
        try {
            // A missing or blank mode makes the run do nothing except report empty totals.
            String targetTaxEntity = getStringJobParam(context, JOB_PARAM_TARGET_TAX_ENTITY);

            if (StringUtils.isNotBlank(targetTaxEntity)) {
                String taxEntitySelectorValue = null;
                String targetField = null;
                String subDir = null;
                String filePrefix = null;
                // Sets, per mode, the filter column, its optional value from the job parameters,
                // the export subfolder and the file name prefix. Transfer modes take no selector,
                // so their filter holds only quarter and year. An unknown mode leaves all four
                // null.
                switch (targetTaxEntity) {
                case CT_DECLARATION_COMMUNE:
                	targetField = CODE_INSEE;
                    taxEntitySelectorValue = getStringJobParam(context, CODE_INSEE);
                    subDir = "tccfe" + File.separator + "commune";
                    filePrefix = "TCCFE_";
                    break;
                case CT_DECLARATION_DEPARTEMENT:
                	targetField = DEPTNO;
                    taxEntitySelectorValue = getStringJobParam(context, DEPTNO);
                    subDir = "tdcfe";
                    filePrefix = "TDCFE_";
                    break;
                case CT_DECLARATION_DEPARTEMENT_VIREMENT:
                    subDir = "tdcfe" + File.separator + "virement";
                    filePrefix = "VIREMENT_TDCFE_";
                    break;
                case CT_DECLARATION_BENEFICIAIRE_COMMUNE:
                    subDir = "tccfe" + File.separator + "benef";
                    filePrefix = "TCCFE_BENEF_";
                    break;
                case CT_DECLARATION_BENEFICIAIRE_COMMUNE_VIREMENT:
                    subDir = "tccfe" + File.separator + "benef" + File.separator + "virement";
                    filePrefix = "VIREMENT_TCCFE_BENEF_";
                    break;
                }

                // Both are parsed from strings, so a missing or non-numeric value gives null and
                // sends the run to the mandatory-parameter report below.
                Long numTrimestre = getLongJobParam(context, NUM_TRIMESTRE);
                Long annee = getLongJobParam(context, ANNEE);

                // targetTaxEntity is already known to be non-blank here, so only quarter and year
                // decide this branch.
                if (numTrimestre != null && annee != null && StringUtils.isNotBlank(targetTaxEntity)) {
                    Map<String, Object> filters = new HashMap<>();
                    filters.put(NUM_TRIMESTRE, numTrimestre);
                    filters.put(ANNEE, annee);

                    // With a selector such as code_insee=12345, only that commune's declarations
                    // are read; without one, every declaration of the quarter is read.
                    if (StringUtils.isNotBlank(taxEntitySelectorValue)) {
                        filters.put(targetField, taxEntitySelectorValue);
                    }
                    
                    PaginationConfiguration paginationConfiguration = new PaginationConfiguration(filters);
                    List<Map<String, Object>> res = null;
                    String sirenCollecBenef = null;
                    // Transfer modes read the underlying department or beneficiary table without
                    // the sent filter. The three detail modes add sent IS NULL, so only
                    // declarations not yet flagged as sent are exported. A new
                    // PaginationConfiguration is built from the map after each change to the
                    // filters.
                    switch (targetTaxEntity) {
                    case CT_DECLARATION_DEPARTEMENT_VIREMENT:
                        res = customTableService.list(CT_DECLARATION_DEPARTEMENT, paginationConfiguration);
                        break;
                    case CT_DECLARATION_BENEFICIAIRE_COMMUNE_VIREMENT:
                        res = customTableService.list(CT_DECLARATION_BENEFICIAIRE_COMMUNE, paginationConfiguration);
                        break;
                    case CT_DECLARATION_BENEFICIAIRE_COMMUNE:
                    	// This optional SIREN narrows the beneficiary declarations and is also put
                    	// into the beneficiary file name.
                    	sirenCollecBenef = getStringJobParam(context, "siren_collec_benef");
                    	if(StringUtils.isNotBlank(sirenCollecBenef)) {
                    		filters.put("siren_collec_benef", sirenCollecBenef);
                    		paginationConfiguration = new PaginationConfiguration(filters);
                    	}
                        filters.put("sent", PersistenceService.SEARCH_IS_NULL);
                        paginationConfiguration = new PaginationConfiguration(filters);
                        res = customTableService.list(CT_DECLARATION_BENEFICIAIRE_COMMUNE, paginationConfiguration);
                        break;
                    case CT_DECLARATION_COMMUNE:
                        filters.put("sent", PersistenceService.SEARCH_IS_NULL);
                        paginationConfiguration = new PaginationConfiguration(filters);
                        res = customTableService.list(CT_DECLARATION_COMMUNE, paginationConfiguration);
                        break;
                    case CT_DECLARATION_DEPARTEMENT:
                        filters.put("sent", PersistenceService.SEARCH_IS_NULL);
                        paginationConfiguration = new PaginationConfiguration(filters);
                        res = customTableService.list(CT_DECLARATION_DEPARTEMENT, paginationConfiguration);
                        break;
                    default:
                        res = customTableService.list(targetTaxEntity, paginationConfiguration);
                        break;
                    }
                    log.info("filters {}", filters);
                    log.info("res size {}", res.size());
                    
                    // An empty result writes no file and stamps nothing.
                    if (CollectionUtils.isNotEmpty(res)) {
                        // Files land in <chroot>/taxes/<subDir>/fichier_csv/, for example
                        // taxes/tdcfe/virement/fichier_csv/ for department transfers; missing
                        // folders are created here.
                        String exportParentDir = paramBeanFactory.getChrootDir() + File.separator + "taxes" + File.separator + subDir + File.separator + "fichier_csv" + File.separator;

                        File dir = new File(exportParentDir);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        // Detail modes fetch the tax lines of each declaration, group the
                        // resulting rows by key, and write one file per group after the loop.
                        if (!targetTaxEntity.equals(CT_DECLARATION_DEPARTEMENT_VIREMENT) && !targetTaxEntity.equals(CT_DECLARATION_BENEFICIAIRE_COMMUNE_VIREMENT)) {
                            // Maps a group key to its CSV rows; prepareLines fills it and the
                            // files are written once every declaration has been processed.
                            Map<String, List<Map<String, Object>>> linesBySelector = new HashMap<>();
                            for (Map<String, Object> line : res) {
                                // Turned off when the blocking check finds no unblocked data row,
                                // which skips the declaration without reading its tax lines or
                                // stamping it.
                                boolean continueTreatment = true;
                                // Each declaration has its own try, so a failing declaration is
                                // counted KO and the loop moves on to the next one.
                                try {

                                    Map<String, Object> filters2 = new HashMap<>();
                                    filters2.put(NUM_TRIMESTRE, numTrimestre);
                                    filters2.put(ANNEE, annee);
                                    String taxType = line.get(TYPE_TAXE) != null? (String) line.get(TYPE_TAXE) : null;
                                    // A blank tax type on the declaration matches only tax lines
                                    // whose type is null.
                                    filters2.put(TYPE_TAXE, StringUtils.isBlank(taxType)? PersistenceService.SEARCH_IS_NULL : taxType);

                                    // skip entities whose communal/departmental data is flagged as blocked
                                    switch (targetTaxEntity) {
                                    case CT_DECLARATION_BENEFICIAIRE_COMMUNE:
                                    case CT_DECLARATION_COMMUNE:
                                    	// Looks for a communal data row for this INSEE code whose
                                    	// blocage flag is false or absent; finding no row skips
                                    	// the declaration. A declaration without an INSEE code
                                    	// gets neither this check nor an INSEE filter.
                                    	String continueQuery = "select 1 from cust_cei where cet_code = 'ce_communal_data' and code = :codeInsee and (cast(cf_values as json)#>>'{blocage,0,boolean}'='false' or cast(cf_values as json)#>>'{blocage,0,boolean}' is null) limit 1";
                                    	String codeInsee = line.get(CODE_INSEE) != null? (String) line.get(CODE_INSEE) : null;
                                    	if(StringUtils.isNotBlank(codeInsee)) {
                                        	filters2.put(CODE_INSEE, codeInsee);
                                        	log.info("continueQuery {} with code {}", continueQuery, codeInsee);
                                        	List resultList = entityManager.createNativeQuery(continueQuery).setParameter("codeInsee", codeInsee).getResultList();
                                        	if(CollectionUtils.isEmpty(resultList)) {
                                        		continueTreatment = false;
                                        	}
                                    		
                                    	}
                                    	break;
                                    case CT_DECLARATION_DEPARTEMENT:
                                    	String continueQuery2 = "select 1 from cust_cei where cet_code = 'ce_departmental_data' and code = :deptno and (cast(cf_values as json)#>>'{blocage,0,boolean}'='false' or cast(cf_values as json)#>>'{blocage,0,boolean}' is null) limit 1";
                                    	// The department number is read as text from the
                                    	// declaration but filtered as a Long in the tax table; a
                                    	// non-numeric value throws NumberFormatException, which
                                    	// the catch below counts as KO for this declaration.
                                    	String deptno = line.get(DEPTNO) != null ? (String) line.get(DEPTNO) : null;
                                    	if(StringUtils.isNotBlank(deptno)) {
                                        	filters2.put(DEPTNO, Long.valueOf(deptno));
                                        	log.info("continueQuery2 {} with code {}", continueQuery2, deptno);
                                        	List resultList = entityManager.createNativeQuery(continueQuery2).setParameter("deptno", deptno).getResultList();
                                        	if(CollectionUtils.isEmpty(resultList)) {
                                        		continueTreatment = false;
                                        	}
                                    	}
                                        break;
                                    default:
                                        // In the remaining modes, the department or INSEE code is
                                        // taken from the line when no selector was given.
                                        String entitySelector = getDeptnoOrCodeInsee(targetTaxEntity, taxEntitySelectorValue, line);
                                        
                                        filters2.put(targetField, targetTaxEntity.equals(CT_DECLARATION_DEPARTEMENT)? Long.valueOf(entitySelector) : entitySelector);
                                        break;
                                    }
                                    
                                        if(continueTreatment) {
                                            PaginationConfiguration paginationConfiguration2 = new PaginationConfiguration(filters2);
                                            // The tax lines of this declaration, matched on
                                            // quarter, year, tax type and, where set, the
                                            // department or INSEE filter.
                                            List<Map<String, Object>> res2 = customTableService.list(CT_TAXES_LOCALES, paginationConfiguration2);
                                            if (CollectionUtils.isNotEmpty(res2)) {
                                                // Keeps the INSEE code of the last tax line seen;
                                                // the commune file name below uses it.
                                                String insee = null;
                                                // Each tax line becomes one CSV row keyed by the
                                                // schema's column names; a row that fails is counted
                                                // KO without stopping the others.
                                                for (Map<String, Object> line2 : res2) {
                                                    try {
                                                        Map<String, Object> newLine = new HashMap<>();
                                                        String code_declaration = null;
                                                        // Beneficiary rows carry the declaration code
                                                        // instead of the invoice number, matching the two
                                                        // layouts in buildCsvSchema.
                                                        if(CT_DECLARATION_BENEFICIAIRE_COMMUNE.equals(targetTaxEntity)) {
                                                        	code_declaration = line2.get("code_declaration") != null? (String) line2.get("code_declaration") : null;
                                                        	newLine.put("ID_DECLARATION", code_declaration);
                                                    	} else {
                                                    		String invoice_number = line2.get("invoice_number") != null? (String) line2.get("invoice_number") : null;
                                                    		newLine.put("N_FACTURE", invoice_number);
                                                    	}
                                                    	
                                                        String type_piece = line2.get("type_piece") != null? (String) line2.get("type_piece") : null;
                                                        newLine.put("TYPE_PIECE", type_piece);
                                                        // Dates are written as dd/MM/yyyy, and a missing
                                                        // date stays null.
                                                        String invoice_date = line2.get("invoice_date") != null? sdf.format((Date) line2.get("invoice_date")) : null;
                                                        newLine.put("DATE_FACTURE", invoice_date);
                                                        String pod = line2.get("pod") != null? (String) line2.get("pod") : null;
                                                        newLine.put("PRM", pod);
                                                        String code_insee = line2.get(CODE_INSEE) != null? (String) line2.get(CODE_INSEE) : null;
                                                        insee = code_insee;
                                                        newLine.put("INSEE_COMMUNE", code_insee);
                                                        BigDecimal conso = line2.get("conso") != null? (BigDecimal) line2.get("conso") : null;
                                                        newLine.put("CONSO", conso);
                                                        String start_date = line2.get("start_date") != null? sdf.format((Date) line2.get("start_date")) : null;
                                                        newLine.put("DATE_DEBUT_CONSO", start_date);
                                                        String end_date = line2.get("end_date") != null? sdf.format((Date) line2.get("end_date")) : null;
                                                        newLine.put("DATE_FIN_CONSO", end_date);
                                                        BigDecimal taux_taxe = line2.get("taux_taxe") != null? (BigDecimal) line2.get("taux_taxe") : null;
                                                        newLine.put("TAUX_TAXE", taux_taxe);
                                                        // The declaration's tax type takes precedence; the
                                                        // tax line's own type is used only when the
                                                        // declaration's is blank.
                                                        String type_taxe = StringUtils.isNotBlank(taxType) ? taxType : (line2.get(TYPE_TAXE) != null? (String) line2.get(TYPE_TAXE) : null);
                                                        newLine.put("TYPE_TAXE", type_taxe);
                                                        BigDecimal montant_taxe = line2.get("montant_taxe") != null? (BigDecimal) line2.get("montant_taxe") : null;
                                                        newLine.put("MONTANT_TAXE", montant_taxe);
                                                        BigInteger num_departement = line2.get(DEPTNO) != null? (BigInteger) line2.get(DEPTNO) : null;
                                                        newLine.put("N_DEPARTEMENT", num_departement);

                                                        // Adds the row to its group and counts it OK, or
                                                        // counts a warning and drops the row when no key can
                                                        // be found.
                                                        prepareLines(targetTaxEntity, linesBySelector, newLine, num_departement != null ? num_departement.toString() : null, code_insee, annee, numTrimestre, targetField, report);

                                                    } catch (Exception e) {
                                                        log.error(e.getLocalizedMessage(), e);
                                                        report.rep(e.getLocalizedMessage());
                                                        report.ko();
                                                    }
                                                }

                                                // The custom table returns the id column as a
                                                // BigInteger.
                                                Long lineId = ((BigInteger)line.get("id")).longValue();

                                                if (lineId != null) {
                                                    // Reached only when tax lines were found; the
                                                    // declaration is stamped with the current date and
                                                    // with the name of the file its rows go to.
                                                    customTableService.updateValue(targetTaxEntity, lineId, DATE_EXPORT_FIELD, new Date());
                                                    String exportFileName = null;
                                                    if(CT_DECLARATION_BENEFICIAIRE_COMMUNE.equals(targetTaxEntity)) {
                                                        // For example, SIREN 123456789, quarter 2 and year
                                                        // 2024 give TCCFE_BENEF_123456789_2_2024.csv, built
                                                        // with the same formula as the group file below.
                                                        exportFileName = filePrefix + (StringUtils.isNotBlank(sirenCollecBenef)? sirenCollecBenef +"_" : "") + numTrimestre + "_" + annee + ".csv";
                                                    } else {
                                                        // For a department, the number from the filter is
                                                        // used, so 13 gives TDCFE_13_T1_2024.csv; for a
                                                        // commune, the last tax line's INSEE code gives, for
                                                        // example, TCCFE_12345_T1_2024.csv.
                                                        exportFileName = filePrefix + (CT_DECLARATION_DEPARTEMENT.equals(targetTaxEntity) ? filters2.get(DEPTNO) : insee) + "_T" + numTrimestre + "_" + annee + ".csv";
                                                    }
                                                    customTableService.updateValue(targetTaxEntity, lineId, EXPORTED_FILE_FIELD, exportFileName);
                                                }
                                            }
                                        }

                                } catch (Exception e) {
                                    log.error(e.getLocalizedMessage(), e);
                                    report.rep(e.getLocalizedMessage());
                                    report.ko();
                                }
                            }

                            // Writes one file per group, naming it with the same pattern as the
                            // stamped names and with the key trimmed.
                            if (MapUtils.isNotEmpty(linesBySelector)) {
                                for (Map.Entry<String, List<Map<String, Object>>> entry : linesBySelector.entrySet()) {
                                    String exportFileName = null;
                                    if(CT_DECLARATION_BENEFICIAIRE_COMMUNE.equals(targetTaxEntity)) {
                                        exportFileName = filePrefix + (StringUtils.isNotBlank(sirenCollecBenef)? sirenCollecBenef +"_" : "") + numTrimestre + "_" + annee + ".csv";
                                        // Beneficiary rows all share one key, so this branch
                                        // writes a single file for the run.
                                        saveToCSV(Path.of(exportParentDir + exportFileName), entry.getValue(), report, true, true);
                                    } else {
                                        exportFileName = filePrefix + entry.getKey().trim() + "_T" + numTrimestre + "_" + annee + ".csv";
                                        saveToCSV(Path.of(exportParentDir + exportFileName), entry.getValue(), report, true, false);
                                    }

                                }
                            }
                        } else {
                            // Transfer modes: one row per declaration, all rows in a single file.
                            List<Map<String, Object>> lines = new ArrayList<>();
                            // The ids are collected so the declarations can be stamped only after
                            // the file has been written.
                            List<Long> linesToUpdate = new ArrayList<>();
                            for (Map<String, Object> line : res) {
                                Map<String, Object> newLine = new HashMap<>();
                                BigDecimal taxe_a_reverser = line.get("taxe_a_reverser") != null? (BigDecimal) line.get("taxe_a_reverser") : null;
                                newLine.put("TAXE_A_REVERSER", taxe_a_reverser);
                                String iban_classique = line.get("iban_classique") != null? (String) line.get("iban_classique") : null;
                                newLine.put("IBAN_CLASSIQUE", iban_classique);
                                String iban_auto = line.get("iban_auto") != null? (String) line.get("iban_auto") : null;
                                newLine.put("IBAN_AUTOMATISE", iban_auto);
                                BigInteger id = line.get("id") != null? (BigInteger) line.get("id") : null;
                                linesToUpdate.add(id.longValue());
                                String type_taxe = line.get(TYPE_TAXE) != null? (String) line.get(TYPE_TAXE) : null;
                                // For example, id 42, tax type TDCFE, quarter 3 and year 2024 give
                                // "42,TDCFE,<fixed label>,T,3,2024".
                                StringBuilder motifVirementBuilder = new StringBuilder(id.toString());
                                motifVirementBuilder.append(",").append(type_taxe).append(",SAMPLE ENERGY CO,T,").append(numTrimestre.toString()).append(",").append(annee.toString());
                                newLine.put("LIBELE_MOTIF_VIREMENT", motifVirementBuilder.toString());
                                String nom_structure = line.get("nom_structure") != null? (String) line.get("nom_structure") : null;
                                String libelle = line.get("libelle") != null? (String) line.get("libelle") : null;
                                // Structure name and label are joined by a comma, which stays
                                // inside the single semicolon-separated column.
                                newLine.put("BENEFICIAIRE_VIREMENT", nom_structure + "," + libelle);
                                lines.add(newLine);
                            }
                            if (CollectionUtils.isNotEmpty(lines)) {
                                // Quarter and year are joined with no separator before the
                                // timestamp, so quarter 3 of 2024 gives
                                // VIREMENT_TDCFE_32024_<ddMMyyyy_HHmmss>.csv, a distinct name for
                                // each run unless two runs fall in the same second.
                                String exportFileName = filePrefix + numTrimestre + annee + "_" + sdf2.format(new Date()) + ".csv";
                                // A failed write empties the id list, so no declaration is marked
                                // as exported to a file that was not written.
                                if (!saveToCSV(Path.of(exportParentDir + exportFileName), lines, report, false, false)) {
                                    linesToUpdate.clear();
                                }
                                // Stamps go back to the table the declarations were read from.
                                String taxEntity = targetTaxEntity.equals(CT_DECLARATION_DEPARTEMENT_VIREMENT)? CT_DECLARATION_DEPARTEMENT : CT_DECLARATION_BENEFICIAIRE_COMMUNE;
                            	for(Long idToUpdate : linesToUpdate) {
                            		// Only beneficiary declarations get exported_file; both kinds
                            		// get date_export and directdebit_file.
                            		if(!targetTaxEntity.equals(CT_DECLARATION_DEPARTEMENT_VIREMENT)) {
                            			customTableService.updateValue(taxEntity, idToUpdate, EXPORTED_FILE_FIELD, exportFileName);
                            		}
                                	customTableService.updateValue(taxEntity, idToUpdate, DATE_EXPORT_FIELD, new Date());
                                	customTableService.updateValue(taxEntity, idToUpdate, DIRECTDEBIT_FILE, exportFileName);
        						}
                                
                            }
                        }
                    }

                } else {
                    // Each missing mandatory parameter gets its own message, followed by a single
                    // KO.
                    if (annee == null) {
                        report.rep("Le paramètre du job '" + ANNEE + "' est obligatoire");
                    }
                    if (numTrimestre == null) {
                        report.rep("Le paramètre du job '" + NUM_TRIMESTRE + "' est obligatoire");
                    }
                    report.ko();
                }

            }
        } catch (Exception e) {
            // Any failure not caught inside the loops ends up here as one KO, and the report is
            // still published below.
            log.error(e.getLocalizedMessage(), e);
            report.rep(e.getLocalizedMessage());
            report.ko();
        }

        // Always reached once execution is inside the try, so the context receives totals even
        // after a failure.
        jobReporting(context, report);
    }

    /**
     * Picks the group key for a row and appends the row to that group, counting OK; a row without
     * a usable key is counted as a warning and not written to any file.
     */
    private void prepareLines(String targetTaxEntity, Map<String, List<Map<String, Object>>> linesBySelector, Map<String, Object> newLine, String num_departement, String code_insee, Long annee, Long numTrimestre, String targetField, ReportingDto report) {
        String mapKey = null;
        // The mode is compared ignoring case; the department key is the tax line's number as text,
        // for example "13".
        if(CT_DECLARATION_DEPARTEMENT.equalsIgnoreCase(targetTaxEntity) && StringUtils.isNotBlank(num_departement)) {
            mapKey = num_departement;
        } else if(CT_DECLARATION_COMMUNE.equalsIgnoreCase(targetTaxEntity) && StringUtils.isNotBlank(code_insee)) {
            mapKey = code_insee;
        } else if(CT_DECLARATION_BENEFICIAIRE_COMMUNE.equalsIgnoreCase(targetTaxEntity)) {
            // For example, 2024 and quarter 2 give "20242", so all beneficiary rows of a run fall
            // into one group.
            mapKey = annee.toString() + numTrimestre.toString();
        } else {
            log.warn("no " + targetField + " found for this line");
            report.warn();
            return;
        }

        // The first row for a key creates the group's list; later rows are appended to it.
        if (linesBySelector.containsKey(mapKey)) {
            linesBySelector.get(mapKey).add(newLine);
            report.ok();
        } else {
            List<Map<String, Object>> newList = new ArrayList<>();
            newList.add(newLine);
            linesBySelector.put(mapKey, newList);
            report.ok();
        }

    }

    /**
     * Returns the line's department number or INSEE code when no selector value was given, and
     * null when one was given; any mode other than department or commune logs a warning and also
     * returns null.
     */
    private String getDeptnoOrCodeInsee(String targetTaxEntity, String taxEntitySelectorValue, Map<String, Object> line) {
        String res = null;
        if (StringUtils.isBlank(taxEntitySelectorValue)) {

            switch (targetTaxEntity) {
            case CT_DECLARATION_DEPARTEMENT:
                res = line.get(DEPTNO) != null ? (String) line.get(DEPTNO) : null;
                break;
            case CT_DECLARATION_COMMUNE:
                res = line.get(CODE_INSEE) != null ? (String) line.get(CODE_INSEE) : null;
                break;
            default:
                log.warn("Technical Problem, Invalid Tax Entity {}", targetTaxEntity);
                break;
            }
        }
        return res;
    }

    /**
     * Writes the rows to the given path with the layout chosen by the two flags; returns false
     * after reporting a KO when the file cannot be written, and the transfer branch of execute
     * relies on that result.
     */
    public boolean saveToCSV(Path resultCSVFile, List<Map<String, Object>> records, ReportingDto report, boolean notVirement, boolean isBenefCommune) {

        CsvMapper csvMapper = new CsvMapper();
        // Column names and their order come from this schema, not from the order of the keys in
        // each row map.
        CsvSchema invoiceCsvSchema = buildCsvSchema(notVirement, isBenefCommune);

        try {
            csvMapper.enable(CsvParser.Feature.WRAP_AS_ARRAY);
            // try-with-resources closes the writer before true is returned, so the file is
            // complete at that point.
            try (SequenceWriter writer = csvMapper.writer(invoiceCsvSchema).writeValues(new File(resultCSVFile.toUri()))) {
                writer.writeAll(records);
            }
            return true;
        } catch (IOException e) {
            report.rep("Erreur lors de la création du fichier csv (" + e.getLocalizedMessage() + ")");
            log.error(e.getLocalizedMessage(), e);
            report.ko();
            return false;
        }

    }

    /**
     * Chooses among three layouts, each with ';' separators, '\n' line endings, no quote character
     * and a header row: detail beneficiary, detail invoice, or transfer.
     */
    private CsvSchema buildCsvSchema(boolean notVirement, boolean benefCommune) {

        if (notVirement) {
        	if(benefCommune) {
        		// Identical to the invoice layout except for the first column, ID_DECLARATION
        		// instead of N_FACTURE.
        		return CsvSchema.builder().addColumn("ID_DECLARATION", CsvSchema.ColumnType.STRING).addColumn("TYPE_PIECE", CsvSchema.ColumnType.STRING).addColumn("DATE_FACTURE", CsvSchema.ColumnType.STRING).addColumn("PRM", CsvSchema.ColumnType.STRING).addColumn("INSEE_COMMUNE", CsvSchema.ColumnType.STRING).addColumn("CONSO", CsvSchema.ColumnType.NUMBER_OR_STRING).addColumn("DATE_DEBUT_CONSO", CsvSchema.ColumnType.STRING).addColumn("DATE_FIN_CONSO", CsvSchema.ColumnType.STRING).addColumn("TAUX_TAXE", CsvSchema.ColumnType.NUMBER_OR_STRING).addColumn("TYPE_TAXE", CsvSchema.ColumnType.STRING).addColumn("MONTANT_TAXE", CsvSchema.ColumnType.NUMBER_OR_STRING).addColumn("N_DEPARTEMENT", CsvSchema.ColumnType.STRING).build().withColumnSeparator(';').withLineSeparator("\n").withoutQuoteChar().withHeader();
        	}
        	return CsvSchema.builder().addColumn("N_FACTURE", CsvSchema.ColumnType.STRING).addColumn("TYPE_PIECE", CsvSchema.ColumnType.STRING).addColumn("DATE_FACTURE", CsvSchema.ColumnType.STRING).addColumn("PRM", CsvSchema.ColumnType.STRING).addColumn("INSEE_COMMUNE", CsvSchema.ColumnType.STRING).addColumn("CONSO", CsvSchema.ColumnType.NUMBER_OR_STRING).addColumn("DATE_DEBUT_CONSO", CsvSchema.ColumnType.STRING).addColumn("DATE_FIN_CONSO", CsvSchema.ColumnType.STRING).addColumn("TAUX_TAXE", CsvSchema.ColumnType.NUMBER_OR_STRING).addColumn("TYPE_TAXE", CsvSchema.ColumnType.STRING).addColumn("MONTANT_TAXE", CsvSchema.ColumnType.NUMBER_OR_STRING).addColumn("N_DEPARTEMENT", CsvSchema.ColumnType.STRING).build().withColumnSeparator(';').withLineSeparator("\n").withoutQuoteChar().withHeader();
        	
        } else {
            //TAXE_A_REVERSER;IBAN_CLASSIQUE;IBAN_AUTOMATISE;LIBELE_MOTIF_VIREMENT;BENEFICIAIRE_VIREMENT
            return CsvSchema.builder().addColumn("TAXE_A_REVERSER", CsvSchema.ColumnType.NUMBER_OR_STRING).addColumn("IBAN_CLASSIQUE", CsvSchema.ColumnType.STRING).addColumn("IBAN_AUTOMATISE", CsvSchema.ColumnType.STRING).addColumn("LIBELE_MOTIF_VIREMENT", CsvSchema.ColumnType.STRING).addColumn("BENEFICIAIRE_VIREMENT", CsvSchema.ColumnType.STRING).build().withColumnSeparator(';').withLineSeparator("\n").withoutQuoteChar().withHeader();
        }
    }

    /**
     * Returns the trimmed parameter value, or null when it is missing or blank.
     */
    private String getStringJobParam(Map<String, Object> context, String pName) throws BusinessException {
        String param = (String) context.getOrDefault(pName, null);

        if (param != null && StringUtils.isNotBlank(param.trim())) {
            try {
                return param.trim();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    
    /**
     * Returns the trimmed parameter parsed as a Long, or null when it is missing, blank or not a
     * number; for example " 3 " gives 3 and "T3" gives null.
     */
    private Long getLongJobParam(Map<String, Object> context, String pName) throws BusinessException {
        String param = (String) context.getOrDefault(pName, null);

        if (param != null && StringUtils.isNotBlank(param.trim())) {
            try {
                return Long.valueOf(param.trim());
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Copies the report's counts and message text into the context under the script result keys
     * that the job reads.
     */
    private void jobReporting(Map<String, Object> context, ReportingDto report) {

        context.put(Script.JOB_RESULT_TO_PROCESS, report.getNbItemsToProcess());
        context.put(Script.JOB_RESULT_REPORT, report.getReportBuilder().toString());
        context.put(Script.JOB_RESULT_NB_OK, report.getNbItemsCorrectlyProcessed());
        context.put(Script.JOB_RESULT_NB_KO, report.getNbItemsProcessedWithError());

    }

}
