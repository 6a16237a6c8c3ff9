-- Test project SAMPLE: its data database SAMPLE.KDB. The table is written as
-- DatabaseSynchronizer.recreateTables writes it from MFTAB/MFTBC/MFIND of SAMPLE.sql, so that an import
-- keeps it as it is. M_SYN 'Y' = nothing to send.
Create Table "ITEMS" ("CODE" NVARCHAR(10), "NAME" NVARCHAR(40), "QTY" INT, M_SYN NVARCHAR(1),PRIMARY KEY ("CODE"));
Create Index "INDEX_ITEMS_1" On "ITEMS" ("NAME" Asc);
INSERT INTO ITEMS (CODE, NAME, QTY, M_SYN) VALUES ('A1', 'Apples', 12, 'Y');
INSERT INTO ITEMS (CODE, NAME, QTY, M_SYN) VALUES ('B2', 'Bananas', 7, 'Y');
INSERT INTO ITEMS (CODE, NAME, QTY, M_SYN) VALUES ('C3', 'Cherries', 20, 'Y');
