-- The project bundled with the branded application pt.soldenix.SmartScan: the rows of SmartScan.KPR,
-- run after schema.sql (build.py makes ../assets/SmartScan.KZP from both). One page with a label.
-- Its data database SmartScan.KDB is made by the import (no data tables).

INSERT INTO MFPRJ (PRJIDF) VALUES ('SmartScan');

INSERT INTO MFTER (TERPAR, TERDSC, TERVAL) VALUES ('DB_ENCRYPT_KEY', 'Data database key', '');
INSERT INTO MFTER (TERPAR, TERDSC, TERVAL) VALUES ('KVERSION', 'Designer version', '4.0.0');
INSERT INTO MFTER (TERPAR, TERDSC, TERVAL) VALUES ('PRJ_VERSION', 'Project version', '1.0');
INSERT INTO MFTER (TERPAR, TERDSC, TERVAL) VALUES ('DEF_LANG', 'Default language', '1');
INSERT INTO MFTER (TERPAR, TERDSC, TERVAL) VALUES ('TER_TEDWDT', 'Design width', '240');
INSERT INTO MFTER (TERPAR, TERDSC, TERVAL) VALUES ('TER_TEDHGT', 'Design height', '320');
INSERT INTO MFTER (TERPAR, TERDSC, TERVAL) VALUES ('TER_TEDUPB', 'Design top band', '0');
INSERT INTO MFTER (TERPAR, TERDSC, TERVAL) VALUES ('TER_TEDLOB', 'Design bottom band', '0');
INSERT INTO MFTER (TERPAR, TERDSC, TERVAL) VALUES ('ROT_MOD', 'Rotation mode', '0');

INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGBCR, PAGTBR, PAGSBR)
	VALUES (1, 1, 240, 320, 'SmartScan', 1, 'SmartScan', '255255255', 1, 1);

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDFOR, PGDNOM, PGDTXT, PGDBCR, PGDWRP)
	VALUES (1, 1, 1, 10, 10, 220, 60, 1, 'LABEL1', 'SmartScan: the project bundled with this application', '-1', 1);
