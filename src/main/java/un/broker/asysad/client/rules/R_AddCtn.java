/*
 * A rule that checks the container entry held in TEM.CTN and then writes it into the CTN table. A
 * new row is created for the add event; otherwise the row is the one whose rank is the event
 * source. apply picks the identifier, runs check and either shows the first error in a dialog and
 * consumes the event, or calls addToTable and clears every TEM.CTN field. check works in a fixed
 * order: mandatory fields, field error messages, duplicate container per item, update-mode
 * propagation to rows, and item-number range.
 */
package un.broker.asysad.client.rules;

import java.util.Enumeration;

import javax.swing.JOptionPane;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.Message;
import so.kernel.core.MessageDestination;
import so.kernel.core.Rule;
import so.kernel.core.SubDataSet;
import so.swing.KOptionPane;

import un.broker.asysad.DS_Ctn;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VP_Ctn;
import un.kernel.core.rules.KR_DataMandatory;

public class R_AddCtn extends Rule
{	
	D_asysad doc;
	VD_asysad vd;
	
    /** informations to register process error */
	private class CheckError implements DataSet.RunnableOnData{
		
		/**
		 * Holds the text of a message matched to a field in error; it stays null if none is
		 * matched.
		 */
		private Object message;

		public void applyAfterTree(Data data){}
		public void applyBeforeTree(Data data){
			if (data instanceof DataField && data.getErrorStatus()==Data.ERROR) {
				// cpt walks the destinations in step with the messages enumeration, so message N
				// is paired with destination N.
				int cpt=0;
				java.util.Enumeration enume = vd.getDocument().getMessageContainer().getMessages();
				while (enume.hasMoreElements()){
					Message msg = (Message)enume.nextElement();
					MessageDestination msg_dest = vd.getDocument().getMessageContainer().getMessageDestinationAt(cpt);
					// A message belongs to this field when its destination's shadow source is the
					// field object itself.
					if (msg_dest.getShadowSource()==data) {
						message=msg.getMessage();
						return;
					}
					cpt++;
				}
			}
		}
		/**
		 * Returns false once a message has been captured.
		 */
		public boolean check(Data data){
			return message==null;
		}
	}
	
	/**
	 * Looks up the translation of property in the "un.asybrk" message bundle.
	 */
	public static String lng(String property){
        return IntlObj.createMessage("un.asybrk", property);
	}
		
	public R_AddCtn(D_asysad doc, VD_asysad vd)
	{
		this.doc = doc;
		this.vd = vd;		
	}
	
