/*
 * Deletes every element of the REL sub-dataset of the document that is the event's source. Events
 * whose operation class name is "Control Results" are skipped. The elements are first collected
 * into a list and only then deleted, so the enumeration is not read while elements are being
 * removed.
 */
package un.broker.asysad.client.rules;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.SubDataSet;

import un.broker.asysad.D_asysad;

public class R_DeleteRel extends Rule {

	private D_asysad sad;	

	public R_DeleteRel(D_asysad sad){ 
		this.sad = sad;
	}

    public void apply(KernelEvent e){
		// The document is taken from the event source, not from the sad field set in the
		// constructor.
		D_asysad sad= (D_asysad)e.getSource();
		// NO CONTROL RESULTS 
		if ("Control Results".equals(sad.getOperationClassName()))
			return;
		// remove REL infos
		SubDataSet sadRel= (SubDataSet)sad.ds("REL");
		Enumeration enume= sadRel.getAllElements();
		List<DataSet> toDelete= new ArrayList<DataSet>();
		while (enume.hasMoreElements()){
			 DataSet rel= (DataSet)enume.nextElement();
			 toDelete.add(rel);
		}
		for(DataSet dataSet : toDelete) sadRel.delete(dataSet);
    }
}
