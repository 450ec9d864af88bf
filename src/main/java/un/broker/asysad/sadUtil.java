package un.broker.asysad;

import java.util.Arrays;
import java.util.List;

/** Helpers on the declaration. */
public class sadUtil {

	/** The languages of the reference tables' description columns, in column order. */
	static final List<String> LANGUAGES = Arrays.asList("en", "fr", "es");

	/** The flow of the declaration type: 1 import, 0 export, 2 other (transit ...). */
	public static int getSADFlow(D_asysad sad) {
		String typ = sad.ds("IDE").ds("TYP").de("SAD").getString("").trim().toUpperCase();
		return typ.startsWith("IM") ? 1 : typ.startsWith("EX") ? 0 : 2;
	}

	/** A currency code is valid when it is given and the currency table holds it. */
	public static boolean isCurCodValid(D_asysad sad, String cod) {
		return cod != null && !cod.trim().isEmpty() && sad.htI18n("UN_CUR_TAB", 0).find(cod.trim()) != null;
	}

	/**
	 * The description column of the language: its index (1 for the first language) and the
	 * suffix of its column name ("" for the first, "2", "3" for the others).
	 */
	public static Object[] getLngIndexes(D_asysad sad, String lng) {
		int i = Math.max(0, LANGUAGES.indexOf(lng == null ? "" : lng.toLowerCase()));
		return new Object[] { Integer.valueOf(i + 1), i == 0 ? "" : String.valueOf(i + 1) };
	}
}
