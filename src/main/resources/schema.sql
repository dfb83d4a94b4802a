-- The custom tables that the export script reads and marks, and the platform's custom entity instances.
create table if not exists ct_declaration_commune (
    id bigserial primary key,
    annee bigint,
    num_trimestre bigint,
    code_insee text,
    type_taxe text,
    sent boolean,
    date_export timestamp,
    exported_file text
);

create table if not exists ct_declaration_departement (
    id bigserial primary key,
    annee bigint,
    num_trimestre bigint,
    num_departement text,
    type_taxe text,
    taxe_a_reverser numeric,
    iban_classique text,
    iban_auto text,
    nom_structure text,
    libelle text,
    sent boolean,
    date_export timestamp,
    exported_file text,
    directdebit_file text
);

create table if not exists ct_declaration_beneficiaire_commune (
    id bigserial primary key,
    annee bigint,
    num_trimestre bigint,
    code_insee text,
    siren_collec_benef text,
    type_taxe text,
    taxe_a_reverser numeric,
    iban_classique text,
    iban_auto text,
    nom_structure text,
    libelle text,
    sent boolean,
    date_export timestamp,
    exported_file text,
    directdebit_file text
);
-- a database made by an earlier version of this file lacks these columns
alter table ct_declaration_beneficiaire_commune add column if not exists code_insee text, add column if not exists siren_collec_benef text,
    add column if not exists sent boolean;

create table if not exists ct_taxes_locales (
    annee bigint,
    num_trimestre bigint,
    type_taxe text,
    code_insee text,
    num_departement bigint,
    code_declaration text,
    invoice_number text,
    type_piece text,
    invoice_date date,
    pod text,
    conso numeric,
    start_date date,
    end_date date,
    taux_taxe numeric,
    montant_taxe numeric
);

create table if not exists cust_cei (
    cet_code text,
    code text,
    cf_values text
);
