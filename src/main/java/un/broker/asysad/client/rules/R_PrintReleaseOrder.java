/*
 * Guards the printing of a release order. When the send-preparation event carries operation 354,
 * apply runs a chain of server and local checks, and the first check that fails shows a dialog,
 * consumes the event and returns. The checks run in this order: event 20256 for other
 * administrations' lanes; event 20257 for unpaid post entries; event 3054 for an owner declarant
 * whose lane changed; the lane indicator or release flag; unpaid amounts when Client.Rel is
 * "true"; and event 8027 when the WIM module is enabled. When every check passes, a two-column
 * summary of the declaration is shown and kernel event 1123 is fired with the declaration's
 * instance key.
 */
package un.broker.asysad.client.rules;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.wimUtils.WimUtil;
import un.broker.sharedUtils.ServerDate;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_PrintReleaseOrder extends Rule {
   
	/**
	 * Only operation ID 354 is handled; any other operation reaches default and returns without
	 * touching the event.
	 */
	public void apply(KernelEvent e) {
		PrepareDocumentToSendEvent ev = (PrepareDocumentToSendEvent) e;
		int op = ev.getOperation().getID();

        switch(op) {   
        case 354:
			D_asysad doc = (D_asysad) ev.getDocument();			
			
        	DataSet source = (DataSet) e.getSource();
        	
        	
        	TransactionEvent te1 = doc.applyMiddleEvent(20256, doc); /** Server handling for 20256 */
        	// If event 20256 ends with an exception, this lane check is skipped and the rule
        	// continues. Only a result whose ERR is true blocks the print.
        	if (te1.getException() == null) {
        		
        		DataSet result = te1.getResult(); // ERR
        		// getBoolean(false) makes a missing ERR count as false, so only an explicit true
        		// stops the print.
        		if (result.de("ERR").getBoolean(false)) {
					KOptionPane.showMessageDialog(DesktopMain
							.sharedInstance(), lng("Operation not permitted. Some administrations selectivity lanes are not green"),
							"Other administration release pending",
							JOptionPane.ERROR_MESSAGE);
					e.consume();
					return;
				}
        	}
        	
        	
			/** get data CMP/EXP */
			String exp = doc.ds("CMP").ds("EXP").de("COD").getString("");

			/** get data CMP/CON */
			String con = doc.ds("CMP").ds("CON").de("COD").getString("");
			/** Rule name:R_PrintReleaseOrder Check post entry pending */
			if (!exp.equals("") || !con.equals("")) {

				// Event 20257 is sent only when the exporter or consignee code is non-empty. With
				// both codes empty, the post-entry check is skipped.
				TransactionEvent te2 = doc.applyMiddleEvent(20257, doc);
				if (te2.getException() == null) {

					BigDecimal amtTBP = BigDecimal.ZERO;
					DataSet result2 = te2.getResult();
					
					// NBR must be present, have content and be above zero to block. A missing or
					// zero count lets the print continue, as does a failed event 20257.
					if(result2 != null && result2.de("NBR") != null && result2.de("NBR").getContent() != null){
						if (result2.de("NBR").getInt(0) > 0) {
							amtTBP = result2.de("AMT").getBigDecimal();
							String str;
								// Example: NBR 1 gives "1 post entry", and NBR 3 gives "3 post
								// entries".
								if(result2.de("NBR").getInt(0)==1){
									str = " post entry";
								}else{
									str = " post entries";
								}
							// The last two characters of LST are cut off before the list is
							// appended below the message text.
							String sadLst = result2.de("LST").getContentString();
							KOptionPane.showMessageDialog(DesktopMain
									.sharedInstance(), lng("Release has been blocked due to "
									+result2.de("NBR").getInt()+str
									+" pending payment as listed below, totaling $"+amtTBP
									+ ". Please advise importer to settle payments.\n"
									+sadLst.substring(0,sadLst.length()-2)),
									"Post entry payment pending",
									JOptionPane.ERROR_MESSAGE);
							e.consume();
							return;
						}
					}
				}
			}
				
			/** Server handling for 3054, get Owner declaration*/
				TransactionEvent te_own = doc.applyMiddleEvent(3054,
						new DataSet());
				DataSet result = te_own.getResult();
				// Event 3054 is sent with an empty DataSet. Only a non-null result is checked
				// here, and its exception is not inspected.
				if (result != null) {
					String owner = result.de("Owner declarant").getString("")
							.trim();					
					// Blocks when an owner declarant is returned, the current colour DSC is
					// "Green" or "Blue", and the original colour ORG is neither of these. For
					// example, DSC "Green" with ORG "Yellow" blocks, while DSC "Green" with ORG
					// "Blue" passes.
					if (!"".equals(owner) && (doc.ds("PTY").ds("COL").de("DSC").getString("").equals("Green")
							|| doc.ds("PTY").ds("COL").de("DSC").getString("").equals("Blue")) && ( !(doc.ds("PTY").ds("COL").de("ORG").getString("").equals("Green") || doc.ds("PTY").ds("COL").de("ORG").getString("").equals("Blue")))) {
						KOptionPane.showMessageDialog(DesktopMain
								.sharedInstance(), lng("You are not allow to print release order for this declaration."),
									lng("Print release not allowed"),
								JOptionPane.ERROR_MESSAGE);
						e.consume();
						return;
					}
				}
			/** Server handling for 330, get selectivity information */
			
			// apply the 330 middle event
			TransactionEvent te = doc.applyMiddleEvent( 330, source);
			
			boolean flgSelectivityAfterAssessment = false;
			// The flags are copied onto the document only when event 330 succeeds with a result.
			// Otherwise the document keeps its existing FLGSELAFTASS and FLGGSEL values.
			if ( te.getException() == null && te.getResult() != null){
				flgSelectivityAfterAssessment = te.getResult().de("FLGSELAFTASS").getBoolean();
				doc.de("FLGSELAFTASS").tryToSetContent(flgSelectivityAfterAssessment);
				doc.de("FLGGSEL").tryToSetContent(te.getResult().de("FLGGSEL").getBoolean());
			}

			// Passes when the trimmed indicator IND is "0", "1", "9" or empty, or when RLS/FLG is
			// "1". Any other indicator, such as "2", blocks with the Green or Blue lane message.
			if(		doc.ds("PTY").ds("COL").de("IND").getString("").trim().equals("0") ||
					doc.ds("PTY").ds("COL").de("IND").getString("").trim().equals("1") ||
					doc.ds("PTY").ds("COL").de("IND").getString("").trim().equals("9") ||
					doc.ds("PTY").ds("COL").de("IND").getString("").trim().equals("") || doc.ds("RLS").de("FLG").getString("").trim().equals("1") )
			{
				// do nothing
			}
			else{
				String message = lng("You are not allowed to perform this operation!")+"\n"
						 +lng("The declaration needs to be in Green or Blue lane.");
				
				KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), message);
				e.consume();
				return;
			}
			

			// Payment is checked only when the global property Client.Rel is exactly "true" and
			// the declaration has no receipt number.
			if("true".equals(GlobalConfigUtilities.getProperty(doc, "Client.Rel"))){
				if(doc.ds("IDE").ds("RCP").de("NBR").getString("").trim().equals("")){
					
					// An empty, negative or zero amount passes; a positive amount with no FIN/ACC
					// blocks the release.
					if(!doc.ds("FIN").ds("AMT").de("TBP").getString("").startsWith("-") && doc.ds("FIN").ds("AMT").de("TBP").getDouble(0)!= 0){
						if(doc.ds("FIN").de("ACC").getString("").trim().equals("")){
							String message = lng("You are not allowed to perform this operation!")+"\n"
									 +lng("The declaration has to be paid.");
							KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), message);
							e.consume();
							return;
						}
					}
				}	
			}
			
			
			
			String wimEnabled = GlobalConfigUtilities.getProperty("Client.un.asywim.module.enabled"); 
		    // Runs when Client.un.asywim.module.enabled equals "Y" in any letter case.
		    // WimUtil.checkInwardBeforeRelease then decides whether event 8027 is sent at all.
		    if("Y".equalsIgnoreCase(wimEnabled)){
		    	
		    	boolean checkBeforeRelease = WimUtil.checkInwardBeforeRelease(doc);
		    	if(checkBeforeRelease){
		    		System.out.println("********* we check release for inward inventory doc - suspense procedure");
				
					DataSet resultWim = null;
					DataSet sourceWim = new DataSet();				
					
					TransactionEvent teWim = doc.applyMiddleEvent(8027, sourceWim);				
					if(teWim.getException() == null && teWim.getResult() != null){
						resultWim = teWim.getResult();				
					}
					
					// A non-empty WIM_MSG from event 8027 is shown as is and blocks the release. If the
					// call fails, this check is skipped, as the checks above are.
					if(resultWim != null && resultWim.de("WIM_MSG") != null && resultWim.de("WIM_MSG").getContent() != null && !"".equals(resultWim.de("WIM_MSG").getString(""))){				
						String message = resultWim.de("WIM_MSG").getString("");				
						KOptionPane.showMessageDialog(DesktopMain.sharedInstance() , message);
						e.consume();
						return;
					}
		    	}
		    	else
		    	{
		    		System.out.println("********* we do not check release for inward inventory doc - suspense procedure");
		    	}
				
		    }
			
			// Past this point every check has passed. The rest builds a summary with captions in
			// column 0 and values in column 1, one row per gridy.
			GridBagLayout gridbag = new GridBagLayout();
			JPanel addPanel = new JPanel(gridbag);
			addPanel.setSize(600, 500);
			// The single constraints object c is reused for every label.
			// GridBagLayout.setConstraints stores a copy, so later changes to gridx and gridy do
			// not move labels already set.
			GridBagConstraints c = new GridBagConstraints();
			
			c.insets = new Insets(10, 10, 10, 10);
			c.anchor = GridBagConstraints.WEST;
			c.gridy = 0;
		
			/** Party - Customs Office */
			c.gridx = 0;
			JLabel label0a = new JLabel(lng("Office"),JLabel.LEFT);	
			gridbag.setConstraints(label0a, c);
			c.gridx = 1;
			String offKeys = doc.ds("IDE").ds("CUO").de("COD").getString("").trim()+"    "+
					   		 doc.ds("IDE").ds("CUO").de("NAM").getString("").trim(); 
			JLabel label0b = new JLabel(offKeys,JLabel.LEFT);
			gridbag.setConstraints(label0b, c);
			addPanel.add(label0a);
			addPanel.add(label0b);

			/** SAD & PROCEDURE */
			c.gridy++;
			c.gridx = 0;
			JLabel label0c = new JLabel(lng("Declaration Type"),JLabel.LEFT);
			gridbag.setConstraints(label0c, c);			
			c.gridx = 1;
			String sadKeys = doc.ds("IDE").ds("TYP").de("SAD").getString("").trim()+"  "+
				 		 	 doc.ds("IDE").ds("TYP").de("PRC").getString("").trim();		 	 
			JLabel label0d = new JLabel(sadKeys,JLabel.LEFT);
			gridbag.setConstraints(label0d, c);
			addPanel.add(label0c);
			addPanel.add(label0d);
			
			/** DEC - Declarant */
			c.gridy++;
			c.gridx = 0;
			JLabel label1a = new JLabel(lng("Declarant"),JLabel.LEFT);
			gridbag.setConstraints(label1a, c);		
			c.gridx = 1;
			
			//Declarant name may span several lines; only the first line is shown
			String dec_name = doc.ds("DEC").de("NAM").getString("").trim();								
			// Example: "ACME LTD\nPORT ROAD" shows as "ACME LTD" after the code. An empty name
			// shows only the declarant code.
			int index_n = dec_name.indexOf("\n");
			String declaKeys;
			if(dec_name != null && !dec_name.equals("")){
				declaKeys  = doc.ds("DEC").de("COD").getString("").trim()+"    "+
					  		 (index_n != -1 ? dec_name.substring(0,index_n) : dec_name);
			}else{							
				declaKeys  = doc.ds("DEC").de("COD").getString("").trim();
			}
			JLabel label1b = new JLabel(declaKeys,JLabel.LEFT);
			gridbag.setConstraints(label1b, c);
			addPanel.add(label1a);
			addPanel.add(label1b);
			
			/** DEC - Declarant reference*/	   
			c.gridy++;
			c.gridx = 0;
			JLabel label1c = new JLabel(lng("Declarant reference"),JLabel.LEFT);
			gridbag.setConstraints(label1c, c);
			c.gridx = 1;
			String decKeys = doc.ds("DEC").ds("REF").de("YER").getString("").trim()+"  "+
					 		 doc.ds("DEC").ds("REF").de("NBR").getString("").trim();
							
			JLabel label1d = new JLabel(decKeys,JLabel.LEFT); 
			gridbag.setConstraints(label1d, c);
			addPanel.add(label1c);
			addPanel.add(label1d);
			
			/** IDE - Customs reference */
			c.gridy++;
			c.gridx = 0;
			JLabel label2a = new JLabel(lng("Customs reference"),JLabel.LEFT);
			gridbag.setConstraints(label2a, c);
			c.gridx = 1;
				
			// formatDate yields only the year of the registration date, or "" when the date is
			// null. The row therefore reads year, serial and number separated by two spaces.
			String cusKeys = formatDate((Date)doc.ds("IDE").ds("REG").de("DAT").getContent())+"  "+
					 		 doc.ds("IDE").ds("REG").de("SER").getString("").trim()+"  "+
					 		 doc.ds("IDE").ds("REG").de("NBR").getString("").trim();
			JLabel label2b = new JLabel(cusKeys,JLabel.LEFT);
			gridbag.setConstraints(label2b, c);		
			addPanel.add(label2a);
			addPanel.add(label2b);
			
			/** IDE - Assessment reference */		
			c.gridy++;
			c.gridx = 0;
			JLabel label3a = new JLabel(lng("Assessment reference"),JLabel.LEFT);
			gridbag.setConstraints(label3a, c);	
			c.gridx = 1;		
			String astKeys = formatDate((Date)doc.ds("IDE").ds("AST").de("DAT").getContent())+"  "+
			 				 doc.ds("IDE").ds("AST").de("SER").getString("").trim()+"  "+
			 				 doc.ds("IDE").ds("AST").de("NBR").getString("").trim();				
			JLabel label3b = new JLabel(astKeys,JLabel.LEFT);
			gridbag.setConstraints(label3b, c);
			addPanel.add(label3a);
			addPanel.add(label3b);
			
			/** PTY - Total number of Items*/
			c.gridy++;
			c.gridx = 0;
			JLabel label4a = new JLabel(lng("Total number of Items"),JLabel.LEFT);
			gridbag.setConstraints(label4a, c);	
			c.gridx = 1;	
			String itmKeys = doc.ds("PTY").ds("NBR").de("ITM").getString("").trim();
			JLabel label4b = new JLabel(itmKeys,JLabel.LEFT);
			gridbag.setConstraints(label4b, c);
			addPanel.add(label4a);
			addPanel.add(label4b);
			
			/** PTY - Total number of Packages */
			c.gridy++;
			c.gridx = 0;
			JLabel label5a = new JLabel(lng("Total number of Packages"),JLabel.LEFT);
			gridbag.setConstraints(label5a, c);	
			c.gridx = 1;	
			String pckKeys = doc.ds("PTY").ds("NBR").de("PCK").getString("").trim();
			JLabel label5b = new JLabel(pckKeys,JLabel.LEFT);
			gridbag.setConstraints(label5b, c);
			addPanel.add(label5a);
			addPanel.add(label5b);
			
			/** Release Order date */
			c.gridy++;
			c.gridx = 0;
			JLabel label6a = new JLabel(lng("Release Order date"),JLabel.LEFT);
			gridbag.setConstraints(label6a, c);	
			c.gridx = 1;			
			DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy   HH:mm");

			// The shown date is formatted from a ServerDate initialised with this document and
			// event, not from a new Date.
			ServerDate s_date = new ServerDate();
			s_date.initServerDate(doc, e);
						
			String datKeys = formatter.format(s_date);

			JLabel label6b = new JLabel(datKeys,JLabel.LEFT);
			gridbag.setConstraints(label6b, c);
			addPanel.add(label6a);
			addPanel.add(label6b);
						
			/** Blank line */
			c.gridy++;
			c.gridx = 0;
			// Space-only labels in both columns add an empty last row and give each column a
			// minimum width of that blank text.
			String blank = "                                                                      ";
			JLabel label00a = new JLabel(blank,JLabel.LEFT);
			gridbag.setConstraints(label00a, c);
			c.gridx = 1;
			JLabel label00b = new JLabel(blank,JLabel.LEFT);
			gridbag.setConstraints(label00b, c);
			addPanel.add(label00a);
			addPanel.add(label00b);
			
			ev.getResult();
			
			// Event 1123 below is fired only after this dialog call returns.
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),
				    addPanel,
				    lng("Release Order general information"),
				    JOptionPane.INFORMATION_MESSAGE);	
		
			
			// The source names the declaration's key and holds its value, by which a committed or
			// viewed declaration's release order is queried.
			DataSet key = new DataSet("instanceId");
			key.tryToSetContent(doc.getKeys().de("instanceId").getContent());
			// The event is fired on the declaration itself, and the break then ends the switch.
			doc.fire(new KernelEvent(key,1123));
				break;
		
		default:
			return;
		}
	  }

	/**
	 * Formats a date with the "yyyy" pattern, giving only its four-digit year. A null date gives
	 * "" rather than null, so callers can concatenate the result directly.
	 */
	public static String formatDate(Date d) {
		String dte = null;
		DateFormat formatter = new SimpleDateFormat("yyyy");
		if (d != null) {
			dte = formatter.format(d);
		}else{
			return "";
		}
		return dte;

	}
	/**
	 * Looks up a display text in the "un.asybrk" message bundle through IntlObj, keyed by the
	 * English text passed in.
	 */
	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
	
}
