/*
 * Removes the selected previous-document row from the declaration's INT list, along with the
 * declaration item linked to it. apply finds the INT entry whose eight key values match the event
 * source and deletes it. It then clears TEM/ART, calls deleteRelatedItem, sets the ARC values of
 * the later entries and re-sums the declaration. deleteRelatedItem takes one of two paths
 * depending on configuration. With three items per page it deletes a single item or the whole
 * page; otherwise deleteItemAndPage deletes the item attached to the page. Afterwards it rewrites
 * the item count and form count in PTY.
 */
package un.broker.asysad.client.rules;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KVisualFormWithNumberedPages;
import so.kernel.client.KVisualPage;
import so.kernel.client.PleaseWait;
import so.kernel.client.VisualForm;
import so.kernel.client.VisualPage;
import so.kernel.client.elf.ElfVisualPage;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;
import so.swing.KOptionPane;

import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.globalConfig.util.GlobalConfigUtilities;

/**
* Objects of class R_DelPrvDocWO allows the deleting of PreviousDocumentWith option
*/

public class R_DelPrvDocWO extends Rule {
	
	
	D_asysad doc;
	/**
	 * deleteRelatedItem acts only when the event's data is the document held by this visual
	 * document.
	 */
	private final VD_asysad vd;

	public R_DelPrvDocWO(D_asysad doc, VD_asysad vd){
		this.doc=doc;
		this.vd = vd;
	  }

/**
* Rule that allow the deleting of PreviousDocumentWith option
*/
	public void apply(KernelEvent e){
		// The event source must be an Object[] holding, by index: 0 office code, 1 year, 2
		// registration series, 3 registration number, 4 item, 5 HS code, 6 national precision, 7
		// origin country.
		Object[] lineRef =  (Object[]) e.getSource();
		String cuo   =  (String)lineRef[0];
		Integer year   = (Integer)lineRef[1];
		String regSer  =  (String)lineRef[2];
		Integer regNbr  = (Integer)lineRef[3];
		String hsCode =(String)lineRef[5];
		String natPrec=(String)lineRef[6];
		Integer prvItm=(Integer)lineRef[4];
		String origin= (String)lineRef[7];
		
		// Both stay 0 when no INT entry matches, and 0 is then passed on to the deletion and
		// renumbering below.
		int rnk=0;
		int curRnk=0;
		// Find the previous document matching the selected row
		KNumberedSubDataSet prvDocWO_sds= (KNumberedSubDataSet)  doc.ds("INT");
		int tot_sds=prvDocWO_sds.countDocuments();
        // Sub-documents are ranked from 1, hence at(i+1); when several entries match, the last one
        // found sets rnk and curRnk.
        for (int i=0;i<tot_sds;i++)
        {
        	DataSet prvDoc=prvDocWO_sds.at(i+1).ds("normal");
        	String cuoT=prvDoc.ds("IDE").ds("CUO").de("COD").getString("");
        	int yearT=prvDoc.ds("IDE").ds("REG").de("DAT").getInt(0);
        	String regSerT=prvDoc.ds("IDE").ds("REG").de("SER").getString("");
        	int regNbrT=prvDoc.ds("IDE").ds("REG").de("NBR").getInt(0);
        	String hsCodeT=prvDoc.ds("TAR").ds("HSC").de("NB1").getString("");
        	String natPrecT=prvDoc.ds("TAR").ds("HSC").de("NB2").getString("");
        	int prvItmT=prvDoc.ds("TAR").ds("HSC").de("ART").getInt(0);
        	String originT=prvDoc.ds("GDS").ds("ORG").de("CTY").getString("");
        	// ARC holds the rank of the linked item; it is used to delete that item.
        	int curItmT=prvDoc.de("ARC").getInt(0);
        	// year, regNbr and prvItm are Integer and are unboxed for these comparisons, so a null
        	// in those slots of lineRef throws a NullPointerException.
        	if (cuoT.equals(cuo) && year==yearT && regSer.equals(regSerT) && regNbr==regNbrT && hsCode.equals(hsCodeT)&& natPrec.equals(natPrecT) && prvItm==prvItmT && origin.equals(originT)) 
        	{
        		// It is the selected row
        		rnk=prvDocWO_sds.at(i+1).ds("keys").de("RNK").getInt(0);
        		curRnk=curItmT;
        	}
        }
        // delete the previous doc
        prvDocWO_sds.deleteDocument(rnk);
        // Delete"PreviousDocument with option" in temporary data set
        doc.ds("TEM").de("ART").tryToSetContent(null);
        // The INT entry is deleted before the item, and the count tot_sds taken before the
        // deletion is passed to the renumbering.
        deleteRelatedItem(e,curRnk);
        // Renumber subsequent prev docs: start from the rnk
        reNumberItemsInt(tot_sds, rnk, prvDocWO_sds);
        // Recalculate the declaration
        R_AddPreviousDocument  fillSad = new R_AddPreviousDocument(doc);
        fillSad.sumDeclaration(doc);	
      
	}

