/*
 * Validates licence attachments on every item of a declaration, only when the LICENCE
 * configuration flag is Y and the declaration was started with the New operation. For each
 * attachment that has an authority, it builds a request of licence reference, company code,
 * tariff, country and authority and sends it to the server. It then checks the licence expiry
 * against the WDE date, checks that the item quantity in the licence's unit matches the deductible
 * quantity, and checks that the licence balance covers the deductible quantities of all matching
 * items. Unit mismatches return from apply at once. Other failures end only the current item's
 * attachment loop or let checking continue.
 */
package un.broker.asysad.client.rules;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.swing.KOptionPane;

import un.broker.asysad.DS_Sup;
import un.broker.asysad.D_asysad;
import un.broker.asysad.sadUtil;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * Holds one D_asysad in doc. apply takes the event source as the declaration for the header fields
 * but walks items and company codes through doc.
 */
public class R_CheckImpLic extends Rule
{

    public R_CheckImpLic(D_asysad doc)
    {
        this.doc = doc;
    }

    /**
     * All problems are reported with setError or a dialog. Nothing is returned.
     */
    public void apply(KernelEvent e)
    {
        D_asysad sad = (D_asysad)e.getSource();
        // The rule does nothing unless the property is present and equals Y, ignoring case and
        // surrounding spaces.
        String licence = GlobalConfigUtilities.getProperty("Client.AW.DecStd.LICENCE");
        if(licence == null || !licence.trim().equalsIgnoreCase("Y"))
            return;
        if(!sad.getStartedOperation().equals("New"))
            return;
        // The WDE date is read once and compared with every licence's expiry date below.
        Date wde = (Date)sad.ds("PTY").de("WDE").getContent();
        String company = "";
        String ctyDest = sad.ds("GEN").ds("CTY").ds("DES").de("COD").getString("").trim();
        // sadFlow selects the company and country. With 1 it uses the consignee code and each
        // item's origin country. With 0 it uses the exporter code and the destination country. Any
        // other value leaves company empty and uses the destination country.
        int sadFlow = sadUtil.getSADFlow(doc);
        if(sadFlow == 1)
            company = doc.ds("CMP").ds("CON").de("COD").getString("").trim();
        if(sadFlow == 0)
            company = doc.ds("CMP").ds("EXP").de("COD").getString("").trim();
        KNumberedSubDataSet sds_itm = (KNumberedSubDataSet)doc.ds("ITM");
        KNumberedSubDocument itm = null;
        // Items are numbered from 1, so the loop runs up to countDocuments inclusive.
        for(int i = 1; i <= sds_itm.countDocuments(); i++)
        {
            System.out.println("Item number" + i);
            itm = sds_itm.at(i);
            // The balance is reset for each item and recomputed from each licence that is looked
            // up.
            BigDecimal balance = BigDecimal.ZERO;
            KNumberedSubDataSet atd_sds = (KNumberedSubDataSet)itm.ds("ATD").ds("DOC");
            int j = 1;
            // Walks the item's attached documents from 1. Apart from the returns, the exits are
            // the break when j passes the count and the breaks on lookup errors.
            do
            {
                if(j > atd_sds.countDocuments())
                    break;
                KNumberedSubDocument att = atd_sds.getDocument(j);
                // Attachments without an authority are skipped entirely.
                if(!isEmpty(att.de("AUT")))
                {
                    String licRef = att.de("REF").getString("").trim();
                    String authority = att.de("AUT").getString("").trim();
                    // A missing or zero deductible quantity is read as 0.0 and fails. The break
                    // then skips the item's remaining attachments.
                    if(itm.ds("LIC").ds("AMT").de("QTY").getDouble(0.0D) <= 0.0D && !authority.equals(""))
                    {
                        setError(itm.ds("LIC").ds("AMT").de("QTY"), lng("Deductible quantity required for item " + i), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                        break;
                    }
                    String hs1 = itm.ds("TAR").ds("HSC").de("NB1").getString("").trim();
                    String hs2 = itm.ds("TAR").ds("HSC").de("NB2").getString("").trim();
                    String itmOrg = "";
                    if(sadFlow == 1)
                        itmOrg = itm.ds("GDS").ds("ORG").de("CTY").getString("").trim();
                    else
                        itmOrg = ctyDest;
                    // Joins both HS parts, so 1234 and 5678 give 12345678. The result is used both
                    // in the lookup and in the matching key below.
                    String tariff = hs1.trim() + hs2.trim();
                    // The request dataset is segment LIC holding NBR, YER, CMP_COD, TAR, CTY and
                    // TYP. YER is added but never given content.
                    DataSet source = new DataSet();
                    DataSet lic = source.seg("LIC");
                    lic.add("NBR");
                    lic.add("YER");
                    lic.add("CMP_COD");
                    source.ds("LIC").de("NBR").tryToSetContent(licRef);
                    source.ds("LIC").de("CMP_COD").tryToSetContent(company);
                    lic.add("TAR").tryToSetContent(tariff);
                    lic.add("CTY").tryToSetContent(itmOrg);
                    lic.add("TYP").tryToSetContent(authority);
                    // Look up the licence on the server
                    TransactionEvent te = doc.applyMiddleEvent(0x18b04, source);
                    DataSet response = te.getResult();
                    // A null result shows a dialog and stops this item's attachments without
                    // marking any field.
                    if(response == null)
                    {
                        KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Licence does not exist"));
                        break;
                    }
                    // A missing normal segment means the licence was not found. The error is
                    // placed on the first HS code field.
                    DataSet result = response.ds("normal");
                    if(result == null)
                    {
                        setError(itm.ds("TAR").ds("HSC").de("NB1"), lng("License reference for item " + i + " (" + att.de("COD").getString("") + ")" + " not found on database"), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                        break;
                    }
                    // EXT_DAT is read from the response root, not from the normal segment. An
                    // expired licence reports an error, but checking continues.
                    Date expDate = (Date)response.de("EXT_DAT").getContent();
                    if(wde.after(expDate))
                        setError(itm.ds("TAR").ds("HSC").de("NB1"), lng("You have entered an expired licence!"), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                    // The balance is the beginning quantity minus the quantity out, with missing
                    // values taken as zero, for example 100 - 40 = 60.
                    balance = result.ds("LIC").de("QTY_BEG").getBigDecimal(BigDecimal.ZERO).subtract(result.ds("LIC").de("QTY_OUT").getBigDecimal(BigDecimal.ZERO));
                    System.out.println("Licence Balance: " + balance);
                    KNumberedSubDataSet sds_itm2 = (KNumberedSubDataSet)doc.ds("ITM");
                    KNumberedSubDocument itm2 = null;
                    BigDecimal ded_qty = BigDecimal.ZERO;
                    // Accumulates the deductible quantities of every item in the declaration whose
                    // attachment key matches this licence.
                    BigDecimal licRef1Total = BigDecimal.ZERO;
                    int p = 1;
                    // Scans all items again, including the current one, so quantities on other
                    // items that use the same licence count against the same balance.
                    do
                    {
                        if(p > sds_itm2.countDocuments())
                            break;
                        itm2 = sds_itm2.at(p);
                        KNumberedSubDataSet atd_sds2 = (KNumberedSubDataSet)itm2.ds("ATD").ds("DOC");
                        int q = 1;
                        do
                        {
                            if(q > atd_sds2.countDocuments())
                                break;
                            KNumberedSubDocument att2 = atd_sds2.getDocument(q);
                            String licAtdRef2 = att2.de("REF").getString("").trim();
                            String authority2 = att2.de("AUT").getString("").trim();
                            String licCod2 = "";
                            // Only attachments with the same authority are compared further.
                            if(authority2.equals(authority))
                            {
                                licCod2 = licAtdRef2;
                                // Both keys join reference, country, tariff and authority, so A1,
                                // GH, 12345678 and X give A1GH12345678X. For flows 0 and 1, the
                                // country on the second side is chosen the same way as itmOrg.
                                String licRef1 = licRef + itmOrg + tariff + authority;
                                String licRef2 = licCod2;
                                if(sadFlow == 0)
                                    licRef2 = licRef2 + ctyDest;
                                else
                                    licRef2 = licRef2 + itm2.ds("GDS").ds("ORG").de("CTY").getString("").trim();
                                licRef2 = licRef2 + itm2.ds("TAR").ds("HSC").de("NB1").getString("").trim() + itm2.ds("TAR").ds("HSC").de("NB2").getString("").trim() + authority2;
                                if(licRef1.equals(licRef2))
                                {
                                    // The supplementary units of the current item, not of itm2,
                                    // are checked against the licence unit.
                                    KNumberedSubDataSet sup_sds = (KNumberedSubDataSet)itm.ds("TAR").ds("SUP");
                                    // The licence unit ITM_UOM decides which quantity must equal
                                    // the deductible quantity: net weight for kgm, the first
                                    // supplementary unit for nmb, and for ltr the first
                                    // supplementary unit or, if its code is empty, the second.
                                    if(response.de("ITM_UOM").getString("").equalsIgnoreCase("kgm"))
                                    {
                                        // Compared by value, so a deductible quantity of 10.0 equals a
                                        // net weight of 10.00.
                                        if(itm.ds("LIC").ds("AMT").de("QTY").getBigDecimal(BigDecimal.ZERO).compareTo(itm.ds("VIT").ds("WGT").de("NET").getBigDecimal(BigDecimal.ZERO)) != 0)
                                        {
                                            setError(itm.ds("LIC").ds("AMT").de("QTY"), lng("LPCO was approved for " + response.de("ITM_UOM").getString("") + " but item " + i + " Net weight and Deductible quantity does not match..."), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                                            return;
                                        }
                                        // Truncated to two decimals, so 10.129 becomes 10.12.
                                        ded_qty = itm.ds("VIT").ds("WGT").de("NET").getBigDecimal().setScale(2, RoundingMode.DOWN);
                                    } else
                                    if(response.de("ITM_UOM").getString("").equalsIgnoreCase("nmb"))
                                    {
                                        // For NMB, the first supplementary unit must have a code
                                        // equal to the licence unit. An empty or different code
                                        // returns from apply and ends all checks.
                                        DS_Sup sup = (DS_Sup)sup_sds.at(1);
                                        if("".equals(sup.de("COD").getString("")))
                                        {
                                            setError(itm.ds("TAR").ds("HSC").de("NB1"), lng("LPCO was approved for " + response.de("ITM_UOM").getString("") + " but item " + i + " does not have a sup unit for NMB. Please see the ASYCUDA Administrator"), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                                            return;
                                        }
                                        if(!sup.de("COD").getString("").equalsIgnoreCase(response.de("ITM_UOM").getString("")))
                                        {
                                            setError(itm.ds("TAR").ds("HSC").de("NB1"), lng("LPCO was approved for " + response.de("ITM_UOM").getString("") + " but item " + i + " has " + sup.de("COD").getString("") + ". Please see the ASYCUDA Administrator"), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                                            return;
                                        }
                                        // The deductible and supplementary quantities must be
                                        // equal by value. Missing values count as zero.
                                        if(itm.ds("LIC").ds("AMT").de("QTY").getBigDecimal(BigDecimal.ZERO).compareTo(sup.de("QTY").getBigDecimal(BigDecimal.ZERO)) != 0)
                                        {
                                            setError(itm.ds("LIC").ds("AMT").de("QTY"), lng("LPCO was approved for " + response.de("ITM_UOM").getString("") + " but item " + i + " Supplimentary Quantity and Deductible quantity does not match."), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                                            return;
                                        }
                                        ded_qty = sup.de("QTY").getBigDecimal().setScale(2, RoundingMode.DOWN);
                                    } else
                                    if(response.de("ITM_UOM").getString("").equalsIgnoreCase("ltr"))
                                    {
                                        DS_Sup sup = (DS_Sup)sup_sds.at(1);
                                        // An empty code on the first supplementary unit sends the
                                        // check to the second unit below.
                                        String sup_uom = sup.de("COD").getString("");
                                        if(!"".equals(sup_uom))
                                        {
                                            if(sup_uom.equalsIgnoreCase("ltr"))
                                            {
                                                if(!sup_uom.equalsIgnoreCase(response.de("ITM_UOM").getString("")))
                                                {
                                                    setError(itm.ds("TAR").ds("HSC").de("NB1"), lng("LPCO was approved for " + response.de("ITM_UOM").getString("") + " but item " + i + " has " + sup_uom + ". Please see the ASYCUDA Administrator"), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                                                    return;
                                                }
                                                if(itm.ds("LIC").ds("AMT").de("QTY").getBigDecimal(BigDecimal.ZERO).compareTo(sup.de("QTY").getBigDecimal(BigDecimal.ZERO)) != 0)
                                                {
                                                    setError(itm.ds("LIC").ds("AMT").de("QTY"), lng("LPCO was approved for " + response.de("ITM_UOM").getString("") + " but item " + i + " Supplimentary Quantity and Deductible quantity does not match."), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                                                    return;
                                                }
                                                ded_qty = sup.de("QTY").getBigDecimal().setScale(2, RoundingMode.DOWN);
                                            }
                                        } else
                                        {
                                            // Falls back to the second supplementary unit. Its
                                            // code must be LTR and its quantity must equal the
                                            // deductible quantity.
                                            sup = (DS_Sup)sup_sds.at(2);
                                            sup_uom = sup.de("COD").getString("");
                                            if("".equals(sup_uom))
                                            {
                                                setError(itm.ds("TAR").ds("HSC").de("NB1"), lng("LPCO was approved for " + response.de("ITM_UOM").getString("") + " but item " + i + " does not have a sup unit for LTR. Please see the ASYCUDA Administrator"), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                                                return;
                                            }
                                            if(!sup_uom.equalsIgnoreCase("ltr"))
                                            {
                                                setError(itm.ds("TAR").ds("HSC").de("NB1"), lng("LPCO was approved for " + response.de("ITM_UOM").getString("") + " but item " + i + " does not have a sup unit for LTR. Please see the ASYCUDA Administrator"), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                                                return;
                                            }
                                            if(itm.ds("LIC").ds("AMT").de("QTY").getBigDecimal(BigDecimal.ZERO).compareTo(sup.de("QTY").getBigDecimal(BigDecimal.ZERO)) != 0)
                                            {
                                                setError(itm.ds("LIC").ds("AMT").de("QTY"), lng("LPCO was approved for " + response.de("ITM_UOM").getString("") + " but item " + i + " Supplimentary Quantity2 and Deductible quantity does not match."), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                                                return;
                                            }
                                            ded_qty = sup.de("QTY").getBigDecimal().setScale(2, RoundingMode.DOWN);
                                        }
                                    }
                                    // The amount added to the total is itm2's own deductible
                                    // quantity, read after the unit checks above.
                                    ded_qty = itm2.ds("LIC").ds("AMT").de("QTY").getBigDecimal();
                                    licRef1Total = licRef1Total.add(ded_qty);
                                }
                            }
                            // This runs after every attachment of every item, so the error appears
                            // once the running total exceeds the balance. With a balance of 60 and
                            // totals of 30 then 70, it is raised at 70, and it can be raised more
                            // than once.
                            int balanceComparison = balance.compareTo(licRef1Total);
                            if(balanceComparison < 0)
                                setError(itm.ds("TAR").ds("HSC").de("NB1"), lng("Amount available for " + authority + " licence/permit on item " + i + " is insufficient!!"), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
                            q++;
                        } while(true);
                        p++;
                    } while(true);
                }
                j++;
            } while(true);
        }

    }

    /**
     * Returns true for a null field, null content, or content equal to the empty string. Any other
     * content, including blanks, counts as filled.
     */
    public boolean isEmpty(DataField d)
    {
        return d == null || d.getContent() == null || "".equals(d.getContent());
    }

    /**
     * Builds a localised message for the given text under the un.asybrk message set.
     */
    public static String lng(String property)
    {
        return IntlObj.createMessage("un.asybrk", property);
    }

    /**
     * The declaration whose items and company codes are validated. It is set once, by the
     * constructor.
     */
    D_asysad doc;
}