	public void addToTable(KernelEvent e){
	
		// In update mode the event source is an Integer holding the rank of the row to overwrite.
		boolean addMode=e.getID()==VP_Ctn.EVT_ADD;
		
		KNumberedSubDataSet ctn_sds = (KNumberedSubDataSet) doc.ds("CTN");
		KNumberedSubDocument sub_ctn = addMode? ctn_sds.createSubDocument() : ctn_sds.at(((Integer)e.getSource()).intValue());
		DataSet sub_doc = sub_ctn.ds("normal");
		
		VP_Ctn vp=(VP_Ctn)vd.getSelectedForm().getSelectedPage();
		
		// An identifier chosen in the page's combo box wins over the one typed into TEM.CTN.IDT.
		if(vp.getFld_CtnIdt2().getSelectedItem() != null) {
			sub_doc.de("IDT").tryToSetContent(vp.getFld_CtnIdt2().getSelectedItem().toString());
		}else
		    sub_doc.de("IDT").tryToSetContent(doc.ds("TEM").ds("CTN").de("IDT").getContentString());
		
		// If any of FUL, TYP or WTC is empty, all three are refilled from an existing row with the
		// same identifier before being copied.
		if(doc.ds("TEM").ds("CTN").de("FUL").getString("").equals("") ||
	        (doc.ds("TEM").ds("CTN").de("TYP").getString("").equals("") ||
	        (doc.ds("TEM").ds("CTN").de("WTC").getString("").equals("")))){

			SubDataSet sds_ctn = (SubDataSet) doc.ds("CTN");
			findCtnInList(sds_ctn,doc.ds("TEM").ds("CTN"));
		}
	    
	    sub_doc.ds("ITM").de("NBR").tryToSetContent(doc.ds("TEM").ds("CTN").de("ITN").getContentInteger());
	    sub_doc.de("FUL").tryToSetContent(doc.ds("TEM").ds("CTN").de("FUL").getContentString());
		sub_doc.de("TYP").tryToSetContent(doc.ds("TEM").ds("CTN").de("TYP").getContentString());
		// WTC is skipped when its content is null, so an updated row then keeps the WTC it already
		// had.
		if(doc.ds("TEM").ds("CTN").de("WTC").getContent() != null && doc.ds("TEM").ds("CTN").de("WTC").getContent() != "")
			sub_doc.de("WTC").tryToSetContent(doc.ds("TEM").ds("CTN").de("WTC").getContent());
		sub_doc.de("GDS").tryToSetContent(doc.ds("TEM").ds("CTN").de("GDS").getContentString());
		sub_doc.ds("PKG").de("TYP").tryToSetContent(doc.ds("TEM").ds("CTN").ds("PKG").de("TYP").getContentString());
		sub_doc.ds("PKG").de("NBR").tryToSetContent(doc.ds("TEM").ds("CTN").ds("PKG").de("NBR").getContent());
		sub_doc.ds("PKG").de("WGT").tryToSetContent(doc.ds("TEM").ds("CTN").ds("PKG").de("WGT").getContent());

		// Only a new row is appended; an updated row is edited in place.
		if(addMode){
			ctn_sds.addDocument(sub_ctn);
		}

	}
	
	
	public void apply(KernelEvent e){
        DataSet tmp_ctn = doc.ds("TEM").ds("CTN");
		SubDataSet sds_ctn = (SubDataSet) doc.ds("CTN");
		
		VP_Ctn vp=(VP_Ctn)vd.getSelectedForm().getSelectedPage();

		// IDT1 is used only when no combo item is selected.
		if(vp.getFld_CtnIdt2().getSelectedItem() != null) {
			tmp_ctn.de("IDT").tryToSetContent(vp.getFld_CtnIdt2().getSelectedItem().toString());
		} else if(tmp_ctn.de("IDT1").getContent() != null)
			tmp_ctn.de("IDT").tryToSetContent(tmp_ctn.de("IDT1").getContent());
		
        Object message = check(sds_ctn,tmp_ctn, e);
        
        if(message != null){
			KOptionPane.showConfirmDialog
            (DesktopMain.sharedInstance(),
            message,
            lng("Container incorrect"),
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.ERROR_MESSAGE
            );
            // Consuming the event keeps the entry in TEM.CTN so the user can correct it.
            e.consume();
            return;
        }
        else {
            addToTable(e);
	    	
        	// The combo and the template fields are cleared only after a successful write, ready
        	// for the next entry.
        	vp.getFld_CtnIdt2().removeAllItems();
        	doc.ds("TEM").ds("CTN").de("IDT1").tryToSetContentNull();
    		doc.ds("TEM").ds("CTN").de("ITN").tryToSetContentNull();
    		doc.ds("TEM").ds("CTN").de("IDT").tryToSetContentNull();
    		doc.ds("TEM").ds("CTN").de("TYP").tryToSetContentNull();
    		doc.ds("TEM").ds("CTN").de("FUL").tryToSetContentNull();
    		doc.ds("TEM").ds("CTN").de("WTC").tryToSetContentNull();
    		doc.ds("TEM").ds("CTN").de("GDS").tryToSetContentNull();	
    		doc.ds("TEM").ds("CTN").ds("PKG").de("TYP").tryToSetContentNull();
    		doc.ds("TEM").ds("CTN").ds("PKG").de("NBR").tryToSetContentNull();
    		doc.ds("TEM").ds("CTN").ds("PKG").de("WGT").tryToSetContentNull();    
    		vp.setUpdateMode(false);
        }

	}
	
