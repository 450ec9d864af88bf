package un.broker.inspact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.rules.DocumentRead_Item;
import standin.Server;
import un.broker.sharedUtils.Utils;

class InspActTest {

	@BeforeEach
	void setUp() {
		Server.reset();
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("Client.user.id");
	}

	private static DataSet actKeys(String nbr) throws Exception {
		DataSet k = new DataSet("keys", null);
		k.seg("IDE").seg("CUO").add("COD").tryToSetContent("CUO01");
		DataSet r = k.seg("SAD").seg("REG");
		r.add("SER").tryToSetContent("C");
		r.add("NBR").tryToSetContent(nbr);
		r.add("DAT").tryToSetContent(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"));
		return k;
	}

	@Test
	void opensStoredActWithItsDeclarationVersions() throws Exception {
		D_InspAct doc = new D_InspAct();
		doc.startOperation("View", actKeys("125"));
		assertEquals(1, ((KNumberedSubDataSet) doc.ds("QINF")).countDocuments());
		assertEquals("Please send the commercial invoice", doc.ds("QINF").findData("1.QRY.INF").getContent());
		assertEquals("L", doc.ds("SAD").ds("AST").de("SER").getContent());
		assertEquals("IM 4", doc.ds("SAD").de("MOD").getContent());
		Document cur = R_OCRetrieve.getCurrentSAD();
		KNumberedSubDocument itm = ((KNumberedSubDataSet) cur.ds("ITM")).at(1);
		assertEquals("85171200", itm.ds("normal").de("TAR.HSC.NB1").getContent());
		assertEquals("HK", R_OCRetrieve.getPreviousSAD().ds("normal").de("GEN.CTY.EPT.COD").getContent());
		assertEquals("8", ((KNumberedSubDataSet) R_OCRetrieve.getPreviousSAD().ds("normal").findData("ITM.1.TAR.SUP")).at(1).ds("normal").de("QTY").getContent());

		// the declaration's open queries and its act
		DataSet q = cur.applyMiddleEvent(3100, new DataSet()).getResult();
		assertEquals(1, q.de("FOUND_QUERY_NO_RESPONSE").getInt(0));
		assertEquals("125", q.ds("keys").findData("SAD.REG.NBR").getContent());
		DataSet in = new DataSet();
		in.seg("IDE").seg("CUO").add("COD").tryToSetContent("CUO01");
		in.ds("IDE").seg("REG").add("NBR").tryToSetContent("125");
		DocumentRead_Item item = (DocumentRead_Item) cur.applyMiddleEvent(3048, in).getResult().getContent();
		assertEquals("C", item.getDataSet().findData("SAD.REG.SER").getContent());
	}

	@Test
	void newActForDeclarationIsFilledAndStored() throws Exception {
		Server.getInstance().getStore().put(C_InspAct.BINDER_SAD, "Assessed", new java.util.LinkedHashMap<>(java.util.Map.of(
				"IDE.CUO.COD", "CUO01", "IDE.REG.SER", "C", "IDE.REG.NBR", "130", "IDE.REG.DAT",
				new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"), "DEC.COD", "D0002")), null);
		D_InspAct doc = new D_InspAct();
		doc.startOperation("System Retrieve", actKeys("130"));
		assertEquals("D0002", doc.ds("SAD").ds("DEC").de("COD").getContent());
		assertTrue(R_OCRetrieve.getCurrentSAD() == R_OCRetrieve.getPreviousSAD());

		doc.ds("FTMP").de("SEG").tryToSetContent("General segment");
		doc.ds("FTMP").de("FLD").tryToSetContent("Declarant code");
		DataSet dom = doc.applyMiddleEvent(8704, seg("General segment", "Declarant code")).getResult();
		assertEquals("DEC.COD", dom.de("DOM").getContent());
		assertNull(doc.applyMiddleEvent(8704, seg("General segment", "Nothing")).getResult());
		KNumberedSubDataSet jfrd = (KNumberedSubDataSet) doc.ds("JFRD");
		KNumberedSubDocument row = jfrd.createDocument();
		D_InspAct.fillFrdItm(doc.ds("FTMP"), row);
		jfrd.addDocument(row);
		assertEquals("Declarant code", jfrd.at(1).de("FLD").getContent());
		D_InspAct.fillFrdItm(null, doc.ds("FTMP"));
		assertNull(doc.ds("FTMP").de("SEG").getContent());

		doc.ds("QTMP").ds("QRY").de("INF").tryToSetContent("Why?");
		doc.ds("QTMP").ds("QRY").de("OFF").tryToSetContent("Officer");
		doc.ds("QTMP").ds("RSE").de("REP").tryToSetContent("Someone");
		KNumberedSubDocument q = ((KNumberedSubDataSet) doc.ds("QINF")).addDocument();
		D_InspAct.fillQueryRespItm(doc.ds("QTMP"), q, false);
		assertEquals("Why?", q.ds("normal").ds("QRY").de("INF").getContent());
		assertNull(q.ds("normal").ds("RSE").de("REP").getContent());

		assertTrue(doc.runOperation(doc.getOperation("Store").getID()) != null);
		D_InspAct again = new D_InspAct();
		again.startOperation("Retrieve", actKeys("130"));
		assertEquals("Declarant code", ((KNumberedSubDataSet) again.ds("JFRD")).at(1).de("FLD").getContent());
		assertNull(again.ds("FTMP").de("SEG").getContent());
	}

	@Test
	void userRoleAndOffices() {
		D_InspAct doc = new D_InspAct();
		System.setProperty("Client.user.id", "DEC01");
		assertTrue(Utils.isDeclarant(doc));
		System.setProperty("Client.user.id", "OFF01");
		assertFalse(Utils.isDeclarant(doc));
		assertEquals("CUO01,CUO02", doc.applyMiddleEvent(2578, new DataSet()).getResult().de("USR_AUTHORIZED_CUOS").getContent());
		assertTrue(doc.applyMiddleEvent(8678, doc).getResult().de("DAT").getString("").matches("\\d\\d/\\d\\d/\\d{4} .*"));
	}

	private static DataSet seg(String seg, String fld) {
		DataSet s = new DataSet();
		s.add("SEG").tryToSetContent(seg);
		s.add("FLD").tryToSetContent(fld);
		return s;
	}
}
