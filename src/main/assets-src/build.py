#!/usr/bin/env python3
"""Rebuilds ../assets/SmartScan.KZP from schema.sql + SmartScan.sql (python3 only: sqlite3, zipfile).

The .KZP is a zip whose entries stand flat: SmartScan.KPR. After a change, also change the stamp in
../assets/SmartScan.KPT, or an installed copy is not replaced (KClientDlg compares the two stamps).
"""
import os, sqlite3, tempfile, zipfile

here = os.path.dirname(os.path.abspath(__file__))
code = 'SmartScan'

with tempfile.TemporaryDirectory() as tmp:
	kpr = os.path.join(tmp, code + '.KPR')
	db = sqlite3.connect(kpr)
	db.executescript(open(os.path.join(here, 'schema.sql'), encoding='utf-8').read())
	db.executescript(open(os.path.join(here, code + '.sql'), encoding='utf-8').read())
	db.commit()
	db.close()
	with zipfile.ZipFile(os.path.join(here, '..', 'assets', code + '.KZP'), 'w', zipfile.ZIP_DEFLATED) as kzp:
		# A fixed date, so that the same sources give the same bytes
		entry = zipfile.ZipInfo(code + '.KPR', (1980, 1, 1, 0, 0, 0))
		entry.compress_type = zipfile.ZIP_DEFLATED
		kzp.writestr(entry, open(kpr, 'rb').read())