	protected Object check(SubDataSet sds_ctn, DataSet tmp_ctn, KernelEvent e){
	        
    	// Each mandatory check runs only while no message exists, so the first missing field in
    	// the order ITN, IDT, TYP, PKG.NBR, PKG.WGT is reported.
    	Object message = getMandatoryMessage(tmp_ctn.de("ITN"));
    	
    	if (message == null) {
    		message = getMandatoryMessage(tmp_ctn.de("IDT"));
    	}  	
    	if (message == null) {
    		message = getMandatoryMessage(tmp_ctn.de("TYP"));
    	}  
    	if (message == null) {
    		message = getMandatoryMessage(tmp_ctn.ds("PKG").de("NBR"));
    	} 
    	if (message == null) {
    		message = getMandatoryMessage(tmp_ctn.ds("PKG").de("WGT"));
    	} 
    	if(message == null) {  
			CheckError chk_error = new CheckError();
			tmp_ctn.doDownwards(chk_error);
			message = chk_error.message;		
    	}
    
    	if(message == null) { 
    
			// Boxed as Long so equals can compare it with each row's item number read through
			// getLong(0L).
			Object ctn_itn = tmp_ctn.de("ITN").getLong(0L);
			
			boolean addMode = e.getID()==VP_Ctn.EVT_ADD;
		
			// rankBeingUpdated is -1 in add mode, a value the update-mode comparison below never
			// uses.
			int rankBeingUpdated=addMode? -1 : ((Integer)e.getSource()).intValue();
		
			// check whether the same container already exists for the same item
			java.util.Enumeration enume = sds_ctn.getAllElements();
			while (enume.hasMoreElements()) {	
				DataSet bol_ctn = (DataSet) enume.nextElement();
				DataSet ctn = ((DS_Ctn)bol_ctn).ds("normal");
				
				VP_Ctn vp=(VP_Ctn)vd.getSelectedForm().getSelectedPage();
				
				
				// With a combo selection, every row is compared, the one being updated included.
				if(vp.getFld_CtnIdt2().getSelectedItem() != null) {

					if (vp.getFld_CtnIdt2().getSelectedItem().toString().equals(ctn.de("IDT").getContent()) && ctn_itn.equals(ctn.ds("ITM").de("NBR").getLong(0L))) {
						message = lng("This container already exists in the list");
						break;
					}			
				}else {
			
			
					// Without a selection, the row being updated is skipped; editing rank 2 of
					// three rows compares only ranks 1 and 3.
					if (addMode || (!addMode && rankBeingUpdated!=bol_ctn.ds("keys").de("RNK").getInt())) {
						if (tmp_ctn.de("IDT1").getContent().equals(ctn.de("IDT").getContent()) && ctn_itn.equals(ctn.ds("ITM").de("NBR").getLong(0L))) {
							message = lng("This container already exists in the list");
							break;
						}
					}	
				}
			}
			
			Enumeration enume1 = sds_ctn.getAllElements();
			while (enume1.hasMoreElements()) {	
				DataSet bol_ctn = (DataSet) enume1.nextElement();
				bol_ctn = ((DS_Ctn)bol_ctn).ds("normal");
				
				VP_Ctn vp=(VP_Ctn)vd.getSelectedForm().getSelectedPage();
				
				// In update mode, each row whose IDT equals IDT1 receives the new TYP, FUL and
				// WTC, so all rows for that container stay alike.
				if (!addMode){
	
					if (tmp_ctn.de("TYP").getString("").equals("") ||
						(bol_ctn.de("IDT").getString("").equals(""))) {
						message = lng("Container reference cannot be empty");
					}

					if (tmp_ctn.de("IDT1").getContent().equals(bol_ctn.de("IDT").getContent())) {								
						bol_ctn.de("TYP").tryToSetContent(tmp_ctn.de("TYP").getContent());
						bol_ctn.de("FUL").tryToSetContent(tmp_ctn.de("FUL").getContent());
						bol_ctn.de("WTC").tryToSetContent(tmp_ctn.de("WTC").getContent());
					}
				}
					
			}
		}
		
		// Reached only after ITN has passed the mandatory check; with three items, an ITN of 0 or
		// 4 yields "Item does not exist".
		if(message == null) {
			// check that the referenced item exists
			Integer tot_itm = ((KNumberedSubDataSet) doc.ds("ITM")).countDocuments();
			Integer ctn_itn = tmp_ctn.de("ITN").getContentInteger();
			if (ctn_itn.intValue() > tot_itm.intValue() || ctn_itn.intValue() <= 0) {
				message = lng("Item does not exist");
			}
		}
		return message;						
	}
	
	/**
	 * Copies TYP, FUL and WTC from the first CTN row whose IDT equals IDT1; the break keeps later
	 * matches from overriding it.
	 */
	private void findCtnInList(SubDataSet sds_ctn, DataSet tmp_ctn) {
		java.util.Enumeration enume = sds_ctn.getAllElements();
		while (enume.hasMoreElements()) {	
			DataSet bol_ctn = (DataSet) enume.nextElement();
			bol_ctn = ((DS_Ctn)bol_ctn).ds("normal");
			
			// Both sides default to "", so an empty IDT1 matches a row whose IDT is also empty.
			if(tmp_ctn.de("IDT1").getString("").equals(bol_ctn.de("IDT").getString(""))){
				tmp_ctn.de("TYP").tryToSetContent(bol_ctn.de("TYP").getContent());
				tmp_ctn.de("FUL").tryToSetContent(bol_ctn.de("FUL").getContent());
				tmp_ctn.de("WTC").tryToSetContent(bol_ctn.de("WTC").getContent());
				break;
			}			
		}
		
	}
	
	/**
	 * @param df applicable to DataField
	 * @return The message to propose in order to have the user to solve the reported 
	 * mandatory field problem		
	 */	
	protected String getMandatoryMessage(DataField df){
		String message = null;
		if (df.getContent()==null)
		{
            Object name = df.getHumanName();
            // Falls back to the internal field name when no human-readable name is set.
            if(name == null)
                name = df.getName();
			message = KR_DataMandatory.lng(name).getTranslation();            
		}
		return message;
	}
}
