package un.broker.inspact;

/**
 * Names shared by the inspection act document, its rules and the server.
 */
public interface C_InspAct {

	String BINDER_INSP_ACT = "un.asybrk B_Inspection_Act";

	/** The binder of the declaration that an act is written for. */
	String BINDER_SAD = "un.asybrk B_asysad";

	String OPE_NEW = "New";
	String OPE_RETRIEVE = "Retrieve";
	String OPE_SEL_RETRIEVE = "Selectivity Retrieve";
	String OPE_SYS_RETRIEVE = "System Retrieve";
	String OPE_VIEW = "View";
	String OPE_STORE = "Store";
}
