package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Project parameters in MFTER and the row cursors of query blocks (exports, reports). */
@RunWith(RobolectricTestRunner.class)
public class CUtilDbTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainTableValuesAreSavedAndReadBack() throws Exception {
		SqliteDatabase db = new SqliteDatabase();
		assertTrue(db.openDatabase(tmp.getRoot() + "/T.KDB", "", 1000, false, false));
		SqliteResultSet q = new SqliteResultSet(db);
		assertTrue(q.executeSql("CREATE TABLE MFTER (TERPAR NTEXT, TERDSC NTEXT, TERVAL NTEXT, TERACL NTEXT, TERSYN NTEXT, Primary Key(TERPAR))"));
		assertEquals("", CUtil.readMainTableValue(q, "DEF_LANG", null));
		assertTrue(CUtil.saveMainTableValue(q, "DEF_LANG", "it's 2", true));
		assertEquals("it's 2", CUtil.readMainTableValue(q, "DEF_LANG", null));
		assertTrue(CUtil.saveMainTableValue(q, "DEF_LANG", "3", false));
		assertEquals("3", CUtil.readMainTableValue(q, "DEF_LANG", null));
		BooleanFlag error = new BooleanFlag(false);
		assertEquals("", CUtil.readTableValue(q, "DEF_LANG", "nosuch.", error));
		assertTrue(error.enabled);
		db.close();
	}

	@Test
	public void blockCursorWalksServerRowsAndFlagsTheEnd() {
		ArgEntry block = new ArgEntry();
		block.payload = new String[] { "1\u0005a", "2\u0005b" };
		block.width = 2;
		block.height = 2;
		block.scale = -1;
		block.visible = true;
		assertEquals("", CUtil.getCell(block, 0));
		CUtil.moveFirst(block);
		assertFalse(block.enabled);
		assertEquals("a", CUtil.getCell(block, 1));
		CUtil.moveNext(block);
		assertEquals("2", CUtil.getCell(block, 0));
		CUtil.moveNext(block);
		assertTrue(block.enabled);
		assertEquals("", CUtil.getCell(block, 0));
		ArgEntry empty = new ArgEntry();
		CUtil.moveFirst(empty);
		assertTrue(empty.enabled);
	}
}
