/*
 * A table model built from given rows and headers, where isCellEditable returns false so no cell
 * can be edited.
 */
package safecall.scs.pgp.desktop;

import javax.swing.table.DefaultTableModel;

final class InboxTableModel extends DefaultTableModel {

	private SafecallScsDesktop g;
	InboxTableModel(SafecallScsDesktop g, Object[][] string, Object[] strings) {
		super(string, strings);
		this.g = g;
	}
	
	@Override
	public final boolean isCellEditable(int row, int column) {
		g.hideBusy();
		return false;
	}
}
