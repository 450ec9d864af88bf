/*
 * Turns one version of a DetailInfo record into a row of display strings. The constructor reads
 * the date, status, transaction, owner, user name and signatures of the given version. It formats
 * the date and turns the signatures into a localized Yes or No, and each value is kept in a JavaFX
 * string property that a getter reads back. Only details and datFormat belong to the serialized
 * state, because every property field is transient.
 */
package un.broker.asysad.client;

import java.io.Serializable;
import java.util.Date;

import javafx.beans.property.SimpleStringProperty;

import so.i18n.IntlObj;
import so.kernel.core.notary.Signatures;
import so.kernel.core.search.DetailInfo;
import so.swing.i18n.format.DateFormatProxy;

import un.kernel.client.FormatDictionary;

public class DetailItem implements Serializable {
	private static final long serialVersionUID = 1L;
	transient private SimpleStringProperty version= null;
	transient private SimpleStringProperty date= null;
	transient private SimpleStringProperty status= null;
	transient private SimpleStringProperty transaction= null;
	transient private SimpleStringProperty owner= null;
	transient private SimpleStringProperty who= null;
	transient private SimpleStringProperty signed= null;
	DetailInfo details= null;
	/**
	 * The formatter is taken from the "Date" entry of FormatDictionary as a field initializer, so
	 * it is already set when the constructor body formats the version date.
	 */
	DateFormatProxy datFormat = (DateFormatProxy) FormatDictionary.getInstance().getDateFormat("Date");

	public DetailItem(DetailInfo details,String ver) {
		this.details= details;
		version = new SimpleStringProperty();
		version.set(ver);
		date= new SimpleStringProperty();
		Date d = (Date) details.getVersionInfo("date", ver);
		date.set(datFormat.format(d));
		status= new SimpleStringProperty();
		status.set((String) details.getVersionInfo("status", ver));
		transaction= new SimpleStringProperty();
		transaction.set((String)details.getVersionInfo("transaction", ver));
		owner= new SimpleStringProperty();
		owner.set((String)details.getVersionInfo("owner", ver));
		who= new SimpleStringProperty();
		who.set((String)details.getVersionInfo("user_name", ver));
		signed= new SimpleStringProperty();
		// The row counts as signed when the iterator from getSignatures yields at least one
		// element; one signature or many both give the same Yes.
		Signatures sign= (Signatures)details.getVersionInfo("singantures", ver);
		boolean isSigned= sign.getSignatures().hasNext();
		if (isSigned)	signed.set(lng("Yes"));
		else			signed.set(lng("No"));
	}
	/**
	 * Resolves the given key against the "un.asybrk" message bundle through IntlObj.
	 */
	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}

	public DetailInfo getDetailInfo() {
		return details;
	}
	public String getVersion() {
		return version.get();
	}
	public String getDate() {
		return date.get();
	}
	public String getStatus() {
		return status.get();
	}
	public String getTransaction() {
		return transaction.get();
	}
	public String getOwner() {
		return owner.get();
	}
	public String getWho() {
		return who.get();
	}
	public String getSigned() {
		return signed.get();
	}

}