	/**
	 * Method that deletes the item associated to the previous document
	 * and updates the item and form totals. This can happen in 2 ways, either by deleting the whole page,
	 * or deleting a single item 
	 * @param e
	 * @param rnk
	 */
	
	public void deleteRelatedItem(KernelEvent e,Integer rnk){
		// The document comes from the event data, while the INT lookup in apply used the doc
		// field; the check below ties the data to vd.
		D_asysad sad =(D_asysad) e.getData();
		if (sad != vd.getDocument()){
			System.out.println("The rule has been added to the document that is not attached to given skin");
			return;
		}
		// get the page of the form that holds the item (one item on the first page)
 		VisualForm vf = vd.getForm(lng("S.A.D."));
 		// Page index is (rnk + n - 2) / n with n items per page; for n = 3, rank 1 gives page 0,
 		// ranks 2 to 4 give page 1 and rank 5 gives page 2.
 		ElfVisualPage vp= (ElfVisualPage) vf.getVisualPageAt(Math.max(0, (rnk + DS_Itm.getNbrOfItemsInPage() - 2) / DS_Itm.getNbrOfItemsInPage()));
 		// get the associated item
 		KNumberedSubDataSet itmVector = (KNumberedSubDataSet) doc.ds("ITM");
		DS_Itm itm = (DS_Itm)itmVector.at(rnk);

        if (itm==null)
       {
     	  //nothing to do
     	  return;
       }
        
		// Only the exact value "Y" (case ignored) selects the three-items-per-page path; any other
		// value, or none, uses deleteItemAndPage.
		boolean is3ItemPage= "Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"));
		
		if (is3ItemPage){
			System.out.println("R_DelPrvDocWO pageNumber: "+rnk);
			// Only event ID 11036 deletes a single item; every other event ID deletes the whole
			// page.
			boolean deletingWholePage =  !(e.getID() == 11036);
			// The last item of the page holding rnk: with 3 items per page, rnk 2 to 4 give 4.
			int lastItemOnPage=((rnk+1)/DS_Itm.getNbrOfItemsInPage()*DS_Itm.getNbrOfItemsInPage())+1;
			if (lastItemOnPage==0){
				lastItemOnPage+=1;
			}
			System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++R_DelPrvDocWO deletingWholePage: "+deletingWholePage);
			if (deletingWholePage){
			this.deleteWholePage(lastItemOnPage,itmVector,vp);
			}else{
			this.deleteSingleItem(rnk,itmVector,vp,true);
			}
			// Clears the config-checked flag on the last two item ranks, skipping rank 1; with 5
			// items left, items 5 and 4 are reset.
			int totItems=itmVector.countDocuments();
			if (totItems>1){
					for (int i = 0; i<2; i++){
						int idx =totItems - i;
						if (idx > 1){
						DS_Itm itm_ = (DS_Itm)itmVector.getDocument(idx);
					itm_.setAreConfigFieldsChecked(false);
						}
					}
			} 
		}
		else{
		System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++R_DelPrvDocWO deleteItemAndPage");
		deleteItemAndPage(vp, itmVector,sad);
		}
		// The item is still in place when nothing was deleted (the user answered No): the totals stay.
		if (itm.getRankOfDocument() == rnk)
			return;
		int totItems=itmVector.countDocuments();
		// If the item count has not moved from the stored total, the total is lowered by one;
		// otherwise the current count is stored.
		int oldTot = sad.ds("PTY").ds("NBR").de("ITM").getInt(0);
		if(totItems==oldTot){
		sad.ds("PTY").ds("NBR").de("ITM").setInteger(oldTot-1);
		}
		else{
		sad.ds("PTY").ds("NBR").de("ITM").setInteger(itmVector.countDocuments());
		}
		sad.ds("PTY").ds("NBR").de("ITM").changeOriginalContent();
		int itmTot = sad.ds("PTY").ds("NBR").de("ITM").getInt(0);
		// For example, 5 items give ceil(4 / 3) + 1 = 3 forms.
		int realFormTotal = calculateNbrFromTot(itmTot);
		sad.ds("PTY").ds("FRM").de("TOT").setInteger(realFormTotal);
		sad.ds("PTY").ds("FRM").de("TOT").changeOriginalContent();
		
		
		
	}

	 /**
	  * Sets ARC to its own rank for each sub-document from deletedRnk to tot_sds - 1; e.g. tot_sds
	  * 4 and deletedRnk 2 set ranks 2 and 3. Nothing happens when deletedRnk is at or past
	  * tot_sds.
	  */
	 public void reNumberItemsInt(Integer tot_sds,Integer deletedRnk,KNumberedSubDataSet prvDocWO_sds){
		 
		 int rem=tot_sds-deletedRnk;
	     if (rem<=0){
	    	 return;
	     }
	     else
	     {
	    	 for( int i=deletedRnk;i<tot_sds;i++){
	    		 prvDocWO_sds.at(i).de("ARC").tryToSetContent(i);
	    		
	    	 }
	     }
 }
	 /**
	  * The first form holds one item and each further form holds three, a fixed 3 rather than
	  * getNbrOfItemsInPage(); 1 item gives 1 form, 4 give 2, 0 gives 1.
	  */
	 private int calculateNbrFromTot(int itmTot){
		 return (new Double(Math.ceil(new Double(itmTot - 1) / 3.0 ))).intValue() + 1;
	}
	 
	 /**
	  * Deletes the item attached to the page after a Yes/No confirmation that shows the item's
	  * rank.
	  */
	 private void deleteItemAndPage(KVisualPage vp, KNumberedSubDataSet itmVector, Document sad){
			DS_Itm itm = (DS_Itm) vp.getAttachedDataSet();
			int itmNbr = itm.getRankOfDocument();
			MessageFormat formater=new MessageFormat(lng("Do you want to delete item #{0}?")); 
			int answer = KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),formater.format(new Object[]{new Integer(itmNbr)}),PleaseWait.lng("Confirmation"),KOptionPane.YES_NO_OPTION, KOptionPane.QUESTION_MESSAGE,null);
			// Yes is the confirming answer. Event 1028 is fired on the item and then on the
			// document. A data verify event on item 1's origin country then re-runs the rules bound to that
			// field.
			if (answer == KOptionPane.YES_OPTION){
				itm.fire(new KernelEvent(itm,1028));	
				sad.fire(new KernelEvent(itm,1028));
				DS_Itm itm1 = (DS_Itm) itmVector.at(1);
				itm1.ds("GDS").ds("ORG").de("CTY").fire(new KernelEvent(itm1.ds("normal").ds("GDS").ds("ORG").de("CTY"),KernelEventConstants.DATA_VERIFY));
			}
	 }
	
	/**
	 * With displayDialog false the item is deleted without asking; deleteWholePage uses that after
	 * its single confirmation.
	 */
	private void deleteSingleItem(int itemInFocus, KNumberedSubDataSet items, VisualPage vp
			, boolean displayDialog) {
		boolean userOk = true;
		if (displayDialog){
			// Rank -1 means no item has focus: with exactly one item, rank 1 is used and the
			// dialog still decides; otherwise a message is shown and nothing is deleted.
			if (itemInFocus == -1){
				int totalItems=items.countDocuments();
				if (totalItems != 1) {
					KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),
									lng("No item selected, please position the cursor on the relevant item"));
					userOk = false;
					return;
				} else {
					itemInFocus = 1;
					userOk = false;
				}
			}
			int userChoice = KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),
									MessageFormat.format(lng("Do you want to delete item #{0}"), itemInFocus),	PleaseWait.lng("Confirmation").intern(),KOptionPane.YES_NO_OPTION);
			userOk = (userChoice == KOptionPane.YES_OPTION);
		}
		if(userOk){
			DS_Itm itm = (DS_Itm)items.getDocument(itemInFocus);
			KVisualFormWithNumberedPages vfSad =
				(KVisualFormWithNumberedPages)vp.getVisualForm();
			VD_asysad vdSad = (VD_asysad) vfSad.getVisualDocument();
			if (displayDialog) {
				vdSad.setDeleteMode(VD_asysad.DeleteMode.DELETE_ITEM);
			}
			itm.getDocument().fire(new KernelEvent(itm, 1028));

			// For example, with 3 items per page, item 4 gives page 1 and item 5 gives page 2.
			final int pageNumber = (itemInFocus + 1) / DS_Itm.getNbrOfItemsInPage();
			// This braceless if covers the whole if/else below, so when displayDialog is false
			// nothing runs after the 1028 event.
			if(displayDialog)
			if (pageNumber == vfSad.countPagesAtTabbedPane() - 1) {
				vdSad.setAddPageNecessary(false);
				vdSad.doLinkSubDocToPage(itm, vp, pageNumber, vfSad, false);
				// On the last tab, the deleted item is unlinked from the page and the item at rank
				// 1 (page 0) or one past the current count is linked in its place, with page
				// adding disabled meanwhile.
				KNumberedSubDocument newItem = pageNumber == 0 ? items.at(1) : items.at(items.countDocuments() + 1);
				((DS_Itm)newItem).setAreConfigFieldsChecked(false);
				vdSad.doLinkSubDocToPage(newItem, vp, pageNumber, vfSad, true);
				vdSad.setAddPageNecessary(true);
				vdSad.reinitPageAndSisterPagesInOtherForms(vp, pageNumber);
			} else {
				System.out.println(items.countDocuments());
				if (vdSad.getDeleteMode() == VD_asysad.DeleteMode.DELETE_ITEM) {
					items.at(items.countDocuments() + 1);
				}
				System.out.println(items.countDocuments());
				// Pages after the affected one are refreshed on a separate thread, so this method
				// returns before the refresh completes.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						vdSad.refreshSubsequentPages(pageNumber + 1, vfSad);
					}
				};
				Thread invoker = new Thread(runnable);
				invoker.start();
			}
		}
	}
	
	/**
	 * Asks once, then deletes getNbrOfItemsInPage() items, counting down from lastItemOnPage.
	 */
	private void deleteWholePage(int lastItemOnPage, KNumberedSubDataSet items, VisualPage vp) {
		int maxNbrItemsOnPage = DS_Itm.getNbrOfItemsInPage();
		StringBuilder builder = new StringBuilder("");
		List<Integer> parameters = new ArrayList<Integer>();
		int idx = 0;
		// For 3 items per page and lastItemOnPage 4, the parameters are [3, 4, 3, 2] and the
		// pattern becomes "({1},{2} and {3})?" after the translated question, which uses {0} for
		// the count.
		for (parameters.add(maxNbrItemsOnPage); idx < maxNbrItemsOnPage - 1; idx++) {
			parameters.add(lastItemOnPage - idx);
			if (idx != 0) {
				builder.append(",");
			}
			builder.append("{").append(idx + 1).append("}");
		}
		parameters.add(lastItemOnPage - idx);
		builder.insert(0, "(").append(" ").append(lng("and").intern()).append(" {").append(++idx).append("})");
		final String msg = lng("Do you want to delete all {0} items on this page").intern();
		builder.insert(0, msg).append("?");
		MessageFormat format = new MessageFormat(builder.toString());
		if (KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), format.format(parameters.toArray()), PleaseWait.lng("Confirmation"), KOptionPane.YES_NO_OPTION) != KOptionPane.YES_OPTION)
			return;
		VisualForm vfSad = vp.getVisualForm();
			((VD_asysad) vfSad.getVisualDocument()).setDeleteMode(VD_asysad.DeleteMode.DELETE_PAGE);
		int i = lastItemOnPage;
		// Items are deleted from the highest rank downward, without a dialog for each; for
		// lastItemOnPage 4 that is 4, 3, then 2.
		for (int count = 0; count < maxNbrItemsOnPage; count++) {
			i = lastItemOnPage - count;
			deleteSingleItem(i, items, vp, false);
		}
		// As in deleteItemAndPage, a data verify event on item 1's origin country runs the rules
		// bound to that field.
		DS_Itm itm1 = (DS_Itm) items.at(1);
		itm1.ds("GDS").ds("ORG").de("CTY").fire(new KernelEvent(itm1.ds("normal").ds("GDS").ds("ORG").de("CTY"),KernelEventConstants.DATA_VERIFY));
	}
	/**
	 * Looks up the translated text for the key in the un.asybrk message set.
	 */
	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk",property);
	}
	 	

}
