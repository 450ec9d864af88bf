package un.broker.asysad.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import so.kernel.client.DesktopMain;
import so.kernel.core.KNumberedSubDataSet;
import standin.Server;
import un.broker.asysad.D_asysad;

class VD_asysadTest {

	private VD_asysad vd;
	private D_asysad doc;

	@BeforeEach
	void setUp() {
		Server.reset();
	}

	@AfterEach
	void tearDown() throws Exception {
		if (vd != null)
			SwingUtilities.invokeAndWait(vd::dispose);
	}

	private void open(String operation, so.kernel.core.DataSet keys) throws Exception {
		vd = (VD_asysad) DesktopMain.sharedInstance().openDocument("un.broker.asysad.D_asysad", operation, keys);
		doc = (D_asysad) vd.getDocument();
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void opensNewDeclaration() throws Exception {
		open("New", null);
		assertTrue(vd.getForm("S.A.D.").getVisualPageAt(0) instanceof VP_Gsg);
		assertEquals(1, ((KNumberedSubDataSet) doc.ds("ITM")).countDocuments());
	}
}
